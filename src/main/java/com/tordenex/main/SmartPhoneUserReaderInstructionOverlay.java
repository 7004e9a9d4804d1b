/*
 * Shows a full-screen help overlay for the book reader. It is a swipeable set of four instruction
 * pages with a row of dot indicators and a got-it button that records the help as seen and closes
 * the activity. onCreate reads feature flags from the launching intent, builds the page list
 * (reversed for right-to-left layouts), attaches the adapter and only then builds the dots,
 * because the dots are sized from the adapter count. As the pager creates each page, the adapter
 * picks one of four initialise methods by layout; each looks up that page's views into activity
 * fields and sets fonts, HTML-styled text and visibility. The page listener and
 * onSaveInstanceState keep the highlighted dot and the restored page in step through the shared
 * "PageNumber" key.
 */
package com.tordenex.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.cambridge.he.spiral.R;

import app.storage.Settings2;

import java.util.ArrayList;

import app.book.reader.AppUtils;

public class SmartPhoneUserReaderInstructionOverlay extends BaseActivity {

    /**
     * Layout resource ids in pager order. The adapter holds this same list reference, so its order
     * decides both the page order and which initialiser runs for each position.
     */
    private ArrayList<Integer> pageLayoutIds;
    private PageAdapter adapter;
    private ViewPager viewPager;
    private LinearLayout dotsContainer;
    /**
     * One indicator per page; dotCount equals the adapter count and bounds the loop in
     * onPageSelected.
     */
    private TextView[] dotViews;
    private int dotCount;
    /**
     * These view fields are overwritten each time the matching page is instantiated, so they point
     * at the most recently inflated copy of that page.
     */
    TextView gotoLibraryText, indexText, searchText, swipeText, swipeText1;
    TextView pageSliderText, jumpToText, previousPageText1, previousPageText2, generateAssessmentText, gpaResultText, mediaText;
    TextView moreIconText, moreIconBelowText1, moreIconBelowText2, moreIconBelowText3, moreIconBelowText4, moreIconBelowText5, moreIconBelowText6;
    private TextView tapDoneText, actionDoneText, noteText, highlightText, webLinkText, voiceNoteText, hyperlinkText, fileArrowText;
    View portraitOverlay, landscapeOverlay;
    private ImageView fileArrowImage, voiceArrowImage, hyperlinkArrowImage, rightHandImage;
    private LinearLayout fileAnnotationWrapper, voiceNoteAnnotationWrapper, hyperlinkAnnotationWrapper;
    /**
     * Boxed flags assigned from the intent in onCreate. The page initialisers unbox them in if
     * tests, so they must be assigned before any page is built.
     */
    private Boolean showGlossary, showGpa, showPaResult;
    Typeface fontTypeface;
    /**
     * openFontTag switches following HTML text to the overlay text colour; each use is paired with
     * closeFontTag to end the coloured run.
     */
    String openFontTag, closeFontTag;
    TextView moreIconBelowText7;
    /**
     * Read once in onCreate; it decides page order, the starting page and which dot starts
     * highlighted.
     */
    private boolean rtl;

