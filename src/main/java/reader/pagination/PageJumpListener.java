/*
 * Receives page jump requests, flagged when they come from the slider.
 */
package reader.pagination;

import app.core.Mediator;

public interface PageJumpListener extends Mediator {
	void jumpToPage(String pageNumber,Boolean isFromSlider);

}
