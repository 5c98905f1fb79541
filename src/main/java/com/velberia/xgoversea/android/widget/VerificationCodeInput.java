package com.velberia.xgoversea.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A code field of CODE_LENGTH characters that reports the code once it is complete. editType 1
 * takes digits only, any other value any text; it applies to inputs created after it is set.
 */
public class VerificationCodeInput extends EditText {

    public static final int CODE_LENGTH = 10;
    public static int editType = 0;

    private Listener listener;

    public interface Listener {
        void onComplete(String content);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setInputType(editType == 1 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == CODE_LENGTH && listener != null) {
                    listener.onComplete(s.toString());
                }
            }
        });
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }

    public void cleanText() {
        setText("");
    }
}
