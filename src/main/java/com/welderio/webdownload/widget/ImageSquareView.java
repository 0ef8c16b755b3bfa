/*
 * Measures an image view using its width constraint for the height as well, so the layout's height
 * limit is ignored; in a column exactly 120 pixels wide the view comes out 120 by 120.
 */
package com.welderio.webdownload.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageSquareView extends AppCompatImageView {

    public ImageSquareView(Context context) {
        super(context);
    }

    public ImageSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Use the width spec for both dimensions to keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
