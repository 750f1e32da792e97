// Stand-in for the com.appyvet rangebar library, which is not served; written from its callers.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of ticks 0..48 with two pins on ticks. A drag moves the pin nearer to the touch and
 * reports both pin indices and their values to the listener.
 */
public class RangeBar extends View {

    private static final int TICK_COUNT = 49;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pinRadius;

    private int leftIndex = 0;
    private int rightIndex = TICK_COUNT - 1;
    private boolean movingLeft;

    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    /**
     * Only passes attrs to View; the library's RangeBar reads its tick range and colours from
     * custom XML attributes, while this one always has 49 ticks and fixed colours.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        pinRadius = 10 * density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(3 * density);
        pinPaint.setColor(0xFFFFC107);
    }

    /**
     * Takes any indices without a check; the library's RangeBar throws IllegalArgumentException
     * for pin indices outside its ticks.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        invalidate();
        notifyListener();
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
        }
    }

    private String valueOf(int index) {
        String value = String.valueOf(index);
        return formatter == null ? value : formatter.format(value);
    }

    private float barStart() {
        return getPaddingLeft() + pinRadius;
    }

    private float barLength() {
        return getWidth() - getPaddingRight() - pinRadius - barStart();
    }

    private float xOf(int index) {
        return barStart() + barLength() * index / (TICK_COUNT - 1);
    }

    private int indexAt(float x) {
        int index = Math.round((x - barStart()) / barLength() * (TICK_COUNT - 1));
        return Math.max(0, Math.min(TICK_COUNT - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (pinRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(barStart(), y, barStart() + barLength(), y, linePaint);
        canvas.drawCircle(xOf(leftIndex), y, pinRadius, pinPaint);
        canvas.drawCircle(xOf(rightIndex), y, pinRadius, pinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On a tie (both pins on one tick) the pin on the side of the touch moves.
                float toLeft = Math.abs(event.getX() - xOf(leftIndex));
                float toRight = Math.abs(event.getX() - xOf(rightIndex));
                movingLeft = toLeft < toRight || (toLeft == toRight && event.getX() < xOf(leftIndex));
                // fall through: the pin jumps to the touched tick
            case MotionEvent.ACTION_MOVE:
                if (movingLeft && index != leftIndex && index <= rightIndex) {
                    leftIndex = index;
                    invalidate();
                    notifyListener();
                } else if (!movingLeft && index != rightIndex && index >= leftIndex) {
                    rightIndex = index;
                    invalidate();
                    notifyListener();
                }
                return true;
            default:
                return true;
        }
    }
}
