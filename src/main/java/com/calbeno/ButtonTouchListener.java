package com.calbeno;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for the player buttons: dims the button while it is held down. Returns false so
 * that the button's own click listener still gets the click.
 */
public class ButtonTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}
