/*
 * Paints a scrim drawable over the system-window inset areas of a LinearLayout, drawn as four
 * bands on top of its children. The drawable comes from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable, so one XML attribute serves both layouts. fitSystemWindows
 * stores the insets and turns drawing on.
 */
package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    /**
     * insets is null until fitSystemWindows first runs, and draw skips the scrim until then;
     * tempRect is refilled for each band.
     */
    private Rect insets, tempRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // A missing insetForeground attribute leaves scrimDrawable null, which keeps drawing off
        // after insets arrive.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll offset is added back so the scrim stays at the view's visible edges
            // instead of moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Side bands span only between the top and bottom bands, so corners are painted once;
            // with height 1920, top 75, bottom 126 and left 48, the left band is (0,75,48,1794).
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Undoes the translation before the rest of the hierarchy draws.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Drawing is enabled only when a scrim drawable exists.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.requestApplyInsets(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Linked only while attached, so the drawable can request redraws then and drops its
        // reference to the view on detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
