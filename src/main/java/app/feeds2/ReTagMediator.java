/** The re-tag screen's mediator as ReTagScreen and the feed filter screen see it (ReTagViewMediator). */
package app.feeds2;

public interface ReTagMediator extends FeedsViewBase {
}
