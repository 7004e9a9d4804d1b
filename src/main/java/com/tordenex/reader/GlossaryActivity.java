/*
 * Shows the glossary as a list with a side index of A to Z plus #. onCreate inflates
 * glossary_activity and pulls the entry list and the letter-keyed map from the reader view
 * mediator. It then wires the dismiss button and builds the adapter and the index from that data,
 * so those fields must be filled first. Touching an index label asks the adapter for a list
 * position and scrolls there, and labels with no key in the map are drawn grey. The adapter's
 * playing image is reset on pause and on destroy, and on destroy the app's cache directory is
 * deleted.
 */
package com.tordenex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.tordenex.main.BaseActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.reader.ReaderViewMediator;

import app.core.ServiceLocator;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

public class GlossaryActivity extends BaseActivity {

    private ImageView dismissButton;
	private ReaderViewMediator readerMediator;
    private LinearLayout sideIndex;
    /**
     * Raw map whose keys are index labels; a label is shown in the base colour only when it is a
     * key here.
     */
    private LinkedHashMap glossaryMap;
    private GlossaryAdapter adapter;
    private ListView listView;
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

    /**
     * Adds 27 labels to sideIndex in order: A to Z get tags 0 to 25 and # gets 26. Each has weight
     * 1, so they share the index's free space evenly.
     */
    private void buildSideIndex() {
        int count = 0;

        // Chars 65 to 90 are 'A' to 'Z'.
        for (char i = 65; i <= 90; i++) {
            TextView tv = new TextView(this);
            String letter = String.valueOf(i);

            tv.setText(letter);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1.0f);

            int padding = getResources().getDimensionPixelSize(
                    R.dimen.glossary_index_padding);

            tv.setPadding(padding, 0, padding, 0);

            tv.setLayoutParams(param);
            if (glossaryMap.containsKey(letter.toUpperCase())) {
                tv.setTextColor(getResources().getColor(R.color.base_color));
            } else {
                tv.setTextColor(getResources().getColor(R.color.light_grey));
            }

            sideIndex.addView(tv);
            tv.setTag(count++);
            tv.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    TextView tView = (TextView) arg0;
                    String tString = (String) tView.getText();

                    // The listener runs for every touch event on the label, not only the first; a
                    // null position from the adapter leaves the touch unconsumed and the list
                    // where it is.
                    Integer pos = adapter
                            .findTermIndex(tString);

                    if (null == pos)
                        return false;

                    listView.setSelection(pos);
                    return true;
                }
            });
        }

        // Char # check
        TextView tv = new TextView(this);

        tv.setText("#");
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f);

        int padding = getResources().getDimensionPixelSize(
                R.dimen.glossary_index_padding);

        tv.setPadding(padding, 0, padding, 0);

        tv.setLayoutParams(param);
        if (glossaryMap.containsKey("#")) {
            tv.setTextColor(getResources().getColor(R.color.base_color));
        } else {
            tv.setTextColor(getResources().getColor(R.color.light_grey));
        }

        sideIndex.addView(tv);
        tv.setTag(count++);
        tv.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                TextView tView = (TextView) arg0;
                String tString = (String) tView.getText();

                Integer pos = adapter
                        .findTermIndex(tString);

                if (null == pos)
                    return false;

                listView.setSelection(pos);
                return true;
            }
        });
    }

	/**
	 * Works depth-first: children are deleted before their directory, because a directory can only
	 * be removed once it is empty, and the first failure stops the walk and returns false.
	 */
	public static boolean deleteRecursively(File dir) {
		if (dir!=null && dir.isDirectory()) {
		 String[] children = dir.list();
			    for (int i = 0; i < children.length; i++) {
			        boolean success = deleteRecursively(new File(dir, children[i]));
			        if (!success) {
			            return false;
			        }
			    }
			}

		return dir.delete();	
	}

	private void setupList() {
        
        adapter = new GlossaryAdapter(this, items, glossaryMap);
        
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setTextFilterEnabled(true);
        buildSideIndex();
    }

    /**
     * Deletes the cache directory itself, not only its contents, and swallows any exception.
     */
    public static void clearCache(Context context) {
		try {
			
			File dir = context.getCacheDir();
			if (dir!= null && dir.isDirectory())
			    deleteRecursively(dir);
			
		} catch (Exception e) {
		}
	}

	public InputStream  openStream(String path) throws java.io.IOException
	{
		return readerMediator.openResourceStream(path);
	}
	
	public Bitmap loadBitmap(String Path)
	{
		return readerMediator.loadImageBitmap(Path);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.glossary_activity);

        readerMediator = (ReaderViewMediator) ServiceLocator.getInstance()
				.getEventStrict("ReaderViewMediator");

        // Both must be set before setupList, which hands them to the adapter and reads the map
        // while building the index.
        items = readerMediator.getAnnotationList();

        
        glossaryMap = readerMediator.getNoteMap();
        listView = (ListView) findViewById(R.id.item_glossary);

        dismissButton = (ImageView) findViewById(R.id.btn_dismiss);

        dismissButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        setupList();
	}

	@Override
	protected void onDestroy() {
		// The reset runs before the activity is torn down; the cache is cleared afterwards, and
		// any failure there is only printed.
		adapter.resetPlayingImage();
		super.onDestroy();
		try {
			clearCache(this);
		} catch (Exception e) {
			      e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		adapter.resetPlayingImage();
		super.onPause();
	}
}
