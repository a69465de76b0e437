/*
 * An eraser surface over a page: it paints into its own off-screen ARGB_4444 bitmap, and onDraw
 * only copies that bitmap to the screen. initDraw must run first, because it creates the bitmap,
 * canvas and paints that the setters and touch handlers use. In eraser mode each finger gesture is
 * drawn as a stroke that makes pixels transparent. Each gesture is also sent out as DotData dots
 * of type 0 (down), 1 (move) and 2 (up), tagged with pageId. drawEraser feeds such dots back
 * through the same touch steps to replay an erase.
 */
package com.almemex.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.almemex.module.DotData;
import com.almemex.module.LocalDot;

public class DrawView extends View {
    public Bitmap bitmap;
    public Canvas canvas;
    public Paint paint;
    private int penColor = Color.BLACK;
    private int penWidth = 3;
    private Paint eraserPaint;
    /**
     * Moves under 4 px on both axes add no segment; from (10,10), a move to (12,13) is skipped,
     * but a move to (14,11) is taken because dx is 4.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private float mX;
    private float mY;
    private int mov_x;
    private int mov_y;
    private Path mPath;
    private EraserDotListener eraserDotListener;
    private boolean isEraserMode = false;
    /**
     * Size code 1 to 3 from setEraserSize; it is sent only with a start dot (type 0).
     */
    private int eraserSize = 0;
    private int mEraserRadius = 0;
    private int pageId = 0;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint bmpPaint = new Paint();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bmpPaint);
        }
    }

    public void clear() {
        //清除之前写的笔迹
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        postInvalidate();
    }

    public void initDraw(int width, int height) {
        paint = null;
        canvas = null;
        initEraser();
        paint = new Paint(Paint.DITHER_FLAG);
        // A zero width or height falls back to a 5 by 5 bitmap. An existing bitmap is kept in both
        // branches, so calling this again keeps its content and its first size.
        if (width != 0 && height != 0) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            }
        } else {
            //内存优化，当bitmap未初始化时，才重新赋值
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
            }
        }
        canvas = new Canvas();
        canvas.setBitmap(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        postInvalidate();
    }

    public void initEraser() {
        eraserPaint = new Paint();
        mPath = new Path();
        eraserPaint.setAlpha(0);
        // DST_IN keeps the destination scaled by the source alpha, and this paint's alpha is 0, so
        // pixels under the stroke become transparent while the rest stay as they are.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        // This is the default width; initDraw calls this method, so re-initialising resets any
        // size chosen through setEraserSize.
        eraserPaint.setStrokeWidth(30);
    }

    public void setVcolor(int color) {
        penColor = color;
        // paint is created in initDraw, so this method and setVwidth need initDraw to have run
        // first.
        paint.setColor(penColor);
    }

    public void setVwidth(int width) {
        penWidth = width;
        paint.setStrokeWidth(penWidth);
    }

    public void setEraserMode(boolean isEraserMode) {
        this.isEraserMode = isEraserMode;
    }

    public void setEraserSize(int eraserSize) {
        this.eraserSize = eraserSize;
        //橡皮擦大小  1 最小 2 中等 3 最大
        switch (eraserSize) {
            // Codes other than 1, 2 and 3 leave the current stroke width unchanged.
            case 1:
                eraserPaint.setStrokeWidth(20);
                break;
            case 2:
                eraserPaint.setStrokeWidth(40);
                break;
            case 3:
                eraserPaint.setStrokeWidth(60);
                break;
        }
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void DrawDestroy() {
        // After this, canvas and both paints are null, so initDraw must run again before clear,
        // the setters or any erasing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        paint = null;
        canvas = null;
        eraserPaint = null;
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        // The start dot carries the eraser size; move and up dots do not set it.
        if (isEraserMode) {
            DotData dotData = new DotData();
            dotData.setIsEraser(1);
            dotData.setPageID(pageId);
            dotData.setX(x);
            dotData.setY(y);
            dotData.setDotType(0);
            dotData.setEraserType(eraserSize);
            if (eraserDotListener != null) {
                eraserDotListener.eraserDots(dotData);

            }
            canvas.drawPath(mPath, eraserPaint);
        }
    }

    private void touch_move(float x, float y) {

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves through the previous point to the midpoint; from (0,0) to (10,4) the segment
            // ends at (5,2), which smooths the stroke.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            if (isEraserMode) {
                DotData dotData = new DotData();
                dotData.setIsEraser(1);
                dotData.setPageID(pageId);
                dotData.setX(x);
                dotData.setY(y);
                dotData.setDotType(1);
                if (eraserDotListener != null) {
                    eraserDotListener.eraserDots(dotData);
                }
                // The whole path so far is redrawn on each accepted move; with alpha 0 and DST_IN,
                // repeating the stroke over pixels already cleared leaves them cleared.
                canvas.drawPath(mPath, eraserPaint);
            }
        }
    }

    private void touch_up() {
        // Ends the path at the last accepted point, so the up dot reports that point rather than
        // where the finger lifted.
        mPath.lineTo(mX, mY);

        if (isEraserMode) {
            DotData dotData = new DotData();
            dotData.setIsEraser(1);
            dotData.setPageID(pageId);
            dotData.setX(mX);
            dotData.setY(mY);
            dotData.setDotType(2);
            if (eraserDotListener != null) {

                eraserDotListener.eraserDots(dotData);
            }
            canvas.drawPath(mPath, eraserPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (isEraserMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
        }
        // Always returns true, so the view takes every gesture even when not in eraser mode, and
        // those touches do not reach views beneath it.
        return true;
    }

    public void setEraserDotListener(EraserDotListener eraserDotListener) {
        this.eraserDotListener = eraserDotListener;
    }

    public void setEraserwidth(int eraserWidth) {
        eraserSize = eraserWidth;
        //橡皮擦大小  1 最小 2 中等 3 最大
        switch (eraserWidth) {
            case 1:
                eraserPaint.setStrokeWidth(20);
                break;
            case 2:
                eraserPaint.setStrokeWidth(40);
                break;
            case 3:
                eraserPaint.setStrokeWidth(60);
                break;
        }
    }

    public interface EraserDotListener {
        public void eraserDots(DotData dotData);
    }

    public void drawEraser(DotData eraserDot) {
        // Sets eraser mode and leaves it on afterwards, unlike the LocalDot overload. Because the
        // touch steps run in eraser mode, the replayed dots are also sent to eraserDotListener.
        isEraserMode = true;
        if (eraserDot.getDotType() == 0) {
            setEraserwidth(eraserDot.getEraserType());
            touch_start(eraserDot.getX(), eraserDot.getY());
            postInvalidate();
        } else if (eraserDot.getDotType() == 1) {
            touch_move(eraserDot.getX(), eraserDot.getY());
            postInvalidate();
        } else if (eraserDot.getDotType() == 2) {
            touch_up();
            postInvalidate();
        }
    }

    /**
     * Replays a stored eraser dot; the page's own eraser mode (whether a finger erases) is kept.
     */
    public void drawEraser(LocalDot eraserDot) {
        // This replay likewise passes each dot to eraserDotListener through the touch steps.
        boolean mode = isEraserMode;
        isEraserMode = true;
        if (eraserDot.getDotType() == 0) {
            setEraserwidth(eraserDot.getEraserType());
            touch_start(eraserDot.getX(), eraserDot.getY());
            postInvalidate();
        } else if (eraserDot.getDotType() == 1) {
            touch_move(eraserDot.getX(), eraserDot.getY());
            postInvalidate();
        } else if (eraserDot.getDotType() == 2) {
            touch_up();
            postInvalidate();
        }
        isEraserMode = mode;
    }
}
