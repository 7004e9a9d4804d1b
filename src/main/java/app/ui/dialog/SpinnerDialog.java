/*
 * Shows a list from a topic adapter in a dialog, scrolled to a given position, and reports each
 * tap to a DialogInterface click listener with the tapped position. On tablets the title goes to
 * the window title, and the in-layout title, divider and cancel button are hidden. On phones a
 * light no-action-bar theme is applied and those views are shown. The type picks the title text.
 * Each time the window gains focus, the adapter switches to simple mode and refreshes.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.bookshelf.TopicListAdapter;

import org.cambridge.he.spiral.R;

public class SpinnerDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {


    Button cancelButton;
    View divider;
    public Context context;
    String title;
    TextView titleText;
    private boolean isTablet;
    private TopicListAdapter adapter;
    private ListView listView;
    public DialogInterface.OnClickListener itemListener;
    private int selectedPosition = 0;
    private Handler handler;

    public SpinnerDialog(Context context, TopicListAdapter adapter,
                         DialogInterface.OnClickListener itemListener, int selectedPosition,
                         int type) {
        super(context);
        handler = new Handler();
        this.isTablet = false;
        this.adapter = adapter;
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            this.isTablet = true;

        } else {
            // Applied before setContentView below, ahead of the views being inflated.
            getContext().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);

            this.isTablet = false;
        }
        setContentView(R.layout.custom_spinner);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        titleText = (TextView) findViewById(R.id.titleText);
        divider = findViewById(R.id.divider);
        cancelButton.setOnClickListener(this);
        this.itemListener = itemListener;
        // Must be assigned before setTitleFromType, which reads context; swapping these two lines
        // would throw NullPointerException.
        this.context = context;
        setTitleFromType(type);
        if (isTablet) {
            setTitle(title);
            setTitleVisibility(View.GONE);
            setCancelVisibility(View.GONE);
        } else {
            setTitleVisibility(View.VISIBLE);
            setCancelVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // The selection is set now and again 10 ms later by scrollRunnable, once the list has had
        // a chance to lay out.
        listView.setSelection(selectedPosition);
        listView.setOnItemClickListener(this);
        this.selectedPosition = selectedPosition;
        handler.postDelayed(scrollRunnable, 10L);
    }

    private void setCancelVisibility(int visibility) {
        if (cancelButton != null)
            cancelButton.setVisibility(visibility);
    }

    private void setTitleVisibility(int visibility) {
        if (titleText != null) {
            titleText.setVisibility(visibility);
            // The divider shares the title's visibility, and the title text is set even when
            // hidden.
            divider.setVisibility(visibility);
            titleText.setText(title);
        }
    }

    Runnable scrollRunnable = new Runnable() {
        public void run() {
            scrollToSelected();
        }
    };

    public void scrollToSelected() {
        listView.setSelection(selectedPosition);
    }

    public void setTitleFromType(int type) {
        // Types 1 and 2 pick a string; any other type leaves title unchanged, which is null for a
        // new dialog.
        if (type == 1) {
            title = context.getResources().getString(
                    R.string.ANNOTATION_HYPERLINK_SELECT_BOOK);
        } else if (type == 2) {
            title = context.getResources().getString(
                    R.string.COMMON_CHAPTER_HEADER);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
            return;
        } else {
            // Any other view that uses this handler reports -1 to the item listener; in this class
            // only the cancel button registers it.
            if (itemListener != null) {
                itemListener.onClick(this, -1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemListener != null)
            itemListener.onClick(this, position);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (adapter != null) {
                // Runs on every focus gain, so returning to the dialog redraws the rows in simple
                // mode.
                adapter.setSimpleMode(true);
                adapter.notifyDataSetChanged();
            }

        }

    }
}
