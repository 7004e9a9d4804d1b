/*
 * Declares the callbacks a reader mediator handles: opening URLs, view readiness, dialogs, indexed
 * actions with JSON data, loading images into an ImageView, errors, starting an activity and the
 * back button.
 */
package app.search.view;

import app.core.Mediator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.json.JSONObject;

public interface ReaderCallbacks extends Mediator
{
	public void openUrl( String url, String target );
	public void onViewReady( Activity activity );
	public void showDialog( int type, String msg, Activity activity );
	public void handleAction( int actionIndex, JSONObject data, Activity activity );
	public Bitmap loadImage( String assetUrl, ImageView imageView );
	public void onError( int errorCode, String errorMsg );
	public void startActivity2( Activity activity );
	public void onBackPressed();
}
