/*
 * Keeps the latest samples, at most one per STEP pixels of width, and draws each as a vertical bar
 * around the middle line. addData appends a sample, drops the oldest and asks for a redraw, and
 * onDraw lays the bars out right-aligned.
 */
package com.almefen.to.text.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;

/** Recording wave: draws the latest samples as bars centred on the middle line, newest on the right. */
public class WaveView extends View {
    private static final int STEP = 6;
    private final ArrayDeque<Short> samples = new ArrayDeque<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3D7EFF);
        paint.setStrokeWidth(STEP / 2f);
    }

    public void addData(short sample) {
        samples.addLast(sample);
        while (samples.size() > Math.max(getWidth() / STEP, 1)) {
            samples.removeFirst();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        float x = getWidth() - samples.size() * STEP;
        for (short sample : samples) {
            // The magnitude over 32768 scales to half the height, so 16384 at height 200 gives 50
            // px each way. The floor of 1 keeps silence visible.
            float h = Math.max(1f, Math.abs(sample) / 32768f * mid);
            canvas.drawLine(x, mid - h, x, mid + h, paint);
            x += STEP;
        }
    }
}
