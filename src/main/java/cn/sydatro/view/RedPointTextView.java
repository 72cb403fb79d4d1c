/*
 * Draws the text as a normal TextView, then adds the dot on top when show is set. setShow redraws
 * only when the value changes.
 */
package cn.sydatro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text with a small red dot at its top right corner when there is something unread.
 */
public class RedPointTextView extends TextView {

    private boolean show;
    private Paint paint;

    public RedPointTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShow(boolean show) {
        if (this.show != show) {
            this.show = show;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (show) {
            if (paint == null) {
                // The paint is made on first use only.
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
            }
            float radius = 4 * getResources().getDisplayMetrics().density;
            // The radius is 4 dp and the centre sits one radius in from the right and top edges.
            // At density 2 that is an 8 px circle centred at (width - 8, 8), touching both edges.
            canvas.drawCircle(getWidth() - radius, radius, radius, paint);
        }
    }
}
