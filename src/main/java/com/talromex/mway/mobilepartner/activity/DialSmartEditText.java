/*
 * An EditText that asks for another redraw 100 ms after every draw, so while it is shown it keeps
 * redrawing about ten times a second even without any change.
 */
package com.talromex.mway.mobilepartner.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

public class DialSmartEditText extends EditText {

    public DialSmartEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DialSmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialSmartEditText(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        postInvalidateDelayed(100);
        super.onDraw(canvas);
    }

}
