package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of buttons in a dialog layout that several screens share, each screen with its own buttons
 * (dialog_confirm, dialog_photo_source, ...): the row takes room only when the screen that opened the
 * layout set a click listener on one of its buttons, so a dialog shows the answers of its own screen.
 */
public class UsedButtonsRow extends LinearLayout {

    public UsedButtonsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i).hasOnClickListeners()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        setMeasuredDimension(0, 0);
    }
}
