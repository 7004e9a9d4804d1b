/*
 * Runs a guided tour over the screen that launched it, using layout values passed in the launching
 * intent. onCreate reads those extras and the display size. startTour then builds an ordered list
 * of HelpTarget cards: an optional start card, one card per entry in actionIconList, and a final
 * annotations card. It hands that list to a TargetSequence. Each card's listener fills in its text
 * and wires its buttons to next, previous or exitTour when the card is shown. All cards depend on
 * the metric fields, so those fields must be set before startTour builds the targets.
 */
package com.tordenex.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import tour.HelpTarget;
import tour.TargetListener;
import tour.TargetSequence;

import circle.TargetCircle;

import icon.TargetIcon;

public class HelpOverlay extends BaseActivity {
    /**
     * Names of the action items to explain, in tour order. Each name selects card text in
     * setCardText, and its index picks the x position from currentPositions. The intent bundle
     * replaces this empty list.
     */
    private ArrayList<String> actionIconList = new ArrayList<>();
    /**
     * Screen x coordinate of each action icon, read from the bundle. Entry i must exist for every
     * index i of actionIconList.
     */
    private ArrayList<Integer> currentPositions;
    private TargetSequence tourSequence;
    private int actionIconHalfWidth;
    private int actionIconWidth;
    private int actionIconHeight;
    /**
     * Together with actionBarHeight, sets the y coordinate of the action bar centre used for every
     * action item target.
     */
    private int statusBarHeight;
    private int actionBarHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * When true, the opening start card is left out, so the tour begins at the first action item.
     */
    private boolean launchedFromOptionItem;
    /**
     * When true, action item cards hide their Back and Next buttons and their card number.
     */
    private boolean launchedFromScanScreen;


