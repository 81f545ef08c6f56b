/*
 * Stand-in for the DiscreteSeekBar library's DiscreteSeekBar (not served by any registry): a seek
 * bar (0..max) with a label above it showing the value through the numeric transformer; every
 * change of the value, by the user or by setProgress, reaches the progress listener.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class DiscreteSeekBar extends LinearLayout {

    public static abstract class NumericTransformer {
        public abstract String transform(int value);
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);
    }

    private final TextView label;
    private final SeekBar bar;
    private NumericTransformer transformer;
    private OnProgressChangeListener listener;
    private int value;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The value always shows in this label above the bar, whereas the library shows it in a
        // bubble only while the thumb is pressed.
        label = new TextView(context);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar = new SeekBar(context);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabel();
                if (progress == value) {
                    return;
                }
                value = progress;
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateLabel();
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        updateLabel();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return bar.getMax();
    }

    public void setMax(int max) {
        bar.setMax(max);
        updateLabel();
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
        updateLabel();
    }

    private void updateLabel() {
        int value = bar.getProgress();
        label.setText(transformer != null ? transformer.transform(value) : String.valueOf(value));
    }
}
