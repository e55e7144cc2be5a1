/*
 * An ImageView whose image can be pinch-zoomed once enableZoom has run. The zoom is kept in the
 * image matrix, between 1 and MAX_SCALE, around the focus point of the gesture, so it stays in
 * place when a new bitmap is set.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CustomImageViewWithZoom extends ImageView {

    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;

    private Matrix matrix = new Matrix();

    private float scale = 1f;

    public CustomImageViewWithZoom(Context context) {
        super(context);
    }

    public CustomImageViewWithZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Switches the view to matrix scaling and starts listening for pinch gestures.
     */
    public void enableZoom() {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                // Back at scale 1 the matrix is reset, so no offset from earlier focus points
                // remains.
                if (newScale == 1f) {
                    matrix.reset();
                } else {
                    float factor = newScale / scale;
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                }
                scale = newScale;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
