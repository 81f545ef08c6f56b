/*
 * Draws the 27 labels of LETTERS stacked in equal slots down the view's height and maps the y of a
 * touch to one slot. The field choose holds the highlighted slot and is shared by onTouchEvent,
 * which sets it, and onDraw, which paints it blue and bold. chooseLetter updates it and calls the
 * listener only when the slot changes, and lifting or cancelling the touch clears both the
 * highlight and the background.
 */
package com.melnevan.tianshui.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The vertical index bar "#", "A" to "Z" beside a sorted list. Touching or sliding over it reports
 * the letter under the finger to the OnTouchingLetterChangedListener, once per letter change.
 */
public class MyLetterListView extends View {

    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * Index into LETTERS of the highlighted letter; -1 means none, which no loop index in onDraw
     * equals.
     */
    private int choose = -1;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, onDraw fills the
     * background first.
     */
    private boolean showBkg = false;
    private final Paint paint = new Paint();

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public MyLetterListView(Context context) {
        super(context);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBkg) {
            canvas.drawColor(Color.parseColor("#40000000"));
        }
        int height = getHeight();
        int width = getWidth();
        // Each letter gets an equal slot, e.g. a 540 px tall bar gives 540 / 27 = 20 px per
        // letter.
        float singleHeight = (float) height / LETTERS.length;
        // Text fills 80% of the slot but never exceeds 12sp, e.g. 16 px in a 20 px slot on screens
        // where 12sp is larger than that.
        float textSize = Math.min(singleHeight * 0.8f,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#1E88E5") : Color.parseColor("#757575"));
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            paint.setFakeBoldText(i == choose);
            float xPos = width / 2f - paint.measureText(LETTERS[i]) / 2f;
            // Baseline at the slot's middle plus half the text size, which roughly centres the
            // glyph in its slot.
            float yPos = singleHeight * i + singleHeight / 2f + textSize / 2f;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // The paint is reset after each letter, so every setting is applied again at the top
            // of the loop.
            paint.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int height = getHeight();
        // The letter under the finger; moves above or below the bar pick the first or last one.
        int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : 0;
        // Example: y = 300 in a 540 px bar gives 300 / 540 * 27 = 15, the letter "O"; y = -30
        // gives -1.5, cast to -1 and clamped to 0.
        if (index < 0) {
            index = 0;
        } else if (index >= LETTERS.length) {
            index = LETTERS.length - 1;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                showBkg = true;
                chooseLetter(index);
                break;
            case MotionEvent.ACTION_MOVE:
                chooseLetter(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                showBkg = false;
                choose = -1;
                invalidate();
                break;
        }
        // Always consuming the event keeps the MOVE and UP events of the gesture coming to this
        // view after its DOWN.
        return true;
    }

    private void chooseLetter(int index) {
        // A finger sliding within one slot sends many MOVE events, and this check limits the
        // listener to one call per letter change, while the redraw below still runs each time.
        if (choose != index) {
            choose = index;
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
        }
        invalidate();
    }
}
