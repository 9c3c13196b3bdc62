/*
 * A pinch changes a running scale and a zoom matrix about the fingers' focus, and a one-finger
 * drag while zoomed translates the same matrix. applyZoom layers that matrix over a fit-to-view
 * mapping and switches the scale type, so at 1x the view falls back to plain FIT_CENTER. Every
 * event goes to the scale detector first and then to ImageView, which is handed a cancel instead
 * while a pinch runs.
 */
package com.lanvaza.apparent;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms with two fingers (1x to 5x, about the fingers' focus) and pans
 * with one while zoomed. Other touches still reach ImageView, so a tap clicks.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;

    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total scale to 1..5 and turns it back into a step relative to the
                // current scale: at scale 4 a gesture factor of 2 gives min(5, 8) = 5, so the step
                // is 5 / 4 = 1.25 and scale ends at exactly 5.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f
                && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyZoom();
        }
        // Updated on every event, not only on moves, so the first drag step after a finger lands
        // is measured from where it landed.
        lastX = event.getX();
        lastY = event.getY();
        if (scaleDetector.isInProgress()) {
            // A pinch is no tap: ImageView forgets the press.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            super.onTouchEvent(event);
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void applyZoom() {
        setScaleType(scale > 1f ? ScaleType.MATRIX : ScaleType.FIT_CENTER);
        Matrix m = new Matrix(zoom);
        // The zoom sits on top of the drawable's centred fit, so focus and pan coordinates are
        // view pixels over the fitted image.
        if (getDrawable() != null && scale > 1f) {
            Matrix fit = new Matrix();
            fit.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            m.preConcat(fit);
        }
        setImageMatrix(m);
        if (scale == 1f) {
            // Back at 1x, accumulated pans are dropped so the next zoom starts from the plain
            // centred fit.
            zoom.reset();
        }
    }
}
