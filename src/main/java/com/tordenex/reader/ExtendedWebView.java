/*
 * Records where each touch starts and uses that point, lifted by a margin, as the anchor for a
 * floating selection action mode. The view holds one annotation action-mode callback at a time:
 * startSelectionMode replaces it, and destroy finishes and drops it. getCallback lazily creates a
 * menu callback whose clicks reach registered Observers as an ANNOTATION_MENU_CLICKED DataEvent.
 * Observers are added through addEventObserver, which also creates the notifier.
 */
package com.tordenex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Observable;
import java.util.Observer;

import app.annotation3.AnnotationActionMode;
import app.annotation3.AnnotationContentRectCallback;
import app.annotation3.AnnotationMenuCallback;

import events.DataEvent;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

/**
 * Web view that remembers the last touch position for placing the
 * selection menu and passes annotation menu clicks on to its observers.
 */
public class ExtendedWebView extends WebView {
	/**
	 * Observable's setChanged and clearChanged are protected; overriding them as public lets the
	 * outer view call them, and notifyObservers only notifies after setChanged.
	 */
	class EventNotifier extends Observable {
		@Override
		public void clearChanged() {
			super.clearChanged();
		}
		@Override
		public void setChanged() {
			super.setChanged();
		}
	}
	private AnnotationActionMode callback;
	private EventNotifier notifier;
	
	int touchX = 0;
	int touchY = 0;
	
	public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void emitEvent(String eventName, Object data) {
		DataEvent event = new DataEvent(eventName, data);
		// notifier is created in addEventObserver, so an observer must be added before any event
		// is emitted.
		notifier.setChanged();
		notifier.notifyObservers(event);
		notifier.clearChanged();
	}
	
	private Rect computeSelectionRect(JSONObject tempBounds) {
		// An empty rect is moved to the touch point: with touchX 120, touchY 30 and a 48 px
		// margin, y becomes -18, is clamped to 0, and the rect is the zero-size point (120, 0).
		Rect r = new Rect();
		try {
			int offset = getContext().getResources().getDimensionPixelOffset(R.dimen.annotation_menu_custom_selection_bottom_margin);
			int y = touchY - offset;
			if(y < 0) {
				y = 0;
			}
			r.offset(touchX, y);
		}
		catch(Exception ex) {
			
		}
		return r;
	}
	
	public void addEventObserver(Observer observer) {
		if(notifier == null) {
			notifier = new EventNotifier();
		}
		notifier.addObserver(observer);
	}
	
	@Override
	public void destroy() {
		if(callback != null) {
			callback.finish();
			callback = null;
		}
		super.destroy();
	}

	public void finishCallback() {
		if(callback != null) {
			callback.finish();
		}
	}

	@SuppressLint("NewApi")
	public ActionMode startSelectionMode(ActionMode.Callback callback, JSONObject tempBounds) {
		
		// Replaces the stored callback with one anchored on the last touch point, so later
		// getCallback calls return this one instead of creating a menu callback.
		this.callback = new AnnotationContentRectCallback(getContext(), computeSelectionRect(tempBounds)) {
			
		};
			ActionMode mode;
			mode = super.startActionMode(this.callback, ActionMode.TYPE_FLOATING);
			
			return mode;
		
	}

	public AnnotationActionMode getCallback() {
		
		if(callback == null) {
			callback = new AnnotationMenuCallback(getContext()) {
						
				@Override
				public void notifyAnnotation(String annotation) {
					emitEvent("ANNOTATION_MENU_CLICKED", annotation);
				}
			};
		}				
		return callback;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if(callback != null) {
			callback.setSelectionMode(true);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only the down event is recorded, so the anchor is where the touch began, in the view's
		// own coordinates.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = (int) event.getX();
			touchY = (int) event.getY();
		}
		
		return super.onTouchEvent(event);
	}
	
}
