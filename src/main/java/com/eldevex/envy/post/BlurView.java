/*
 * Lets the user blur parts of the editing bitmap by dragging a finger over it. onTouchEvent turns
 * each touch into a bitmap coordinate and asks for a redraw, and onDraw blurs a BLUR_SIDE square
 * around that point with RenderScript's intrinsic blur. The bitmap is drawn vertically centred in
 * the view. Each blurred square is composited into a fresh copy that replaces mBitmap, so the blur
 * builds up over frames while the shared bitmap read in init is left as it was.
 */
package com.eldevex.envy.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eldevex.envy.singleton.dataSingleton;

public class BlurView extends View {

    private RenderScript mBlurScript = null;
    private ScriptIntrinsicBlur mIntrinsicScript = null;
    public Bitmap mBitmap = null;
    private Bitmap mBlurredBitmap = null;
    private static final int BLUR_RADIUS = 22;
    private static final int BLUR_SIDE = 100;
    /**
     * -1 marks that no finger is down; onDraw only blurs while both values are above zero.
     */
    private float mX = -1, mY = -1;

    public BlurView(Context context) {
        super(context);
        init();
    }
    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    public void init(){
        // The blur script exists only from API 17 on; on older devices mIntrinsicScript stays null
        // and every call to it is guarded by the same version check.
        mBlurScript = RenderScript.create(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mIntrinsicScript = ScriptIntrinsicBlur.create(mBlurScript,
                    Element.U8_4(mBlurScript));
        }
        mBitmap = dataSingleton.getInstance().editingBitmap;
        // Fixed 100x100 output buffer with mBitmap's config, reused by every frame as the blur
        // target.
        mBlurredBitmap = Bitmap.createBitmap(BLUR_SIDE, BLUR_SIDE, mBitmap.getConfig());
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mX = event.getX();
        // Converts the touch to a bitmap row by taking off the centring offset onDraw uses; with
        // view height 1600 and bitmap height 800 the offset is 400, so a touch at y 650 becomes
        // row 250.
        mY = event.getY() - ((getHeight()/2) - (mBitmap.getHeight()/2));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                invalidate();
                // Consuming ACTION_DOWN is what makes the view receive the following MOVE events.
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resetting to -1 stops the blur on the next redraw while keeping what is already
                // composited into mBitmap.
                mX = -1;
                mY = -1;
                invalidate();
                return true;

            default:
                return false;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int tx = 0;
        int ty = (getHeight()/2) - (mBitmap.getHeight()/2);



        canvas.drawBitmap(mBitmap, tx, ty, null);
        // Touches above the bitmap give mY of zero or less and draw only the bitmap.
        if (mX > 0 && mY > 0) {
                // Points within half a square of the top edge are skipped for this frame instead
                // of clamped.
                if (mY - (0.50f * BLUR_SIDE) < 0) {
                    return;
                }
                if (mX < 0) {
                    mX = (float) (0 + (0.50 * BLUR_SIDE) + 1);
                }
                if (mY < 0) {
                    mY = (float) (0 + (0.50 * BLUR_SIDE) + 1);
                }
                // Pulls the centre back so the square ends at the bitmap's last row: with height
                // 800 and mY 780, mY becomes 750 and tempY 700, covering rows 700 to 799.
                if (mY + BLUR_SIDE > mBitmap.getHeight()) {
                    mY = (float) (mBitmap.getHeight() - (0.50 * BLUR_SIDE));
                }
                // Same clamp horizontally: with width 1080 and mX 1050, mX becomes 1030 and tempX
                // 980.
                if (mX + BLUR_SIDE > mBitmap.getWidth()) {
                    mX = (float) (mBitmap.getWidth() - (0.50 * BLUR_SIDE));
                }
                // mY is already a bitmap row (onTouchEvent took off the offset ty); only the
                // on-screen draw adds ty.
                int tempX = (int) mX - BLUR_SIDE / 2;
                int tempY = (int) mY - BLUR_SIDE / 2;
                if ( tempX < 0 ) {
                    tempX = BLUR_SIDE / 2;
                }

                // Copies the square under the finger as the blur input.
                Bitmap mBmpResized = Bitmap.createBitmap(mBitmap, tempX, tempY, BLUR_SIDE, BLUR_SIDE);
                Allocation tmpIn = Allocation.createFromBitmap(mBlurScript, mBmpResized,
                        Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
                Allocation tmpOut = Allocation.createFromBitmap(mBlurScript, mBlurredBitmap);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // set intensity of blur (0 < radius <= 25)
                    mIntrinsicScript.setRadius(BLUR_RADIUS);
                    mIntrinsicScript.setInput(tmpIn);
                    mIntrinsicScript.forEach(tmpOut);
                }
                // On devices below API 17 no blur runs, so this copies back the buffer's previous
                // contents unchanged.
                tmpOut.copyTo(mBlurredBitmap);

                canvas.drawBitmap(mBlurredBitmap, tempX, ty+tempY, null);
            // Each redraw with the finger down blurs the same area again from the already blurred
            // bitmap, and allocates a full-size bitmap.
            mBitmap = overlay(mBitmap,mBlurredBitmap,tempX,tempY);
        }
    }
    /**
     * Returns a new bitmap of bmp1's size and config with bmp1 drawn first and bmp2 on top at (x,
     * y); neither input is modified.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int x , int y) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, x, y, null);
        return bmOverlay;
    }
}
