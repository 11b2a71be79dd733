package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GradientLine extends View {
    /**
     * Paint and shader are shared by all instances. The shader is rebuilt when this view's width
     * changes. For example, with w=200 the line is transparent at 0 and 200 and 0x80BBBBBB at 100,
     * because MIRROR reflects the half-width gradient.
     */
    private static Paint sPaint = new Paint();
    private static LinearGradient sShader;

    private int mWidth = -1;

    public GradientLine(Context context) {
        super(context);
    }

    public GradientLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getWidth();
        if (w != mWidth) {
            sShader = new LinearGradient(0, 0, w / 2, 0, Color.TRANSPARENT, 0x80BBBBBB, Shader.TileMode.MIRROR);
            mWidth = w;
        }
        sPaint.setShader(sShader);
        canvas.drawLine(0, 0, getWidth(), 0, sPaint);
    }
}
