/*
 * A text view used as an on/off switch whose label, text colour and background follow its state.
 * performClick flips the state, redraws, passes the new state to the listener, then runs the
 * normal click handling.
 */
package com.tallator.config;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** An on/off switch: a tap flips it and tells the listener; setSwitchState does not. */
public class SwitchButton extends TextView {

    public interface OnChangeListener {
        void onChange(SwitchButton switchButton, boolean state);
    }

    private boolean state;
    private OnChangeListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        show();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets and redraws without calling the listener, so a saved value can be shown without
     * triggering a change.
     */
    public void setSwitchState(boolean state) {
        this.state = state;
        show();
    }

    @Override
    public boolean performClick() {
        setSwitchState(!state);
        if (listener != null) {
            listener.onChange(this, state);
        }
        return super.performClick();
    }

    private void show() {
        setText(state ? "ON" : "OFF");
        setTextColor(state ? Color.WHITE : Color.BLACK);
        setBackgroundColor(state ? 0xff04aeda : 0xffbbbbbb);
    }
}
