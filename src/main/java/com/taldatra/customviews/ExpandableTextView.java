/*
 * Shows text cut to a trim length with a colored read-more suffix, and on each click switches
 * between that and the full text with a read-less suffix. Every setText call stores the raw text,
 * rebuilds the cut version from it and redisplays, and changing the trim length rebuilds the cut
 * version the same way. The shown form follows the expanded flag: true shows the cut text and
 * false shows the full text.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.cambridge.he.spiral.R;

import resources.StyleableIds;

public class ExpandableTextView extends TextView {
    /**
     * Static, so every new instance overwrites the value that all instances share.
     */
    private static int defaultTrimLength;

    private CharSequence originalText, displayText;
    private int trimLength;
    /**
     * While the superclass constructor runs this still reads false, so text set there first shows
     * in its full form.
     */
    private boolean expanded = true;
    private BufferType bufferType;

    public ExpandableTextView(Context context, AttributeSet attr) {
        super(context, attr);

        defaultTrimLength = getResources().getInteger(R.integer.feedsTextViewMaxLength);
        TypedArray arr = context.obtainStyledAttributes(attr, StyleableIds.ExpandableTextView);

        // Index 0 of the styled array is the trim length; if the attribute is absent, the integer
        // resource is used. The text the superclass set is rebuilt with it.
        setTrimLength(arr.getInt(0, defaultTrimLength));
        arr.recycle();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                updateDisplayText();
            }
        });
    }

    private CharSequence buildCollapsedText(CharSequence text) {
        // Reads the originalText field, not the argument, and setText assigns the field first so
        // both match there.
        if (originalText != null && originalText.length() > trimLength) {
            SpannableString readMoreStr = new SpannableString(" " + getContext().getString(R.string.COMMON_READ_MORE));
            readMoreStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_color)), 0, readMoreStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Keeps trimLength + 1 characters: with trimLength 5, a ten-character text keeps its
            // first six and then the suffix.
            SpannableStringBuilder collapsedText = new SpannableStringBuilder(originalText, 0, trimLength + 1)
                    .append(readMoreStr);

            return collapsedText;
        }

        return originalText;
    }

    private void updateDisplayText() {
        // The superclass setter is called directly so the override does not replace originalText
        // with the built text.
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        if (!expanded) {
            if (originalText != null && originalText.length() > trimLength) {
                SpannableString readLessStr = new SpannableString(" " + getContext().getString(R.string.COMMON_READ_LESS));
                readLessStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_color)), 0, readLessStr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return new SpannableStringBuilder(originalText)
                        .append(readLessStr);

            } else {
                return originalText;
            }
        }

        return displayText;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public int getTrimLength() {
        return trimLength;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        displayText = buildCollapsedText(text);
        bufferType = type;
        updateDisplayText();
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        displayText = buildCollapsedText(originalText);
        updateDisplayText();
    }

}
