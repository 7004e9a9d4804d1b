/*
 * Binds a list of annotation rows, held as JSON objects, to list item views and chooses what each
 * row shows from its "type" and its page-link flag. getView hands each row to setupView. setupView
 * looks up the row's child views into instance fields, resets them, attaches click listeners,
 * fills in text and icons, and then writes tag strings or maps that record which item and action a
 * tap belongs to. Because every bind reassigns the fields, they always point at the views of the
 * row bound last, so click handling reads the item from the tapped view's tag and not from the
 * fields. Taps on the color buttons go to onClick and become a highlight CSS class; taps on the
 * other actions go to onActionClick.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.storage.Settings2;
import app.util2.AppConstants;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class HighlightAdapter extends BaseAdapter implements OnClickListener {

    /**
     * Rows backing the list, held by reference and not copied; a null list counts as empty in
     * getCount.
     */
    private ArrayList <JSONObject> items;
    private Activity activity;
    private int layoutResId;
    /**
     * Compared with 0 in updateVisibility, where mode 0 hides the share icon for role "2".
     */
    private int mode;
    /**
     * When true, updateVisibility never shows the share icon.
     */
    private boolean readOnly;

    /**
     * Read only by layoutSingleHighlight, where false hides delete, vertical bar and share for a
     * single-item list.
     */
    private boolean editable = true;

    /**
     * This and the view fields below are reassigned by findViews on every bind and refer to the
     * row being bound at that moment.
     */
    private TextView verticalBar;
    // annotation views
    private ImageView annotationIcon;
    private TextView annotationLabel;

    private RelativeLayout overlappingLayout;
    private TextView secondInfo;
    private TextView thirdInfo;
    // delete and share views
    private RelativeLayout deleteLayout;
    private ImageView deleteIcon;
    private ImageView shareIcon;
    // color views
    private RelativeLayout yellowColorLayout;
    private RelativeLayout greenColorLayout;
    private RelativeLayout pinkColorLayout;
    private RelativeLayout blueColorLayout;

    /**
     * Check marks inside the four color buttons; showSelectedColor makes at most one of them
     * visible.
     */
    ImageView yellowCheck;
    ImageView greenCheck;
    ImageView pinkCheck;
    ImageView blueCheck;

    private RelativeLayout colorOptionsLayout;

    public HighlightAdapter(Activity _activity, int _listItemLayoutResourceId, ArrayList <JSONObject> _items, int _mode, boolean _readOnly) {
        super();
        layoutResId = _listItemLayoutResourceId;
        activity = _activity;
        items = _items;
        mode = _mode;
        readOnly = _readOnly;
    }

    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String itemId;
        // A row without "id" logs the error and uses "" as its view tag.
        JSONObject row = items.get(position);
        try {
            itemId = row.getString("id");
        } catch (JSONException e1) {
            e1.printStackTrace();
            itemId = "";
        }

        View v;
        // Each branch tags the view with the row id and calls setupView, so a recycled view is
        // fully rebound whether or not its tag already matches.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
            v.setTag(itemId); // tag the new view with the item id
            setupView(v, row);

        } else if (itemId.equals(convertView.getTag())) {
            v = convertView;
            setupView(v, row);
        } else {
            v = convertView;
            v.setTag(itemId);
            setupView(v, row);
        }
        return v;
    }

    public void setEditable(boolean _editable) {
        editable = _editable;
    }

    private void
    setupView(View v, JSONObject data) {
        // Order matters: findViews must run first because every later step uses the fields it
        // fills, and bindAnnotation must run before tagActionViews because tagDeleteView reads the
        // visibility that bindAnnotation sets through updateVisibility.
        findViews(v);
        // Clears marks left on a recycled view; for highlight rows showSelectedColor then sets the
        // current one.
        hideColorChecks();
        setClickListeners();
        bindAnnotation(data);
        tagActionViews(data);
    }

    private void
    hideColorChecks() {
        yellowCheck.setVisibility(View.GONE);
        greenCheck.setVisibility(View.GONE);
        pinkCheck.setVisibility(View.GONE);
        blueCheck.setVisibility(View.GONE);
    }

    /**
     * Shared by delete, share and the main row area, which onActionClick can tell apart by the tag
     * strings set in tagActionViews and tagDeleteView.
     */
    OnClickListener actionClickListener = new OnClickListener() {
        @Override
        public void onClick(View pView) {
            HighlightAdapter.this.onActionClick(pView);
        }
    };

    private void
    setClickListeners() {
        // Color buttons go to this adapter's onClick, which reads the item from the button's map
        // tag.
        yellowColorLayout.setOnClickListener(this);
        greenColorLayout.setOnClickListener(this);
        pinkColorLayout.setOnClickListener(this);
        blueColorLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(actionClickListener);
        deleteIcon.setOnClickListener(actionClickListener);
        overlappingLayout.setOnClickListener(actionClickListener);
        shareIcon.setOnClickListener(actionClickListener);
    }

    private void
    findViews(View v) {
        annotationIcon = v.findViewById(R.id.annotationIcon);
        annotationLabel = v.findViewById(R.id.annotationLabel);
        overlappingLayout = v.findViewById(R.id.overlappingRelativeLayout);
        overlappingLayout.setVisibility(View.VISIBLE); // reset this view from last use by convertView
        secondInfo = v.findViewById(R.id.secondInfo);
        thirdInfo = v.findViewById(R.id.thirdinfo);

        deleteLayout = v.findViewById(R.id.deleteAnnotation);
        deleteIcon = v.findViewById(R.id.deleteAnnotation_trash);
        // The delete icon, share icon and color options start hidden on every bind; bindAnnotation
        // and updateVisibility show them again only for rows that need them.
        deleteIcon.setVisibility(View.GONE);

        shareIcon = v.findViewById(R.id.share_highlight);
        shareIcon.setVisibility(View.GONE);

        colorOptionsLayout = v.findViewById(R.id.annotation_highlight_color_options);
        colorOptionsLayout.setVisibility(View.GONE);
        verticalBar = v.findViewById(R.id.vertical_bar);

        bindColorViews(v);
    }

    private void
    bindColorViews(View v) {
        // The color buttons and checks are looked up inside the nested color layout, not the row
        // root.
        View colorLayout = v.findViewById(R.id.highlight_color_layout);

        yellowColorLayout = colorLayout.findViewById(R.id.btnColor1layout);
        greenColorLayout = colorLayout.findViewById(R.id.btnColor2layout);
        pinkColorLayout = colorLayout.findViewById(R.id.btnColor3layout);
        blueColorLayout = colorLayout.findViewById(R.id.btnColor4layout);

        yellowCheck = colorLayout.findViewById(R.id.imgBtnColor1check);
        greenCheck = colorLayout.findViewById(R.id.imgBtnColor2check);
        pinkCheck = colorLayout.findViewById(R.id.imgBtnColor3check);
        blueCheck = colorLayout.findViewById(R.id.imgBtnColor4check);
    }

    private void
    bindAnnotation(JSONObject row) {
        String label;
        String type;
        Boolean isPageLink = false;
        int imageResourceId;
        try {
            // A missing key anywhere in this block throws and leaves the rest of the row unbound;
            // for example, a "weblink" row without "link" gets its annotationLabel set but keeps
            // the label in secondInfo.
            String textLabel = row.getString("label");
            // Label text is stored JavaScript-escaped and is unescaped before display.
            label = StringEscapeUtils.unescapeJavaScript(textLabel);

            // The row carries a drawable resource id directly.
            imageResourceId = row.getInt("annotationIcon");
            annotationIcon.setImageDrawable(activity.getResources().getDrawable(imageResourceId));

            secondInfo.setText(label);
            secondInfo.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.topicLabelMarginRight));

            // A missing "type" becomes "", which matches none of the branches below, so only the
            // icon and label are shown.
            if (row.has("type"))
                type = row.getString("type");
            else
                type = "";

            if (row.has(AppConstants.isPageLinkKey))
                isPageLink = row.getBoolean(AppConstants.isPageLinkKey);

            // The page-link flag selects the note layout whatever the type is.
            if (type.equals("note") || isPageLink) {
                secondInfo.setSingleLine(true);
                annotationLabel.setVisibility(View.INVISIBLE);
            } else if (type.equals("weblink")) {
                annotationLabel.setText(label);
                label = row.getString("link");
                secondInfo.setText(label);
            } else if (type.equals("hyperlink")) {
                annotationLabel.setText(label);
                label = row.getString("linkedBookTitle");
                secondInfo.setText(label);
                thirdInfo.setVisibility(View.VISIBLE);
                label = row.getString("linkedChapterTitle");
                thirdInfo.setText(label);
            } else if (type.equals("voice") || type.equals("file")) {
                annotationLabel.setVisibility(View.INVISIBLE);
            } else if (type.equals("highlight")) {
                // The share icon is shown here, but updateVisibility, reached through
                // tagColorLayouts, decides its final state.
                shareIcon.setVisibility(View.VISIBLE);
                tagColorLayouts(row);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Lays out a list holding one highlight: hides the type icon, indents the color options by the
     * single-item left margin, spaces the second to fourth color buttons by one shared margin, and
     * sets right margins on the delete layout and the vertical bar.
     */
    private void
    layoutSingleHighlight() {
        annotationIcon.setVisibility(View.GONE);
        int margin = (int) activity.getResources().getDimension(R.dimen.editmode_highlight_coloricon_margin_single);
        int leftMargin = (int) activity.getResources().getDimension(R.dimen.editmode_left_margin_single);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(leftMargin, 0, 0, 0);
        colorOptionsLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams view_two_ParmarginLP = (RelativeLayout.LayoutParams) greenColorLayout.getLayoutParams();
        view_two_ParmarginLP.setMargins(margin, 0, 0, 0);
        greenColorLayout.setLayoutParams(view_two_ParmarginLP);

        RelativeLayout.LayoutParams view_three_ParmarginLP = (RelativeLayout.LayoutParams) pinkColorLayout.getLayoutParams();
        view_three_ParmarginLP.setMargins(margin, 0, 0, 0);
        pinkColorLayout.setLayoutParams(view_three_ParmarginLP);

        RelativeLayout.LayoutParams view_four_ParmarginLP = (RelativeLayout.LayoutParams) blueColorLayout.getLayoutParams();
        view_four_ParmarginLP.setMargins(margin, 0, 0, 0);
        blueColorLayout.setLayoutParams(view_four_ParmarginLP);

        int deletemargin = (int) activity.getResources().getDimension(R.dimen.deletelayout_margin_right_single);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) deleteLayout.getLayoutParams();
        layoutParams2.setMargins(0, 0, deletemargin, 0);
        deleteLayout.setLayoutParams(layoutParams2);

        int verticalbarmargin = (int) activity.getResources().getDimension(R.dimen.verticalbar_margin_right_single);
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) verticalBar.getLayoutParams();
        layoutParams3.setMargins(0, 0, verticalbarmargin, 0);
        verticalBar.setLayoutParams(layoutParams3);

        // When editing is off, a lone highlight shows only its color options.
        if (!editable) {
            deleteLayout.setVisibility(View.GONE);
            verticalBar.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
    }

    private void
    updateVisibility(JSONObject row) {
        try {
            // A row without "id" throws here before any change and keeps the visibilities set by
            // findViews and bindAnnotation.
            String id = row.getString("id");
            String cssClass = "";
            if (row.has("cssClass"))
                cssClass = row.getString("cssClass");
            annotationLabel.setVisibility(View.INVISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);

            // Share shows only when the role is "2", canShareHighlight is true, the adapter is not
            // read-only and mode is not 0; for example, role "2", flag true, readOnly false shows
            // it with mode 1 and hides it with mode 0.
            if (Settings2.currentRole.equals("2") && activity.getResources().getBoolean(R.bool.canShareHighlight) && readOnly == false) {
                if (Settings2.currentRole.equals("2") && mode == 0) {
                    shareIcon.setVisibility(View.GONE);
                } else {
                    shareIcon.setVisibility(View.VISIBLE);
                }
            } else
                shareIcon.setVisibility(View.GONE);

            // With color options on, the color row replaces the tappable main area; with them off,
            // the trash icon replaces the delete layout.
            if (activity.getResources().getBoolean(R.bool.showHighlightColor)) {// show the color options for edit mode
                deleteIcon.setVisibility(View.GONE);
                verticalBar.setVisibility(View.VISIBLE);
                overlappingLayout.setVisibility(View.GONE);
                colorOptionsLayout.setVisibility(View.VISIBLE);
                showSelectedColor(cssClass);

                // With several rows, each row keeps its type icon and hides the bar; a single row
                // gets the single-item layout instead.
                if (getCount() > 1) {
                    annotationIcon.setVisibility(View.VISIBLE);
                    verticalBar.setVisibility(View.GONE);
                } else {
                    layoutSingleHighlight();
                }
            } else {
                deleteIcon.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);
                verticalBar.setVisibility(View.GONE);
                shareIcon.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void
    tagColorLayouts(JSONObject row) {
        try {
            String id = row.getString("id");
            String selectedText = "";
            if (row.has("selectedText"))
                selectedText = row.getString("selectedText");
            // One map instance is shared by all four color buttons because they act on the same
            // item; onClick reads "id" and "selectedText" from it, and missing text is "".
            HashMap<String, String> map = new HashMap<>();
            map.put("id", id);
            map.put("selectedText", selectedText);
            yellowColorLayout.setTag(map);
            greenColorLayout.setTag(map);
            pinkColorLayout.setTag(map);
            blueColorLayout.setTag(map);
            updateVisibility(row);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void
    tagActionViews(JSONObject row) {
        String id = "";
        try {
            // optString and optBoolean return "" and false for absent keys, so only "id", "link",
            // "x" and "y" can throw here.
            String type = row.optString("type");
            id = row.getString("id");
            // Tag strings carry the action as a prefix and its argument after "_": a page link
            // gives "viewPageLink_" plus the link, a glossary row "launchGlossaryPopup_" plus a
            // JSON object of id, x and y, and any other row "edit_" plus the id, such as
            // "edit_42".
            if (Boolean.valueOf(row.optBoolean(AppConstants.isPageLinkKey))) {
                String link = row.getString("link");
                overlappingLayout.setTag("viewPageLink_" + link);
            } else {
                if (type.equals("glossary")) {
                    JSONObject glossaryObject = new JSONObject();
                    glossaryObject.put("id", id);
                    glossaryObject.put("x", row.getString("x"));
                    glossaryObject.put("y", row.getString("y"));

                    overlappingLayout.setTag("launchGlossaryPopup_" + JSONObjectInstrumentation.toString(glossaryObject));
                } else {
                    overlappingLayout.setTag("edit_" + id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if tagging above failed, because that catch takes every exception.
        tagDeleteView(row);

        // If "id" was missing, id is still "" and the tag is just "share_".
        shareIcon.setTag("share_" + id);
    }

    /**
     * Tags whichever delete control updateVisibility left visible with "delete_" plus the id; when
     * the delete layout shows without the share icon, it also takes the single-item right margin.
     */
    private void
    tagDeleteView(JSONObject row) {
        try {
            String id = row.getString("id");
            if (deleteLayout.getVisibility() == View.VISIBLE) {
                deleteLayout.setTag("delete_" + id);
                if (shareIcon.getVisibility() != View.VISIBLE) {
                    int margin = (int) activity.getResources().getDimension(R.dimen.deletelayout_margin_right_single);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) deleteLayout.getLayoutParams();
                    layoutParams.setMargins(0, 0, margin, 0);
                    deleteLayout.setLayoutParams(layoutParams);
                }
            } else if (deleteIcon.getVisibility() == View.VISIBLE) {
                deleteIcon.setTag("delete_" + id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the check for the given class; an unknown class changes nothing, leaving the
     * marks that hideColorChecks cleared in setupView.
     */
    public void
    showSelectedColor(String cssClass) {
        if (cssClass.equals("op_highlightYellow")) {
            yellowCheck.setVisibility(View.VISIBLE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.GONE);
        } else if (cssClass.equals("op_highlightGreen")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.VISIBLE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.GONE);
        } else if (cssClass.equals("op_highlightPink")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.VISIBLE);
            blueCheck.setVisibility(View.GONE);
        } else if (cssClass.equals("op_highlightBlue")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void
    onClick(View v) {
        String cssClass = "";
        // The four button ids map to the four highlight classes; any other view leaves cssClass as
        // "".
        switch (v.getId()) {
            case (R.id.btnColor1layout):
                cssClass = "op_highlightYellow";
                break;

            case (R.id.btnColor2layout):
                cssClass = "op_highlightGreen";
                break;

            case (R.id.btnColor3layout):
                cssClass = "op_highlightPink";
                break;

            case (R.id.btnColor4layout):
                cssClass = "op_highlightBlue";
                break;
        }

        // The map is the one tagColorLayouts set for this row's item.
        HashMap<String, String> map = (HashMap<String, String>) v.getTag();
        String id = map.get("id");
        String selectedText = "";
        if (map.containsKey("selectedText"))
            selectedText = map.get("selectedText");
        onHighlightAction(cssClass, id, selectedText);
    }

    public void onHighlightAction(final String cssClass,
                                  final String id,
                                  final String selectedText) {
        throw null;
    }

    public void onActionClick(final View view) {
        throw null;
    }
}
