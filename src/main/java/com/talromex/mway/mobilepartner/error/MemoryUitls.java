package com.talromex.mway.mobilepartner.error;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Debug;

/**
 * Draws native heap figures as overlay text onto a Canvas the caller supplies.
 */
public class MemoryUitls {
    /** World debug switch : true on debug / false on release */
    public static final boolean DEBUG = true;

    /** Text color : white */
    public static final int TEXT_COLOR = Color.WHITE;

    /**
     * Text shadowed : true will draw shadow behind text, false will not draw
     * shadow.
     */
    public static final boolean TEXT_SHADOWED = true;

    /** Text shadow color : black */
    public static final int SHADOW_COLOR = Color.BLACK;

    public static final String KB = "KB";

    public static final String UESD = "Used:";

    public static final String TOTAL = "Total:";

    public static final String FREE = "Free:";

    public static final String DRAW_COST = "Draw cost:";

    public static final String DRAW_MS = "ms";

    Paint mPaint = new Paint();

    /**
     * Reused across lines and calls, so it must be emptied before each new line.
     */
    private StringBuilder mBuilder = new StringBuilder();

    public MemoryUitls() {
        mPaint.setTextSize(15);
        mPaint.setColor(Color.RED);
        mPaint.setColor(TEXT_COLOR);
        mPaint.setAntiAlias(true);
    }

    public void dispatchDraw(Canvas canvas) {
        // y is the text baseline. Lines are 20px apart, which fits text size 15.
        int y = 20;
        int x = 0;

        mBuilder.delete(0, mBuilder.length());
        // A shift by 10 divides by 1024, turning bytes into KB; for example, 2097152 bytes gives
        // 2048KB. Only the native heap is reported.
        long mTotal = Debug.getNativeHeapSize() >> 10;
        long mUsed = Debug.getNativeHeapAllocatedSize() >> 10;
        long mFree = Debug.getNativeHeapFreeSize() >> 10;

        mBuilder.delete(0, mBuilder.length());

        mBuilder.append(TOTAL);
        mBuilder.append(mTotal);
        mBuilder.append(KB);
        drawText(canvas, mBuilder.toString(), x, y, mPaint);
        mBuilder.delete(0, mBuilder.length());

        y += 20;
        mBuilder.append(UESD);
        mBuilder.append(mUsed);
        mBuilder.append(KB);
        drawText(canvas, mBuilder.toString(), x, y, mPaint);
        mBuilder.delete(0, mBuilder.length());

        y += 20;
        mBuilder.append(FREE);
        mBuilder.append(mFree);
        mBuilder.append(KB);
        drawText(canvas, mBuilder.toString(), x, y, mPaint);

        y += 20;

    }

    /**
     * Draw String on Canvas with shadow if needed.
     * 
     * @param canvas
     *            canvas to draw text on it.
     * @param text
     *            text to draw.
     * @param left
     *            left position of the text.
     * @param top
     *            top position of the text.
     * @param paint
     *            paint to draw.
     */
    public static void drawText(Canvas canvas, String text, float left,
            float top, Paint paint) {
        if (TEXT_SHADOWED) {
            // The outline comes from four one-pixel offset copies in the shadow color, then the
            // text is drawn on top. This leaves the passed paint set to TEXT_COLOR.
            paint.setColor(SHADOW_COLOR);
            canvas.drawText(text, left - 1, top, paint);
            canvas.drawText(text, left, top + 1, paint);
            canvas.drawText(text, left + 1, top, paint);
            canvas.drawText(text, left, top - 1, paint);
            paint.setColor(TEXT_COLOR);
            canvas.drawText(text, left, top, paint);
        } else {
            canvas.drawText(text, left, top, paint);
        }
    }

}
