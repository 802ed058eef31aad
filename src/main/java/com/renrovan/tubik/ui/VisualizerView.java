/*
 * Draws a waveform as a connected line. Callers push each new capture through updateVisualizer,
 * which stores it and asks for a redraw. onDraw then turns each pair of neighbouring samples into
 * one line segment, spread evenly across the width and centred vertically.
 */
package com.renrovan.tubik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last waveform captured by the equalizer's Visualizer as a line across the view.
 */
public class VisualizerView extends View {
    /**
     * The last waveform given; null until the first update.
     */
    private byte[] mBytes;
    /**
     * Segment buffer of four floats (x0, y0, x1, y1) per segment, reused across draws.
     */
    private float[] mPoints;
    private final Paint mPaint = new Paint();

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(0, 128, 255));
    }

    /**
     * Takes 8-bit unsigned samples (128 is silence) and redraws.
     */
    public void updateVisualizer(byte[] waveform) {
        // The array is kept as given, not copied, so the next draw shows whatever it then holds.
        mBytes = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least two samples are needed to make one segment.
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        // The buffer only grows; a shorter waveform reuses the larger array.
        if (mPoints == null || mPoints.length < (mBytes.length - 1) * 4) {
            mPoints = new float[(mBytes.length - 1) * 4];
        }
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < mBytes.length - 1; i++) {
            // With n samples there are n-1 segments from x=0 to x=width; for 3 samples and width
            // 100, the points fall at 0, 50 and 100.
            mPoints[i * 4] = width * i / (float) (mBytes.length - 1);
            // Adding 128 and casting back to byte recentres the unsigned sample on zero. Stored
            // 128 (silence) gives 0 and the mid-height; 255 gives 127, near the bottom; 0 gives
            // -128, the top.
            mPoints[i * 4 + 1] = height / 2f + ((byte) (mBytes[i] + 128)) * (height / 2f) / 128;
            mPoints[i * 4 + 2] = width * (i + 1) / (float) (mBytes.length - 1);
            mPoints[i * 4 + 3] = height / 2f + ((byte) (mBytes[i + 1] + 128)) * (height / 2f) / 128;
        }
        // Only the floats for this waveform are drawn, since the buffer may be longer from an
        // earlier capture.
        canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
    }
}
