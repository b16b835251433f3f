/*
 * Draws a red bar over the left part of the view, sized by a percent, and moves a caller-supplied
 * image to the bar's end inside a RelativeLayout parent. setProcess stores the percent, the image
 * and a text-only flag, then requests a redraw. Each onDraw repaints the bar, then repositions the
 * image and shows or hides it.
 */
package org.melvetor.danmaku.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ProcessView extends View {

    int processWidth;
    Paint mPaint = new Paint();
    int percent;
    ImageView anchorView;
    boolean justText;

    public ProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(Color.RED);
        // Multiplying before dividing keeps integer rounding small: a width of 333 at 50 percent
        // gives 16650 / 100 = 166 pixels.
        processWidth = getWidth() * percent / 100;
        canvas.drawRect(0, 0, processWidth, getHeight(), mPaint);

        int marginLeft = getWidth() * percent / 100;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Places the image 7 pixels left of the bar's end; at width 200 and 30 percent the fill
        // ends at 60 and the margin is 53.
        lp.leftMargin = marginLeft - 7;

        // The image is hidden when nothing is filled or when only text is wanted, and shown
        // otherwise.
        if (percent == 0) {
            anchorView.setVisibility(View.INVISIBLE);
        } else if (justText) {
            anchorView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setVisibility(View.VISIBLE);
        }
        anchorView.setLayoutParams(lp);
    }

    public void setProcess(int percent, ImageView anchorView, boolean justText) {
        this.percent = percent;
        this.anchorView = anchorView;
        postInvalidate();
        this.justText = justText;
    }
}
