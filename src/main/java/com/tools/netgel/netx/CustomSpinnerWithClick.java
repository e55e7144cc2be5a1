/*
 * A Spinner that knows whether its list is open: performClick opens it, and the spinner's window
 * getting the focus back means the list was closed.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinnerWithClick extends Spinner {

    private boolean opened = false;

    public CustomSpinnerWithClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        opened = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (opened && hasWindowFocus) {
            opened = false;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    boolean hasBeenOpened() {
        return opened;
    }
}
