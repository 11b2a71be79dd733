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
     * Paint and shader are shared by all instances. The shader is rebuilt when the width being
     * drawn differs from the width it was last built for. For example, with w=200 the line is
     * transparent at 0 and 200 and 0x80BBBBBB at 100, because MIRROR reflects the half-width
     * gradient.
     */
    private static Paint sPaint = new Paint();
    private static LinearGradient sShader;

    private static int sWidth = -1;

    public GradientLine(Context context) {
        super(context);
    }

    public GradientLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getWidth();
        if (w != sWidth) {
            sShader = new LinearGradient(0, 0, w / 2, 0, Color.TRANSPARENT, 0x80BBBBBB, Shader.TileMode.MIRROR);
            sWidth = w;
        }
        sPaint.setShader(sShader);
        canvas.drawLine(0, 0, getWidth(), 0, sPaint);
    }
}
