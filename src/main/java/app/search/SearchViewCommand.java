package app.search;

import android.app.Activity;

import app.core.BaseEventHandler;
import app.core.BridgeMessage;
import app.events.Facade;

import app.search.mediator.SearchMediator;

import app.search.mediator.SearchViewMediator;

/**
 * Event handler for search view commands
 * 
 * This class handles search view related events by creating and managing SearchViewMediator
 * instances, enabling proper lifecycle management and registration within the event system.
 */
public class SearchViewCommand extends BaseEventHandler {

	@Override
	public void setFacadeName(String query) {
		this.facadeName = query;
	}

	/**
	 * Handles a notification by creating or reusing a SearchViewMediator
	 * 
	 * An already registered mediator gets the message body and is started again; otherwise a new
	 * mediator is created with the activity from the message body and registered. The message body
	 * then receives the mediator.
	 * 
	 * @param note The notification containing the SearchMessage body
	 */
	@Override
	public void handleMessage(BridgeMessage note) {
		Facade f = getFacade();
		final SearchMessage data = (SearchMessage) note.getBody();
		SearchMediator med;
		if (f.hasEvent("SearchViewMediator")) {
			med = (SearchMediator) f.getEventStrict("SearchViewMediator");
			med.setActivity(data);
			med.initialize();
		} else {
			// A new mediator takes the same body cast to Activity, so the body must be both a
			// SearchMessage and an Activity.
			med = new SearchViewMediator((Activity) note.getBody());
			f.registerEvent(med);
		}
		
		// Both branches end here, so the body always receives the mediator, whether it was reused
		// or new.
		data.onItem(med);
	}
}
