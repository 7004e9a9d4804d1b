/*
 * Builds tab header views and updates tab buttons: createTabView inflates the tab layout and sets
 * its title, and setTabButton changes a button's text and background.
 */
package app.search.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.cambridge.he.spiral.R;

/**
 * Provides the necessary view for the tab indicator
 */
public class TabIndicatorFactory 
{
	private Activity activity;

	public TabIndicatorFactory( Activity activity )
	{
		this.activity = activity;
	}

	public View createTabView( String title )
	{

		View view = LayoutInflater.from( activity ).inflate( R.layout.apptheme_tab_indicator_holo, null );
		// The inflated layout must contain a TextView with the platform title id, or setText fails
		// on null.
		final TextView tv = (TextView) view.findViewById(android.R.id.title);
		tv.setText( title );
		return view;
	}


	public void setTabButton( final Button tabButton, Activity activity, final String tabNameText, final int tabNameBackground )
	{

		// Views may only be changed on the UI thread, so the update is posted through the activity
		// passed in, not the stored one.
		activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				tabButton.setText( tabNameText );
				tabButton.setBackgroundResource( tabNameBackground );
			}
		} );
	}


}
