package com.eldevex.envy.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eldevex.envy.singleton.dataSingleton;

/**
 * Lets the user drag out solid black rectangles. Each one is drawn on screen and also painted into
 * mBitmap, a mutable copy of the editing bitmap.
 */
public class BlackView extends View {

    private RenderScript mBlurScript = null;
    private ScriptIntrinsicBlur mIntrinsicScript = null;
    public Bitmap mBitmap = null;
    public Bitmap mBitmapEdited = null;
    private Bitmap mBlurredBitmap = null;
    private static final int BLUR_RADIUS = 22;
    private static final int BLUR_SIDE = 100;
    private float mX = -1, mY = -1;
    PointF beginCoordinate;
    PointF endCoordinate;

    boolean drawRectangle = false;
    Paint         paint = new Paint();


    public BlackView(Context context) {
        super(context);
        init();
    }
    public BlackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public BlackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        beginCoordinate = new PointF();
        endCoordinate = new PointF();
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The later FILL and BLACK calls replace the earlier STROKE setting, so rectangles come
        // out filled.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        mBlurScript = RenderScript.create(getContext());
        // EditBitmapActivity swaps in a mutable copy (new Canvas(mBitmap) needs one) when the bar
        // tool opens, so the shared bitmaps stay as they are.
        mBitmap = dataSingleton.getInstance().editingBitmap;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mX = event.getX();
        mY = event.getY();
        switch (event.getAction()) {
            // Begin and end start at the same point, so a zero-size rectangle is drawn until the
            // finger moves.
            case MotionEvent.ACTION_DOWN:
                drawRectangle = true;
                beginCoordinate.x= event.getX();
                beginCoordinate.y = event.getY();
                endCoordinate.x= event.getX();
                endCoordinate.y = event.getY();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                endCoordinate.x= event.getX();
                endCoordinate.y = event.getY();
                drawRectangle = true;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Only the finished rectangle is painted into the bitmap, with the offset that
                // onDraw centres it by.
                int ty = (getHeight()/2) - (mBitmap.getHeight()/2);
                new Canvas(mBitmap).drawRect(beginCoordinate.x, beginCoordinate.y - ty, endCoordinate.x, endCoordinate.y - ty, paint);
                drawRectangle = false;
                invalidate();
                break;

            default:
                break;
        }
        postInvalidate();
        // Returning true for every action keeps the move and up events coming to this view.
        return true;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int tx = 0;
        // Centres the bitmap vertically. For example, a view 1000 high and a bitmap 600 high give
        // ty = 200, so touch y 350 maps to bitmap row 150.
        int ty = (getHeight()/2) - (mBitmap.getHeight()/2);


        canvas.drawBitmap(mBitmap, tx, ty, null);
        // While the finger is down the rectangle is only shown; lifting it paints it into mBitmap.
        if ( drawRectangle ) {
            canvas.drawRect(beginCoordinate.x,beginCoordinate.y,  endCoordinate.x, endCoordinate.y, paint);
        }
    }
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int x , int y) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, x, y, null);
        return bmOverlay;
    }

}