    /**
     * Only page selection matters here; the listener keeps exactly one dot in the focus colour.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every dot is reset to white before the selected one is coloured. For example,
            // selecting page 2 of 4 whitens dots 0 to 3 and then colours dot 2. Position indexes
            // dotViews directly, which works because the dots sit left to right in the same order
            // as the pages.
            for (int i = 0; i < dotCount; i++) {
                dotViews[i].setTextColor(getResources().getColor(R.color.white));
            }
            dotViews[position].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_smart_phone_user_instruction_overlay);
        portraitOverlay = findViewById(R.id.overlay_portrait);
        landscapeOverlay = findViewById(R.id.overlay_landscape);

        // One typeface shared by the instruction text on every page.
        fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");
        // The colour int is concatenated in decimal, so for an opaque colour the attribute holds a
        // negative number; for example 0xFFFFFFFF prints as -1.
        openFontTag = "<font color='" + getResources().getColor(R.color.overlay_textcolor) + "'>";
        closeFontTag = "</font>";

        if (getIntent() != null) {
            // Defaults when the extras are absent: glossary shown, GPA and PA result hidden.
            showGlossary = getIntent().getBooleanExtra("showGlossary", true);
            showGpa = getIntent().getBooleanExtra("showGPA", false);
            showPaResult = getIntent().getBooleanExtra("showPAResult", false);
        }
        rtl = AppUtils.getInstance().isRtl(this);
        // Order matters: initPages supplies viewPager and the id list to setPageAdapter, and
        // setPageAdapter creates the adapter whose count initDots reads.
        initPages();

        setPageAdapter(savedInstanceState);
        initDots(savedInstanceState);

        // Only portrait and landscape are handled; any other value keeps the visibility from the
        // layout. The pager is looked up inside the portrait overlay, so landscape shows the other
        // overlay instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitOverlay.setVisibility(View.GONE);
            landscapeOverlay.setVisibility(View.VISIBLE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitOverlay.setVisibility(View.VISIBLE);
            landscapeOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the overlay is shown; it is closed with the "got it" button.
    }

    private void initPages() {
        // The pager is searched for inside portraitOverlay, so onCreate must assign that field
        // first.
        viewPager = (ViewPager) portraitOverlay.findViewById(R.id.viewPager);
        pageLayoutIds = new ArrayList<Integer>();
        if (!rtl) {
            pageLayoutIds.add(R.layout.smartphone_reader_overlay1);
            pageLayoutIds.add(R.layout.smartphone_reader_overlay2);
            pageLayoutIds.add(R.layout.smartphone_reader_overlay3);
            pageLayoutIds.add(R.layout.smartphone_reader_overlay4);
        } else {
            pageLayoutIds.add(R.layout.smartphone_reader_overlay4);
            pageLayoutIds.add(R.layout.smartphone_reader_overlay3);
            pageLayoutIds.add(R.layout.smartphone_reader_overlay2);
            pageLayoutIds.add(R.layout.smartphone_reader_overlay1);
        }

    }

    private void setPageAdapter(Bundle savedInstanceState) {
        adapter = new PageAdapter(pageLayoutIds);
        viewPager.setAdapter(adapter);

        // A fresh start opens on the overlay1 layout: index 0 left to right, index 3 (the last of
        // four) right to left. On recreation the saved index is reused as is, since the list order
        // depends only on rtl.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(rtl ? (adapter.getCount() - 1) : 0);
        } else {
            viewPager.setCurrentItem(savedInstanceState.getInt("PageNumber"));
        }
        // Attached after the initial setCurrentItem; initDots sets the starting highlight itself.
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Builds pages on demand from the layout id list; each page's root view also serves as its key
     * object.
     */
    public class PageAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<Integer> layoutIds;

        public PageAdapter(ArrayList<Integer> pageLayoutIds) {
            this.layoutIds = pageLayoutIds;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, then added to the container explicitly below, as
            // PagerAdapter expects instantiateItem to add its view.
            View v = inflater.inflate(layoutIds.get(position), container, false);
            // Both branches give each layout the same initialiser whatever the direction: overlay1
            // to initialiseForutrthOverLay, overlay2 to initialiseSecondOverLay, overlay3 to
            // initialiseThirdOverlay, overlay4 to initialiseFirstPageOverlay. For example, in
            // right-to-left mode position 3 holds overlay1 and falls to the last else, calling
            // initialiseForutrthOverLay just as position 0 does left to right. Change this mapping
            // and the list order in initPages together.
            if (!rtl) {
                if (position == 0) {
                    initialiseForutrthOverLay(v);
                } else if (position == 1) {
                    initialiseSecondOverLay(v);
                } else if (position == 2) {
                    initialiseThirdOverlay(v);
                } else {
                    initialiseFirstPageOverlay(v);
                }
            } else {
                if (position == 0) {
                    initialiseFirstPageOverlay(v);
                } else if (position == 1) {
                    initialiseThirdOverlay(v);
                } else if (position == 2) {
                    initialiseSecondOverLay(v);
                } else {
                    initialiseForutrthOverLay(v);
                }
            }
            ((ViewPager) container).addView(v);

            // Returning the view itself lets isViewFromObject match pages by identity.
            return v;
        }

