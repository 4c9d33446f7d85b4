// Stand-in for the seek bar library type com.mohammedalaa.seekbar.RangeSeekBarView: a small working
// seek bar with a track, a filled part and a round thumb showing the current value (the library is
// not served by any Maven registry). No custom XML attributes: min 0, max 100, current 0.
package com.mohammedalaa.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a horizontal slider for one integer value: a grey track, a blue stroke from the track
 * start to the thumb, and a round thumb with the value written inside, all sized from the screen
 * density. The track ends sit one thumb radius inside the padding, so the thumb centre moves
 * between them as the value goes from min to max. A press or drag maps the touch x onto the track
 * and clamps it to [min, max]. When the rounded value changes, it is stored, redrawn and reported
 * with fromUser true, between start and stop tracking calls. Values set from code are clamped the
 * same way but are not reported.
 */
public class RangeSeekBarView extends View {
    private static final int TRACK_COLOR = Color.parseColor("#DDDDDD");
    private static final int FILL_COLOR = Color.parseColor("#155DDD");
    private static final int TEXT_COLOR = Color.WHITE;

    private int minValue = 0;
    private int maxValue = 100;
    private int currentValue = 0;
    private OnRangeSeekBarChangeListener listener;

    private Paint trackPaint;
    private Paint fillPaint;
    private Paint thumbPaint;
    private Paint textPaint;
    private float density;

    public RangeSeekBarView(Context context) {
        super(context);
        init(context);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            density = 1f;
        }

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(TRACK_COLOR);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(4 * density);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(FILL_COLOR);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeWidth(4 * density);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(FILL_COLOR);
        thumbPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the upper bound. A bound below the minimum is raised to the minimum. The current value
     * is clamped into the new range; the listener is not called.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(maxValue, minValue);
        currentValue = clamp(currentValue);
        invalidate();
    }

    /**
     * Sets the value from code, clamped to [min, max], and redraws. The listener is not called.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = clamp(currentValue);
        invalidate();
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setOnRangeSeekBarViewChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int value) {
        if (value < minValue) {
            return minValue;
        }
        if (value > maxValue) {
            return maxValue;
        }
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = Math.round(200 * density) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = Math.round(40 * density) + getPaddingTop() + getPaddingBottom();

        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.max(desiredWidth, getSuggestedMinimumWidth());
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** Thumb radius: 14dp, smaller when the view is not tall enough. */
    private float thumbRadius() {
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = 14 * density;
        if (contentHeight > 0 && contentHeight / 2f < radius) {
            radius = contentHeight / 2f;
        }
        return Math.max(radius, 1f);
    }

    /** Left end of the track: the thumb centre at the minimum. */
    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    /** Right end of the track: the thumb centre at the maximum. */
    private float trackEnd() {
        return Math.max(trackStart(), getWidth() - getPaddingRight() - thumbRadius());
    }

    private float fraction() {
        if (maxValue <= minValue) {
            return 0f;
        }
        return (float) (((double) currentValue - minValue) / ((double) maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float start = trackStart();
        float end = trackEnd();
        float radius = thumbRadius();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = start + (end - start) * fraction();

        canvas.drawLine(start, centerY, end, centerY, trackPaint);
        if (thumbX > start) {
            canvas.drawLine(start, centerY, thumbX, centerY, fillPaint);
        }
        canvas.drawCircle(thumbX, centerY, radius, thumbPaint);

        // The value is written inside the thumb; long numbers get a smaller font so they fit.
        String text = String.valueOf(currentValue);
        float textSize = Math.min(12 * density, radius);
        textPaint.setTextSize(textSize);
        float maxTextWidth = radius * 1.7f;
        float textWidth = textPaint.measureText(text);
        if (textWidth > maxTextWidth && textWidth > 0) {
            textPaint.setTextSize(textSize * maxTextWidth / textWidth);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = centerY - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, thumbX, baseline, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, currentValue);
                }
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                endTouch();
                if (listener != null) {
                    listener.onStopTrackingTouch(this, currentValue);
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                if (listener != null) {
                    listener.onStopTrackingTouch(this, currentValue);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void endTouch() {
        setPressed(false);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /** Maps x over the track to a value; on a change, stores it, redraws and tells the listener. */
    private void trackTouch(float x) {
        float start = trackStart();
        float end = trackEnd();
        float fraction;
        if (end <= start) {
            fraction = 0f;
        } else {
            fraction = (x - start) / (end - start);
        }
        if (fraction < 0f) {
            fraction = 0f;
        } else if (fraction > 1f) {
            fraction = 1f;
        }
        int value = clamp((int) Math.round(minValue + fraction * ((double) maxValue - minValue)));
        if (value != currentValue) {
            currentValue = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, value, true);
            }
        }
    }
}