    /**
     * Cancels the sequence and closes the activity together, with no enter animation for the
     * screen underneath and a fade-out for this one.
     */
    private void exitTour() {
        tourSequence.cancel();
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private HelpTarget createActionItemTarget(int index) {
        FrameLayout frameLayout = new FrameLayout(this);
        // The layout is inflated into a throwaway FrameLayout. Because inflate returns that root,
        // layout and frameLayout are the same view, and padding on it positions the card inside.
        final View layout = LayoutInflater.from(this).inflate(R.layout.layout_actionitem_target, frameLayout);
        final View overlayImage = frameLayout.findViewById(R.id.img_annotation);
        // Action item cards show no annotation image; only createAnnotationTarget makes it
        // visible.
        overlayImage.setVisibility(View.GONE);
        final View exithelp = frameLayout.findViewById(R.id.exit_help);
        exithelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitTour();
            }
        });

        final float cornerRadius = getResources().getDimensionPixelOffset(R.dimen.helpoverlayRadius);
        final int effectRadius = getResources().getDimensionPixelOffset(R.dimen.helpoverlayEffectRadius);
        // The target centre sits on the icon: x comes from the caller's list, and y is halfway
        // down the action bar below the status bar. For example, a status bar of 72 and an action
        // bar of 168 give y = 72 + 84 = 156.
        int positionx = currentPositions.get(index);
        int positiony = statusBarHeight + actionBarHeight / 2;
        // Right-aligns the card with a gap of one card padding. For example, a 1080 px screen, 800
        // px card and 40 px padding give a left offset of 240.
        int leftOffset = screenWidth - getResources().getDimensionPixelOffset(R.dimen.helpoverlayCardWidth) -
                getResources().getDimensionPixelOffset(R.dimen.helpoverlayCardPadding);
        int topOffset = getResources().getDimensionPixelOffset(R.dimen.helpoverlayCardHeight);
        layout.setPadding(leftOffset, topOffset, 0, 0);

        // The icon and the circle both receive the same cornerRadius dimension. The circle is
        // filled with base_color and otherwise uses the default stroke colour and width.
        return new HelpTarget.HelpTargetBuilder()
                .center(positionx, positiony)
                .icon(new TargetIcon(cornerRadius, TargetIcon.DEFAULT_STYLE.getColor(), TargetIcon.DEFAULT_STYLE.getSize()))
                .circle(new TargetCircle(cornerRadius, effectRadius,
                        getResources().getColor(R.color.base_color), TargetCircle.DEFAULT_STYLE.getStrokeColor(),
                        TargetCircle.DEFAULT_STYLE.getStrokeWidth(), 1))
                .view(layout)
                .listener(new TargetListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onShown() {
                        // Text and buttons are set each time the card is shown, so revisiting it
                        // via Back replaces the listeners rather than stacking them.
                        TextView title = (TextView) layout.findViewById(R.id.card_title);
                        TextView des = (TextView) layout.findViewById(R.id.card_des);
                        setCardText(actionIconList.get(index), title, des);
                        final TextView nextBtnB = (TextView) layout.findViewById(R.id.card_nxt_btn);
                        final TextView nextBackBtnB = (TextView) layout.findViewById(R.id.card_back_btn);
                        // The hide happens before updateButtons. For index 0, updateButtons then
                        // sets the back button to INVISIBLE, which still keeps it hidden.
                        if (launchedFromScanScreen) {
                            nextBtnB.setVisibility(View.GONE);
                            nextBackBtnB.setVisibility(View.GONE);
                        }
                        updateButtons(index, nextBackBtnB, nextBtnB);
                        TextView card_number = (TextView) layout.findViewById(R.id.card_number);
                        // The total counts the annotations card but not the start card. For
                        // example, with three icons, index 0 reads 1 of 4 and the annotations card
                        // reads 4 of 4.
                        card_number.setText((index + 1) + " of " + (actionIconList.size() + 1));
                        if (launchedFromScanScreen) {
                            card_number.setVisibility(View.GONE);
                        }
                    }
                })
                .build();
    }

    /**
     * Builds the closing card, centred on the screen, which explains annotations and ends the
     * tour.
     */
    private HelpTarget createAnnotationTarget() {
        FrameLayout frameLayout = new FrameLayout(this);
        final View layout = LayoutInflater.from(this).inflate(R.layout.layout_actionitem_target, frameLayout);
        // The image is hidden here and then, through the same id below, shown again with the notes
        // drawable, so it ends up visible.
        final View overlayImage = frameLayout.findViewById(R.id.img_annotation);
        overlayImage.setVisibility(View.GONE);
        final View exithelp = frameLayout.findViewById(R.id.exit_help);
        exithelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitTour();
            }
        });

        ImageView overlayIcon = (ImageView) frameLayout.findViewById(R.id.img_annotation);
        overlayIcon.setImageResource(R.drawable.notes_hover);

        overlayIcon.setVisibility(View.VISIBLE);
        // The target sits at the screen centre with a zero-radius icon and no circle.
        int positionx = screenWidth / 2;
        int positiony = screenHeight / 2;
        // Top padding centres the card vertically. For example, a 1920 px screen and a 600 px card
        // give 660. No left padding is set.
        int topOffset = (screenHeight - getResources().getDimensionPixelOffset(R.dimen.helpoverlayCardHeight)) / 2;
        layout.setPadding(0, topOffset, 0, 0);
        return new HelpTarget.HelpTargetBuilder()
                .center(positionx, positiony)
                .icon(new TargetIcon(0.0F, TargetIcon.DEFAULT_STYLE.getColor(), TargetIcon.DEFAULT_STYLE.getSize()))
                .view(layout)
                .listener(new TargetListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onShown() {
                        TextView title = (TextView) layout.findViewById(R.id.card_title);
                        TextView des = (TextView) layout.findViewById(R.id.card_des);
                        setCardText("annotations", title, des);
                        TextView cnumber = (TextView) layout.findViewById(R.id.card_number);
                        // Always the last position; for example, three icons give 4 of 4.
                        cnumber.setText((actionIconList.size() + 1) + " of " + (actionIconList.size() + 1));
                        final TextView nextbtn = (TextView) layout.findViewById(R.id.card_nxt_btn);
                        final TextView nextback = (TextView) layout.findViewById(R.id.card_back_btn);
                        nextback.setText("Back");
                        // On the last card, Next is relabelled and closes the tour instead of
                        // advancing.
                        nextbtn.setText("End Tour");
                        nextback.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                tourSequence.previous();
                            }
                        });
                        nextbtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                exitTour();
                            }
                        });
                    }
                })
                .build();
    }

    /**
     * Builds the opening card: Start advances the sequence and Skip closes the tour. It has no
     * icon, circle or card number.
     */
    private HelpTarget createStartTourTarget() {
        FrameLayout frameLayout = new FrameLayout(this);
        final View layout = LayoutInflater.from(this).inflate(R.layout.layout_starttour_target, frameLayout);
        int positionx = screenWidth / 2;
        int positiony = screenHeight / 2;
        // Both paddings centre the card. For example, a 1080 px screen and a 720 px start card
        // width give a left offset of 180.
        int leftOffset = (screenWidth - getResources().getDimensionPixelOffset(R.dimen.helpoverlayStartTourWidth)) / 2;
        int topOffset = (screenHeight - getResources().getDimensionPixelOffset(R.dimen.helpoverlayCardHeight)) / 2;
        layout.setPadding(leftOffset, topOffset, 0, 0);
        return new HelpTarget.HelpTargetBuilder()
                .center(positionx, positiony)
                .view(layout)
                .listener(new TargetListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onShown() {
                        View skip = (TextView) layout.findViewById(R.id.card_skip_btn);
                        View start = (TextView) layout.findViewById(R.id.card_start_btn);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitTour();
                            }
                        });

                        start.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tourSequence.next();
                            }
                        });
                    }
                })
                .build();
    }


    /**
     * Reads the intent extras before measuring the display. Both must finish before startTour,
     * because every target reads these fields.
     */
    private void setupScreenMetrics() {
        readIntentExtras();
        DisplayMetrics metrics = new DisplayMetrics();
        // Measures the display size once, at creation. Positions are not recalculated later, so a
        // configuration change ends the tour instead.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Index 0 is the first action card, so Back is made INVISIBLE (keeping its layout space) and
     * only Next is wired. Every other card gets both buttons. Back from index 0 therefore cannot
     * return to the start card.
     */
    private void updateButtons(final int index, final TextView backButton, final TextView nextButton) {
        if (index == 0) {
            backButton.setVisibility(View.INVISIBLE);
            nextButton.setText("Next");
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tourSequence.next();
                }
            });
        } else {
            backButton.setText("Back");
            nextButton.setText("Next");
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourSequence.previous();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourSequence.next();
                }
            });
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // All values except the two flags come from a nested bundle under the key "Help Overlay".
        // The code assumes that bundle and its lists are present. Missing ints read as 0 and
        // missing booleans as false.
        Bundle bundle = intent.getBundleExtra("Help Overlay");
        actionIconList = bundle.getStringArrayList("actionIconList");
        launchedFromOptionItem = intent.getBooleanExtra("isLaunchedFromOptionItem", false);
        launchedFromScanScreen = intent.getBooleanExtra("isLaunchedFromScanScreen", false);

        actionIconWidth = bundle.getInt("actionIconWidth");
        actionIconHeight = bundle.getInt("actionIconHeight"); // unused variable
        statusBarHeight = bundle.getInt("status_bar_height");
        actionBarHeight = bundle.getInt("action_bar_height");
        // Must be aligned with actionIconList: position i is the x centre of icon i.
        currentPositions = bundle.getIntegerArrayList("currentPosition");
    }

    private void setCardText(String name, TextView cardTitle, TextView cardDes) {
        // A name that matches no case leaves the layout's default text in place. A null name would
        // throw, because a switch on a String dereferences it.
        switch (name) {
            case "toc":
                cardTitle.setText(getString(R.string.READER_HELP_TOC));
                // Only the table of contents and more-options descriptions are parsed as HTML; the
                // rest are shown as plain strings.
                cardDes.setText(Html.fromHtml(getString(R.string.READER_HELP_TOC_DES)));
                break;

            case "Fullscreen":
                cardTitle.setText(getString(R.string.READER_HELP_FULL_SCREEN));
                cardDes.setText(getString(R.string.READER_HELP_FULL_SCREEN_DESCRIPTION));
                break;

            case "searchItems":
                cardTitle.setText(getString(R.string.READER_HELP_SEARCH_EBOOK));
                cardDes.setText(getString(R.string.READER_HELP_SEARCH_DES));
                break;

            case "bookmark":
                cardTitle.setText(getString(R.string.READER_HELP_BOOKMARK));
                cardDes.setText(getString(R.string.READER_HELP_BOOKMARK_DES));
                break;

            case "moreBtn":
                cardTitle.setText(getString(R.string.READER_HELP_MORE_OPTIONS));
                cardDes.setText(Html.fromHtml(getString(R.string.READER_HELP_MORE_DES)));
                // LinkMovementMethod makes links in the HTML description tappable.
                cardDes.setMovementMethod(LinkMovementMethod.getInstance());
                break;

            case "annotations":
                cardTitle.setText(getString(R.string.READER_HELP_ANNOTATION));
                cardDes.setText(getString(R.string.READER_HELP_ANNOTATION_DES));
                break;
        }
    }


    /**
     * Target order defines tour order. For example, three icons without the option-item flag give
     * five targets: start, three action items, then annotations.
     */
    private void startTour() {
        ArrayList<HelpTarget> targets = new ArrayList<>();

        final int cornerRadius = getResources().getDimensionPixelOffset(R.dimen.helpoverlayRadius);
        actionIconHalfWidth = actionIconWidth / 2;
        if (!launchedFromOptionItem)
            targets.add(createStartTourTarget());
        for (int i = 0; i < actionIconList.size(); i++) {
            HelpTarget target = createActionItemTarget(i);
            targets.add(target);
        }
        targets.add(createAnnotationTarget());
        // The background is passed as a colour resource id. The sequence uses a 1000 ms duration
        // and a DecelerateInterpolator with factor 2.
        tourSequence = new TargetSequence.TargetSequenceBuilder(this)
                .targets(targets)
                .backgroundColor(R.color.semi_transparent)
                .duration(1000L)
                .interpolator(new DecelerateInterpolator(2f))
                .build();

        tourSequence.start();
    }

    /**
     * Any configuration change that reaches this activity ends the tour, because target positions
     * were fixed from the old screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        exitTour();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the content view first, then the metrics, then the tour, because the targets are built
     * from those metrics.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpoverlay);
        setupScreenMetrics();
        startTour();
    }
}
