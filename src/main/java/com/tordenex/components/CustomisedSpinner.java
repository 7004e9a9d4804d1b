/*
 * Replaces the standard spinner drop-down with a SpinnerDialog built from a TopicListAdapter.
 * performClick opens the dialog, this spinner receives the dialog's row clicks and applies the
 * chosen row, and regaining window focus afterwards switches the adapter out of simple mode.
 * setCustomAdapter and setSpinnerType should be called before the first click, because both values
 * are passed into each new dialog.
 */
package com.tordenex.components;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

import app.bookshelf.TopicListAdapter;

import org.cambridge.he.spiral.R;

import app.ui.dialog.SpinnerDialog;

public class CustomisedSpinner extends Spinner implements
		DialogInterface.OnClickListener {

	public interface SpinnerEventsListener {

	}

	/**
	 * Set when the dialog opens and cleared by onWindowFocusChanged once the window has focus
	 * again and an adapter is present.
	 */
	private boolean dropdownOpen = false;
	/**
	 * Kept alongside the superclass selection so each new dialog opens on the last chosen row.
	 */
	private int selectedPosition = 0;
	private TopicListAdapter adapter;

	private SpinnerDialog dialog;

	private int spinnerType;

	public Context context;

	public CustomisedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public boolean isOpen() {
		return dropdownOpen;
	}

	public void markClosed() {
		dropdownOpen = false;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// which is the clicked row index; setSelection records it before the dialog closes.
		setSelection(which);
		dialogInterface.dismiss();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (this.isOpen() && hasFocus) {
			if (adapter != null) {
				adapter.setSimpleMode(false);
				adapter.notifyDataSetChanged();
				markClosed();
			}
		}
	}

	@Override
	public boolean performClick() {
			dropdownOpen = true;
			dialog = new SpinnerDialog(context, adapter, this, selectedPosition, spinnerType);
			if(!context.getResources().getBoolean(R.bool.isTablet)){
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;				
			}
			if (null != dialog)
				dialog.show();
		return true;
	}

	public void setCustomAdapter(TopicListAdapter topicListAdapter) {
		adapter = topicListAdapter;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		super.setSelection(position);
	}

	public void setSpinnerEventsListener(SpinnerEventsListener espinnerEventsListener) {

	}

	public void setSpinnerType(int spinnerType){
		this.spinnerType = spinnerType;
		
	}
}
