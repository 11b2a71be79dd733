package com.motorola.ptt.ptx.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Drawable which will adjust the drawing based on the size of the given view.
 *
 */
public class AdaptableDrawable extends BitmapDrawable {
    private View mContainer;
    private Rect mDstRect = new Rect();
    /**
     * Bitmap width and height, read once in the constructor. They stay 0 if the bitmap was null.
     */
    private int bw, bh; // bitmap width and height
    /**
     * -1 never equals a real view size, so the first draw always computes mDstRect.
     */
    private int mContainerW = -1, mContainerH = -1;
    private boolean mDrawBackground;
    private int mBackgroundColor = Color.BLACK;
    private Paint mPaint = null;

    /**
     * Creates a Drawable referring to the given Bitmap drawable. If the bitmap is 
     * larger than the given container, it will shrink down to fit the container 
     * while keeping the aspect ratio. If the bitmap is smaller than the container, 
     * it will be placed on the center and surrounded by a color (which may be 
     * changed by calling setBackgroundColor() -- black by default).
     *
     * @param b The bitmap representing this drawable
     * @param container The view holding the bitmap.
     *  Always use the setContainer method when changing the view you're working on.
     */
    public AdaptableDrawable(BitmapDrawable b, View container) {
        super(b.getBitmap());
        mContainer = container;
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            bw = bitmap.getWidth();
            bh = bitmap.getHeight();
        }
    }

    public void setBackgroundColor(int c) {
        mBackgroundColor = c;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // FIXME: the best when we are drawing a bitmap smaller than the
        // container, would be to check the aspect ratio before trying to 
        // draw to avoid depending on the container to be set.
        // This would be possible by overriding getIntrinsicWidth/Height methods.
        Bitmap bitmap = getBitmap();
        if (bitmap != null && mContainer != null) {
            int cw = mContainer.getWidth();
            int ch = mContainer.getHeight();
            // The destination rect is cached and is recomputed only when the container's size
            // changes between draws.
            if (mContainerW != cw || mContainerH != ch) {
                mContainerW = cw;
                mContainerH = ch;
                // Only when both sides are strictly smaller is the bitmap drawn at its own size,
                // centred. Example: 100x50 in 300x200 gives x0=100, y0=75 and rect
                // (100,75,200,125).
                if (bw < cw && bh < ch) {
                    // The container is larger and we don't want to
                    // shrink down further the bitmap.
                    mDrawBackground = true;
                    int x0 = (cw - bw)/2;
                    int y0 = (ch - bh)/2;
                    mDstRect.set(x0, y0, x0+bw, y0+bh); 
                } else {
                    mDrawBackground = false;
                    float bitmapRatio = (float)bw/(float)bh;
                    float screenRatio = (float)cw/(float)ch;
                    int w, h;
                    // The side that overflows more is matched and the other shrinks in proportion,
                    // so the whole bitmap fits the container, centred.
                    // Example: 400x200 in 300x300 gives ratio 2 >= 1, w=300, h=150, y=75.
                    if (bitmapRatio < screenRatio) {
                        h = ch;
                        w = (int)(h * bitmapRatio);
                    } else {
                        w = cw;
                        h = (int)(w / bitmapRatio);
                    }
                    int x = (cw - w)/2;
                    int y = (ch - h)/2;
                    mDstRect.set(x, y, x+w, y+h);
                }
            }
            if (mDrawBackground) {
                // The colour is applied only when the Paint is first created. setBackgroundColor
                // takes effect only if it is called before the first background draw.
                if (mPaint == null) {
                    mPaint = new Paint();
                    mPaint.setColor(mBackgroundColor);
                }
                canvas.drawRect(0, 0, cw, ch, mPaint);
            }
            canvas.drawBitmap(bitmap, null, mDstRect, null);
        }
    }
    
    /**
     * The cached size is not cleared, so layout is recomputed only if the new container's size
     * differs from the last one drawn.
     */
    public void setContainer(View container) {
        mContainer = container;
    }
}
