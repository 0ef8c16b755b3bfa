/*
 * A check box that can change its state without notifying its listener. It remembers the listener
 * it was last given, so setCheckedSilently can detach it, set the state and attach it again.
 */
package com.welderio.webdownload.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

public class SafeCheckBox extends AppCompatCheckBox {
    private CompoundButton.OnCheckedChangeListener mCheckedListener;

    public SafeCheckBox(Context context) {
        super(context);
    }

    public SafeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With withListener true this is a plain setChecked; otherwise the listener is skipped even
     * when the state actually changes.
     */
    public void setCheckedSilently(boolean checked, boolean withListener) {
        if (withListener) {
            super.setChecked(checked);
        } else {
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(mCheckedListener);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCheckedListener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
