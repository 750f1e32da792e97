package lordavia.rndgroup.com.lordavia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A block whose children get touches only while the block is clickable; DailyLimitActivity makes
 * it clickable while its limit switch is on.
 */
public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taken from the children while not clickable; a non-clickable layout then drops it.
        return !isClickable();
    }
}
