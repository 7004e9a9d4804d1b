/*
 * Drives the reader's page slider. After setPages sets the range and attaches the seek listener,
 * each user drag step sends the zero-based progress as a one-based page number to the
 * PageJumpListener and may show a title tooltip above the thumb. Moves through setCurrentPage
 * clear fromUser, so they neither jump nor show the tooltip. When a drag ends the tooltip hides
 * and the next tooltip request is skipped once.
 */
package reader.pagination;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldatra.customviews.FixedLayoutSeekbar;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.core.Mediator;

import app.storage.Settings2;

import jsbridge.ReaderJsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@Instrumented
public class PageSliderView extends Observable {
    private Activity activity;
    private FixedLayoutSeekbar seekBar;
    private PageJumpListener listener;
    /**
     * Mirrors the last onProgressChanged flag; showTooltip reads it to tell drags from
     * programmatic moves.
     */
    private Boolean fromUser = false;
    private TextView tooltipText;
    private LinearLayout tooltip;
    Integer currentPage = 0;
    /**
     * Indexed by zero-based page; each map holds that page's title under the page index as a
     * decimal string, which getPageTitle relies on.
     */
    private ArrayList<HashMap<String, String>> pageTitles;
    @SuppressWarnings("unused")
    private int viewHeight;
    private int backOffset;
    private Boolean tooltipSuppressed = false;
    private ImageButton backButton;
    private TextView titleView;
    private FrameLayout container;

    public PageSliderView(Activity activity, View parentView, Boolean shouldShowBackButton) {
        this.activity = activity;
        seekBar = (FixedLayoutSeekbar) parentView.findViewById(R.id.seekBarPages);

        container = (FrameLayout) parentView.findViewById(R.id.paginationSlider);
        container.setVisibility(View.VISIBLE);

        tooltip = (LinearLayout) parentView.findViewById(R.id.sliderTooltip);
        tooltipText = (TextView) tooltip.findViewById(R.id.sliderInfo);

        backButton = (ImageButton) parentView.findViewById(R.id.hyperlink_back);
        titleView = (TextView) parentView.findViewById(R.id.txtBookTitle);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setVisibility(View.VISIBLE);
                tooltip.setVisibility(View.INVISIBLE);
            }
        });


        viewHeight = parentView.getHeight();

        int padding = (int) activity.getResources().getDimension(R.dimen.reader_overview_padding);

        // The back offset is the back button width plus the reader overview padding,
        // and is used to position the tooltip
        backOffset = backButton.getWidth() + padding;
    }

    private String getPageTitle(Integer pageNumber) {
        String key = Integer.toString(pageNumber);
        HashMap<String, String> spineMap = new HashMap<String, String>();

        // Indexes past the list end, such as 12 with ten entries, get an empty title; an entry
        // without the matching key gives null.
        if (pageNumber < pageTitles.size()) {
            spineMap = pageTitles.get(pageNumber);
            return spineMap.get(key);
        } else {
            return "";
        }
    }

    private void hideTooltip() {
        tooltip.setVisibility(View.INVISIBLE);
    }

    public void setListener(Mediator listener) {
        this.listener = (PageJumpListener) listener;

    }

    /**
     * Called from setPages, so seek events reach the listener only after setPages; calling
     * setPages again replaces the seek listener.
     */
    protected void setupSeekBar(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hideTooltip();

                //set tooltipSuppressed flag
                tooltipSuppressed = true;
                // The page-change source is reported to the JS bridge only when the resource flag
                // is set and a bridge instance exists.
                if (activity.getResources().getBoolean(R.bool.isToSendSourceInXAPI)){
                    Settings2.sessionId = "progressBar";
                    ReaderJsBridge bridge = ReaderJsBridge.getInstance();
                    if (bridge != null)
                        bridge.notifyJSObservers("pageChangeSource", Settings2.sessionId);
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }



            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                PageSliderView.this.fromUser = fromUser;
                // Programmatic changes only update fromUser, so setCurrentPage never sends a jump
                // to the listener.
                if (fromUser) {
                    currentPage = progress;
                    notifyPageChanged(currentPage);
                }
            }
        });
    }

    protected void notifyPageChanged(Integer pageNumber) {
        // The tooltip is attempted only when titles were provided.
        if (pageTitles != null && pageTitles.size() > 0)
            showTooltip(getPageTitle(pageNumber));

        // Converts the zero-based index to the one-based number sent out, e.g. progress 4 becomes
        // "5", then sends JSON text with pageNumber and noCallBAck true, flagged as from the
        // slider.
        Integer userPageNumber = pageNumber + 1;
        String userPageNumberInput = Integer.toString(userPageNumber);
        JSONObject postData = null;
        try {
            postData = new JSONObject();
            postData.put("pageNumber", userPageNumberInput);
            postData.put("noCallBAck", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.jumpToPage(JSONObjectInstrumentation.toString(postData), true);
    }

    public void setPages(Integer count, ArrayList<HashMap<String, String>> pageTitles) {
        this.pageTitles = pageTitles;
        // Progress runs from 0 to count-1, so 10 pages give a maximum of 9 and each progress value
        // is one page index.
        seekBar.setMax(count - 1);
        setupSeekBar(seekBar);
    }

    protected void showTooltip(String text) {
        // Hide first then display
        tooltip.setVisibility(View.INVISIBLE);

        // Shown only for drags; otherwise the tooltip stays hidden and a pending suppression is
        // cleared.
        if (fromUser && !tooltipSuppressed) {
            tooltipText.setText(text);
            Rect pos = seekBar.getSeekBarThumb().getBounds();

            // Adjust for half the tooltip width and for slide bar to back button offset
            Integer halfThumbWidth = tooltipText.getWidth() / 2;
            int spaceAdjustment = 5;
            // Thumb centre minus 5, plus the back offset, minus half the text width; e.g. centre
            // 200, offset 60 and width 80 give 215.
            int tooltipX = pos.centerX() - spaceAdjustment + backOffset - halfThumbWidth;
            tooltip.setX(tooltipX);
            tooltip.setVisibility(View.VISIBLE);
        } else {
            tooltipSuppressed = false;
        }
    }

    /**
     * Cleared before moving so the resulting progress callback is treated as programmatic.
     */
    public void setCurrentPage(Integer page) {
        fromUser = false;
        if (Settings2.isBusy) {
            seekBar.setProgress(page);
        } else {
            seekBar.setProgress(page);
        }
    }
}
