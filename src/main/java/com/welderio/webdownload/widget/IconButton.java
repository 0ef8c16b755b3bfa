/*
 * Image button that only passes each standard view constructor through to AppCompatImageButton, so
 * layouts can inflate it by name and code can build it.
 */
package com.welderio.webdownload.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button for the add and remove icons of the filter, condition and text rows.
 */
public class IconButton extends AppCompatImageButton {

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
