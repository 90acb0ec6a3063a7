/*
 * Edit text that hands every key event reaching it before the input method to at most one
 * registered listener, without consuming the event.
 */
package com.syvovo.madcalculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ListenerEditText extends AppCompatEditText {

    public interface KeyImeListener
    {
        void onKeyIme(int keyCode, KeyEvent event);
    }

    private KeyImeListener imeListener;

    @Override public boolean onKeyPreIme (int keyCode, KeyEvent event)
    {
        if (imeListener!=null)
            imeListener.onKeyIme(keyCode, event);

        // Returning false lets the event continue to the input method as usual.
        return false;
    }

    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeListener listener) {
        imeListener = listener;
    }
}
