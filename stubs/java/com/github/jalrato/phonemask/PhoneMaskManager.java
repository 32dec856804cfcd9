// Stand-in for the phonemask library's PhoneMaskManager: formats an EditText's digits by a mask.
package com.github.jalrato.phonemask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Each '#' of the mask takes one typed digit; other mask characters are put between digits.
 * Digits past the mask are dropped and a trailing separator is not shown.
 */
public class PhoneMaskManager {
    private String mMask = "";

    public PhoneMaskManager withMask(String mask) {
        mMask = mask;
        return this;
    }

    public void bindTo(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Set while the watcher writes the formatted text back.
            private boolean mFormatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting)
                    return;
                String formatted = format(s.toString());
                if (!formatted.equals(s.toString())) {
                    mFormatting = true;
                    s.replace(0, s.length(), formatted);
                    mFormatting = false;
                }
            }
        });
    }

    String format(String text) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder sb = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mMask.length() && d < digits.length(); i++) {
            char c = mMask.charAt(i);
            sb.append(c == '#' ? digits.charAt(d++) : c);
        }
        return sb.toString();
    }
}
