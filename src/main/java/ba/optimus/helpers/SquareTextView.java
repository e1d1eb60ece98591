package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Used to force height and width of textview layout to squere dimentions
 */
public class SquareTextView extends TextView {
    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height always takes the measured width, whatever the height spec. For example, 120 px
        // wide gives 120 x 120.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
