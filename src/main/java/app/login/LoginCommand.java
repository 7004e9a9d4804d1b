/*
 * Answers a login message with a login mediator. A registered one is reused after being
 * reinitialized; otherwise a new one is built from the message body and registered. Either way,
 * the body, acting as an item callback, receives the mediator.
 */
package app.login;

import android.app.Activity;

import app.events.Facade;
import app.storage.ItemCallback;
import app.core.BaseEventHandler;
import login2.LoginMediator;
import login2.LoginViewMediator;
import app.core.BridgeMessage;
import app.core.Mediator;

public class LoginCommand extends BaseEventHandler 
{
	
	@Override
	public void setFacadeName(String url) {
		this.url = url;
	}

	@Override
	public void handleMessage(BridgeMessage m) 
	{
		Facade fp = getFacade();
		Mediator mediator;
		
		if (fp.hasEvent("LoginViewMediator"))
		{
			mediator = (LoginMediator) fp.getEventStrict("LoginViewMediator");
			mediator.initialize();
		}
		else
		{
			mediator = new LoginViewMediator((Activity) m.getBody());
			fp.registerEvent(mediator);
		}
		((ItemCallback) m.getBody()).onItem(mediator);	
	}

}