        @Override
        public int getCount() {
            return layoutIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == (View) o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Drops a page the pager no longer keeps; showing it again inflates and initialises a
            // fresh copy.
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

    }

    /**
     * Sets up the overlay4 page. It looks up the annotation help views into fields and applies the
     * shared typeface, then sets visibility: the file group is hidden, the voice note group
     * follows R.bool.voiceNoteAnnotation, and the hyperlink group is shown. The show helpers read
     * the fields assigned above, so they must run after the lookups.
     */
    protected void initialiseFirstPageOverlay(View parentView) {
        tapDoneText = (TextView) parentView.findViewById(R.id.ic_overlay_tapdonetxt);
        actionDoneText = (TextView) parentView.findViewById(R.id.overlay_actiondone);
        noteText = (TextView) parentView.findViewById(R.id.overlay_note);
        highlightText = (TextView) parentView.findViewById(R.id.overlay_highlight_txt);
        webLinkText = (TextView) parentView.findViewById(R.id.overlay_webliktxt);
        hyperlinkText = (TextView) parentView.findViewById(R.id.overlay_hyperlinktxt);
        voiceNoteText = (TextView) parentView.findViewById(R.id.overlay_voicenotetxt);
        fileArrowText = (TextView) parentView.findViewById(R.id.ic_files_arrowtxt);
        fileArrowImage = (ImageView) parentView.findViewById(R.id.ic_files_arrow);
        voiceArrowImage = (ImageView) parentView.findViewById(R.id.ic_voice_arrow);
        hyperlinkArrowImage = (ImageView) parentView.findViewById(R.id.ic_hyperlink_arrow);
        fileAnnotationWrapper = (LinearLayout) parentView.findViewById(R.id.file_annotationWraper);
        voiceNoteAnnotationWrapper = (LinearLayout) parentView.findViewById(R.id.voice_note_annotationWraper);
        hyperlinkAnnotationWrapper = (LinearLayout) parentView.findViewById(R.id.hyperlink_annotationWraper);

        fileArrowText.setTypeface(fontTypeface);
        voiceNoteText.setTypeface(fontTypeface);
        hyperlinkText.setTypeface(fontTypeface);
        webLinkText.setTypeface(fontTypeface);
        highlightText.setTypeface(fontTypeface);
        noteText.setTypeface(fontTypeface);
        tapDoneText.setTypeface(fontTypeface);

        getResources().getBoolean(R.bool.fileAnnotation);
        showFileArrowlayout(false);
        boolean voiceNoteAnnotation = getResources().getBoolean(R.bool.voiceNoteAnnotation);
        showVoiceNote(voiceNoteAnnotation);
        showHyperlinkarrowlayout(true);
    }

