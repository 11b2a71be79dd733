/*
 * Lays out the first twelve children row by row in a three-column, four-row grid anchored to the
 * bottom of the view. Every cell takes its size from the first child's unconstrained measurement
 * plus fixed extra space. onMeasure stores the cell size, the step between cells and the grid
 * height, and onLayout reuses those values.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

//The class arranges the buttons in a four row three column grid
public class ButtonGridLayout extends ViewGroup
{
    private final int COLUMNS = 3;
    private final int ROWS = 4;
    /**
     * Extra pixels added to the first child's measured width and height to give each cell.
     */
    private final int WIDTH_SCALE = 30;
    private final int HEIGH_SCALE = 10;
    
    private int mButtonWidth;
    private int mButtonHeight;
    
    private int mWidthInc;
    private int mHeightInc;
    
    private int mHeight;

    public ButtonGridLayout(Context context)
    {
        super(context);
    }

    public ButtonGridLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonGridLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Bottom-aligns the grid: with a 500 px view, a 400 px grid and 10 px top padding, the
        // first row starts at y = 110.
        int y = (b - t) - mHeight + getPaddingTop();
        for (int i = 0, k = 0; k < ROWS; k++)
        {
            int x = getPaddingLeft();
            for (int j = 0; j < COLUMNS; j++, i++)
            {
                // i runs row-major, so children 0 to 2 fill the top row and 9 to 11 the bottom
                // row.
                View child = getChildAt(i);
                child.layout(x, y, x + mButtonWidth, y + mButtonHeight);
                x += mWidthInc;
            }
            y += mHeightInc;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int childCount = getChildCount();
        
        View child = getChildAt(0);
        child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        for (int i = 1; i < childCount; i++)
        {
            View view = getChildAt(i);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        
        // Only the first child sets the cell size. For example, a 90 x 40 child gives 120 x 50
        // cells.
        mButtonWidth = child.getMeasuredWidth() + WIDTH_SCALE;
        mButtonHeight = child.getMeasuredHeight() + HEIGH_SCALE;
        
        // The padding is added per cell, not once for the whole grid. With 5 px left and right
        // padding, a 120 px cell steps 130 px, making the grid 390 px wide.
        mWidthInc = mButtonWidth + getPaddingLeft() + getPaddingRight();
        mHeightInc = mButtonHeight + getPaddingTop() + getPaddingBottom();
        
        mHeight = mHeightInc * ROWS;
        
        int width = mWidthInc * COLUMNS;
        // resolveSize lets the parent's measure spec cap or override the grid's natural size.
        width = resolveSize(width, widthMeasureSpec);
        int height = resolveSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
