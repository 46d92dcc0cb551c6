package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tallator.config.SwitchConfig;

/**
 * Shows the camera's latest frame, stretched to fill the view, mirrored left-right while the
 * turn-direction setting is on. SetBitmap may be called from any thread.
 */
public class SurfaceView extends View {
    private SwitchConfig mSwitchConfig;
    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwitchConfig = new SwitchConfig(context);
    }

    public void SetBitmap(Bitmap bmp) {
        bitmap = bmp;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bmp = bitmap;
        if (bmp == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setScale((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        if (mSwitchConfig.readTurnLeftRight()) {
            matrix.postScale(-1, 1, getWidth() / 2f, 0);
        }
        canvas.drawBitmap(bmp, matrix, paint);
    }
}