    public void initialiseSecondOverLay(View parentView) {
        // The got-it button is looked up on the activity, not the page, because it sits outside
        // the pager.
        Button gotItButton = (Button) findViewById(R.id.btn_gotit);

        RelativeLayout jumpToLayout = (RelativeLayout) parentView.findViewById(R.id.smartphone_jump_to_layout);
        previousPageText1 = (TextView) parentView.findViewById(R.id.previous_page_text1);
        previousPageText2 = (TextView) parentView.findViewById(R.id.previous_page_text2);
        LinearLayout generateLayout = (LinearLayout) parentView.findViewById(R.id.generate_layout);
        generateLayout.setVisibility(View.VISIBLE);
        generateAssessmentText = (TextView) parentView.findViewById(R.id.generate_assessment_text);

        mediaText = (TextView) parentView.findViewById(R.id.media_text);
        LinearLayout gpaResultLayout = (LinearLayout) parentView.findViewById(R.id.gpa_result_layout);
        generateLayout.setVisibility(View.VISIBLE);
        gpaResultText = (TextView) parentView.findViewById(R.id.gpa_result_text);
        pageSliderText = (TextView) parentView.findViewById(R.id.page_slider_text);
        jumpToText = (TextView) parentView.findViewById(R.id.jump_to_text);

        previousPageText1.setTypeface(fontTypeface);
        previousPageText2.setTypeface(fontTypeface);
        gpaResultText.setTypeface(fontTypeface);
        generateAssessmentText.setTypeface(fontTypeface);
        mediaText.setTypeface(fontTypeface);
        pageSliderText.setTypeface(fontTypeface);
        jumpToText.setTypeface(fontTypeface);

        // Each HTML string puts the key words inside the colour tags and the rest in the default
        // colour.
        previousPageText2.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.READER_HELP_PREVIOUS) + closeFontTag + " " + getResources().getString(R.string.SMARTPHONE_READER_HELP_PAGE_SMALL)));
        // The generate-assessment block stays only when showGpa is set; otherwise it is removed
        // from layout with GONE.
        if (showGpa) {
            generateAssessmentText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.READER_HELP_GENERATE_RESUME) + closeFontTag + "<br>" + getResources().getString(R.string.READER_HELP_PERSONAL) + "<br>" + getResources().getString(R.string.READER_HELP_ASSESSMENT)));
        } else {
            generateLayout.setVisibility(View.GONE);
        }
        // The PA result block is removed unless showPaResult is set.
        if (showPaResult) {
            gpaResultText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.READER_HELP_PERSONAL_CAPS) + "<br>" + getResources().getString(R.string.READER_HELP_ASSESSMENT_CAPS) + closeFontTag + "<br>" + getResources().getString(R.string.READER_HELP_RESULT)));
        } else {
            gpaResultLayout.setVisibility(View.GONE);
        }

        // Jump-to help is shown when either Settings2 flag is set.
        if (Settings2.isBusy || Settings2.trialMode) {
            jumpToLayout.setVisibility(View.VISIBLE);
        } else {
            jumpToLayout.setVisibility(View.GONE);
        }

        // setOnClickListener replaces the listener set in initDots, so once this page is built the
        // button also marks the bookshelf help as shown.
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                AppUtils.setBookshelfHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                finish();
            }
        });

    }

    public void initialiseThirdOverlay(View parentView) {
        // Sets up the overlay3 page: a numbered list of the more-menu items, with numbering that
        // depends on the glossary and GPA flags.
        moreIconText = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_txt);
        moreIconBelowText1 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_1);
        moreIconBelowText2 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_2);
        moreIconBelowText3 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_3);
        moreIconBelowText4 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_4);
        moreIconBelowText5 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_5);
        moreIconBelowText6 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_6);
        moreIconBelowText7 = (TextView) parentView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_7);
        moreIconText.setTypeface(fontTypeface);
        moreIconBelowText1.setTypeface(fontTypeface);
        moreIconBelowText2.setTypeface(fontTypeface);
        moreIconBelowText3.setTypeface(fontTypeface);
        moreIconBelowText4.setTypeface(fontTypeface);
        moreIconBelowText5.setTypeface(fontTypeface);
        moreIconBelowText6.setTypeface(fontTypeface);
        moreIconBelowText7.setTypeface(fontTypeface);

        // The glossary line needs both the resource flag and the intent flag. With it the list
        // runs bookmark 1, feeds 2, settings 3, glossary 4, sync 5, speech 6, and the plan as 7
        // when showGpa is set. Without it sync becomes 4, speech 5 and plan 6, and text 7 keeps
        // whatever its layout holds.
        if (getResources().getBoolean(R.bool.showGlossary) && showGlossary) {
            moreIconBelowText1.setText(Html.fromHtml("1. " + openFontTag + getResources().getString(R.string.COMMON_BOOKMARK) + closeFontTag + " " + getResources().getString(R.string.READER_HELP_THIS_PAGE)));
            moreIconBelowText2.setText(Html.fromHtml("2. " + getResources().getString(R.string.READER_HELP_VIEW_YOUR) + " " + getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION) + " " + openFontTag + getResources().getString(R.string.READER_HELP_FEEDS)));
            moreIconBelowText3.setText(Html.fromHtml("3. " + getResources().getString(R.string.READER_HELP_APPLICATION) + " " + openFontTag + getResources().getString(R.string.COMMON_SETTINGS) + closeFontTag));
            moreIconBelowText5.setText(Html.fromHtml("5. " + openFontTag + getResources().getString(R.string.READER_HELP_SYNC) + closeFontTag + " " + getResources().getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
            moreIconBelowText4.setText(Html.fromHtml("4. " + openFontTag + getResources().getString(R.string.COMMON_GLOSSARY) + closeFontTag + " " + getResources().getString(R.string.READER_HELP_OF_IMPORTANT_WORDS)));
            moreIconBelowText6.setText(Html.fromHtml("6. " + getResources().getString(R.string.READER_HELP_TEXT_TO_SPEECH)));
            if (showGpa)
                moreIconBelowText7.setText(Html.fromHtml("7. " + getResources().getString(R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN)));
        } else {
            moreIconBelowText1.setText(Html.fromHtml("1. " + openFontTag + getResources().getString(R.string.COMMON_BOOKMARK) + closeFontTag + " " + getResources().getString(R.string.READER_HELP_THIS_PAGE)));
            moreIconBelowText2.setText(Html.fromHtml("2. " + getResources().getString(R.string.READER_HELP_VIEW_YOUR) + " " + getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION) + " " + openFontTag + getResources().getString(R.string.READER_HELP_FEEDS)));
            moreIconBelowText3.setText(Html.fromHtml("3. " + getResources().getString(R.string.READER_HELP_APPLICATION) + " " + openFontTag + getResources().getString(R.string.COMMON_SETTINGS) + closeFontTag));
            moreIconBelowText4.setText(Html.fromHtml("4. " + openFontTag + getResources().getString(R.string.READER_HELP_SYNC) + closeFontTag + " " + getResources().getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
            moreIconBelowText5.setText(Html.fromHtml("5. " + getResources().getString(R.string.READER_HELP_TEXT_TO_SPEECH)));
            if (showGpa)
                moreIconBelowText6.setText(Html.fromHtml("6. " + getResources().getString(R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN)));
        }
    }

    /**
     * Toggles arrow, wrapper and label together so the file group is never partly visible; needs
     * the lookups in initialiseFirstPageOverlay first.
     */
    private void showFileArrowlayout(boolean flag) {
        if (flag) {
            fileArrowImage.setVisibility(View.VISIBLE);
            fileAnnotationWrapper.setVisibility(View.VISIBLE);
            fileArrowText.setVisibility(View.VISIBLE);
        } else {
            fileArrowImage.setVisibility(View.GONE);
            fileAnnotationWrapper.setVisibility(View.GONE);
            fileArrowText.setVisibility(View.GONE);
        }
    }

    /**
     * Same grouped toggle for the hyperlink arrow, wrapper and label.
     */
    private void showHyperlinkarrowlayout(boolean flag) {
        if (flag) {

            hyperlinkArrowImage.setVisibility(View.VISIBLE);
            hyperlinkAnnotationWrapper.setVisibility(View.VISIBLE);
            hyperlinkText.setVisibility(View.VISIBLE);
        } else {
            hyperlinkArrowImage.setVisibility(View.GONE);
            hyperlinkAnnotationWrapper.setVisibility(View.GONE);
            hyperlinkText.setVisibility(View.GONE);
        }
    }

    /**
     * Same grouped toggle for the voice note views, driven by the resource flag passed in.
     */
    private void showVoiceNote(boolean voiceNoteAnnotation) {
        if (voiceNoteAnnotation) {
            voiceArrowImage.setVisibility(View.VISIBLE);
            voiceNoteAnnotationWrapper.setVisibility(View.VISIBLE);
            voiceNoteText.setVisibility(View.VISIBLE);
        } else {
            voiceArrowImage.setVisibility(View.GONE);
            voiceNoteAnnotationWrapper.setVisibility(View.GONE);
            voiceNoteText.setVisibility(View.GONE);
        }
    }


    /**
     * setLayoutDirection, used below, exists from API 17, the level the annotation names.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initDots(Bundle savedInstanceState) {
        // First got-it listener: it marks only the reader help as shown. The overlay2 and overlay1
        // page initialisers later set a new listener on the same button, replacing this one.
        Button gotItButton = (Button) findViewById(R.id.btn_gotit);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                finish();
            }
        });
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        // Relies on setPageAdapter having created the adapter.
        dotCount = adapter.getCount();
        dotViews = new TextView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dotViews[i] = new TextView(this);
            // Each dot is a bullet character entity rendered through Html.
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            // getDimension already returns pixels, so the size is set in pixel units to avoid
            // scaling it twice.
            dotViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smartphone_bookshelf_dots_size));
            dotViews[i].setTextColor(getResources().getColor(R.color.white));
            dotViews[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dotViews[i].setGravity(Gravity.CENTER_VERTICAL);
            // Dots and container are forced left to right so dot i stays i-th from the left in
            // right-to-left mode too, matching the reversed page list and onPageSelected's
            // indexing.
            dotViews[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            dotsContainer.addView(dotViews[i]);
            dotsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Restores the saved page's dot; otherwise highlights dot 0 left to right or the last dot
        // (3 of four) right to left, matching the start page chosen in setPageAdapter.
        if (savedInstanceState != null) {
            dotViews[savedInstanceState.getInt("PageNumber")].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
        } else {
            dotViews[rtl ? dotCount - 1 : 0].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key written here is read back by both setPageAdapter and initDots, so all three must
        // use the same name.
        if (viewPager != null) {
            outState.putInt("PageNumber", viewPager.getCurrentItem());
        }


    }

    /**
     * Sets up the overlay1 page: swipe, library, contents and search help. The hand image depends
     * on Settings2.isBusy, and the got-it listener set here also marks the bookshelf help as
     * shown.
     */
    private void initialiseForutrthOverLay(View parentView) {
        Button gotItButton = (Button) findViewById(R.id.btn_gotit);
        swipeText = (TextView) parentView.findViewById(R.id.swipe_text);
        swipeText1 = (TextView) parentView.findViewById(R.id.swipe_text1);
        rightHandImage = (ImageView) parentView.findViewById(R.id.right_hand);
        gotoLibraryText = (TextView) parentView.findViewById(R.id.goto_lib_text);
        indexText = (TextView) parentView.findViewById(R.id.index_text);
        searchText = (TextView) parentView.findViewById(R.id.search_text);

        swipeText.setTypeface(fontTypeface);
        swipeText1.setTypeface(fontTypeface);
        gotoLibraryText.setTypeface(fontTypeface);
        indexText.setTypeface(fontTypeface);
        searchText.setTypeface(fontTypeface);

        // Line breaks inside the HTML are written as br tags, since plain newlines are collapsed
        // when the HTML is rendered.
        gotoLibraryText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_GOTO) + "<br>" + openFontTag + getResources().getString(R.string.READER_HELP_LIBRARY) + closeFontTag));
        indexText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_INDEX_OF) + "<br>" + openFontTag + getResources().getString(R.string.READER_HELP_CONTENTS) + closeFontTag + "<br>" + getResources().getString(R.string.READER_HELP_AND_BOOKMARKS)));
        searchText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.COMMON_SEARCH) + closeFontTag + " " + getResources().getString(R.string.SMARTPHONE_READER_HELP_WITHIN) + "<br>" + getResources().getString(R.string.SMARTPHONE_READER_HELP_THE_BOOK)));

        if (Settings2.isBusy)
            rightHandImage.setImageResource(R.drawable.right_hand_tab);
        else
            rightHandImage.setImageResource(R.drawable.right_hand);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                AppUtils.setBookshelfHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                finish();

            }
        });

    }
}
