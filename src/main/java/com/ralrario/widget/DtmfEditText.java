package com.ralrario.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The DTMF input field. It tells its listener when the soft keyboard is closed with Back, which
 * the input method consumes before any key listener sees it.
 */
public class DtmfEditText extends EditText {

    public interface OnCloseListener {
        void onCloseAction();
    }

    private OnCloseListener onCloseListener;

    public DtmfEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardClose(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onCloseListener != null) {
            onCloseListener.onCloseAction();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
