/*
 * Captures a signature by drawing touch input as black 2-pixel lines onto an offscreen bitmap,
 * which onDraw then copies to the screen. onSizeChanged creates or grows that bitmap and its
 * canvas, and drawLine only draws once the bitmap exists. onTouchEvent passes each sample to
 * drawLine joined to the previous point, kept in oldX and oldY, and clear paints the canvas white
 * again.
 */
package com.adyen.adyenpos.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

    /**
     * Shared by every drawing method, so each one sets its color before use: white for
     * backgrounds, black for strokes.
     */
    private final Paint mPaint;

    // area to invalidate after drawing a line segment
    private final Rect mRect = new Rect();

    /**
     * Null until the first onSizeChanged; while null, drawLine and onDraw do nothing.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private float mCurX;
    private float mCurY;

    public SignatureView(Context c) {
        super(c);
        setFocusable(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setARGB(255, 255, 255, 255);

        mCanvas = new Canvas();

        mCanvas.drawPaint(mPaint);
        invalidate();
    }

    public SignatureView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setFocusable(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setARGB(255, 255, 255, 255);

        mCanvas = new Canvas();

        mCanvas.drawPaint(mPaint);
        invalidate();
    }

    /**
     * Repaints the whole canvas white and redraws; the bitmap keeps its size.
     */
    public void clear() {
        if (mCanvas != null) {
            mPaint.setARGB(255, 255, 255, 255);
            mCanvas.drawPaint(mPaint);
            invalidate();
        }
    }

    /**
     * dimension is the touch major and only sizes the invalidated area; the stroke itself is
     * always 2 px wide.
     */
    private void drawLine(float x, float y, float oldX, float oldY, float touchValue, float dimension) {
        if (mBitmap != null  ) {
            final int baseOffset = 2;

            final float historicalX = x;
            final float historicalY = y;
            final float radius = dimension / 2;
            int rgb = (int)(255 * touchValue);
            mPaint.setARGB(255, 0, 0, 0);
            mPaint.setStrokeWidth(baseOffset);
            mCanvas.drawLine(x, y, oldX, oldY, mPaint);

            // A box around both end points is invalidated, half the touch major plus 2 px on
            // each side. For x=100 and touch major 20 that is 88 to 112.
            mRect.set((int)(historicalX - radius - baseOffset) , (int)(historicalY - radius - baseOffset), (int)(historicalX + radius + baseOffset), (int)(historicalY + radius + baseOffset));
            mRect.union((int)(oldX - radius - baseOffset), (int)(oldY - radius - baseOffset), (int)(oldX + radius + baseOffset), (int)(oldY + radius + baseOffset));
            invalidate(mRect);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawPaint(mPaint);
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bitmap only ever grows: a 300x200 bitmap resized to 400x150 becomes 400x200, and a
        // 200x100 request returns early and keeps the drawing.
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        if (curW >= w && curH >= h) {
            return;
        }

        if (curW < w) curW = w;
        if (curH < h) curH = h;

        Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.RGB_565);
        Canvas newCanvas = new Canvas();
        mPaint.setARGB(255, 255, 255, 255);
        newCanvas.setBitmap(newBitmap);
        newCanvas.drawPaint(mPaint);
        // Old strokes are copied to the top-left of the new white bitmap so that resizing does not
        // lose them.
        if (mBitmap != null) {
            Paint paint = new Paint();
            paint.setARGB(255, 0, 0, 255);
            newCanvas.drawBitmap(mBitmap, 0, 0, paint);
        }
        mBitmap = newBitmap;
        mCanvas = newCanvas;
    }
    /**
     * -1 in both marks that the current stroke has no previous point yet.
     */
    float oldX = -1;
    float oldY = -1;


    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int actionCode = event.getActionMasked();

        // Lifting or cancelling ends the stroke, so the next touch starts a new line instead of
        // joining the last point. Returning true for every event keeps the gesture's later events
        // coming to this view.
        if(actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL){

            oldX = oldY = -1;
        }
        if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL ) {

            return true;
        }

        final int historySize = event.getHistorySize();
        final int pointerCount = event.getPointerCount();
        // Batched historical samples come first, oldest to newest, so the line follows the finger
        // between frames; within each sample every pointer is taken in index order and joined to
        // the point before it.
        for (int h = 0 ; h < historySize; h++) {
            for (int p = 0; p < pointerCount; p++) {

                if(oldX == -1 && oldY == -1) {
                    oldX = mCurX;
                    oldY = mCurY;
                }

                mCurX = event.getHistoricalX(p, h);
                mCurY = event.getHistoricalY(p, h);
                drawLine(mCurX, mCurY, oldX, oldY,
                        event.getHistoricalPressure(p, h) , event.getHistoricalTouchMajor(p, h));
                oldX = mCurX;
                oldY = mCurY;
            }
        }

        for (int p = 0; p < pointerCount; p++) {
            mCurX = event.getX(p);
            mCurY = event.getY(p);

            // At the start of a stroke the previous point is set to the current one, so the first
            // segment is a zero-length dot.
            if(oldX == -1 && oldY == -1) {
                oldX = mCurX;
                oldY = mCurY;
            }

            drawLine(mCurX, mCurY, oldX, oldY, event.getPressure(p),event.getTouchMajor(p));
            oldX = mCurX;
            oldY = mCurY;
        }

        return true;
    }
}
