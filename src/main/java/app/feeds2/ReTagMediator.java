package app.feeds2;

/** The re-tag screen's mediator as ReTagScreen and the feed filter screen see it (ReTagViewMediator). */
public interface ReTagMediator extends FeedsViewBase {
}
