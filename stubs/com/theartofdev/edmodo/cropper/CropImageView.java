/*
 * Replacement for the image cropper library's CropImageView (com.theartofdev.edmodo.cropper),
 * which no registry serves. It shows the bitmap, starts with the crop window over the whole image,
 * lets a drag across the view set the window (drawn as a frame), and getCroppedImage returns the
 * bitmap cut to it. Only the members the app calls exist.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    /** The crop window in bitmap pixels. */
    private final Rect cropRect = new Rect();
    private float startX;
    private float startY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) {
            cropRect.set(0, 0, bm.getWidth(), bm.getHeight());
        }
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || cropRect.isEmpty()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float[] points = {startX, startY, event.getX(), event.getY()};
                viewToBitmap().mapPoints(points);
                Rect dragged = new Rect(Math.round(Math.min(points[0], points[2])), Math.round(Math.min(points[1], points[3])),
                        Math.round(Math.max(points[0], points[2])), Math.round(Math.max(points[1], points[3])));
                // A drag that leaves nothing of the image keeps the previous window.
                if (dragged.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) && !dragged.isEmpty()) {
                    cropRect.set(dragged);
                    invalidate();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF frame = new RectF(cropRect);
            Matrix bitmapToView = new Matrix();
            viewToBitmap().invert(bitmapToView);
            bitmapToView.mapRect(frame);
            canvas.drawRect(frame, framePaint);
        }
    }

    /** Maps view coordinates to bitmap pixels through the image matrix and the drawable's scale. */
    private Matrix viewToBitmap() {
        Matrix drawableToView = new Matrix(getImageMatrix());
        drawableToView.postTranslate(getPaddingLeft(), getPaddingTop());
        Matrix matrix = new Matrix();
        drawableToView.invert(matrix);
        matrix.postScale((float) bitmap.getWidth() / getDrawable().getIntrinsicWidth(),
                (float) bitmap.getHeight() / getDrawable().getIntrinsicHeight());
        return matrix;
    }
}
