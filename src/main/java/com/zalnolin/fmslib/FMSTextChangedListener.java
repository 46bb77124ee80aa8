package com.zalnolin.fmslib;

import android.text.TextWatcher;

/**
 * A TextWatcher for listeners that only care about the text after it changed: the before and
 * on-changed callbacks do nothing.
 */
public interface FMSTextChangedListener extends TextWatcher {
    /**
     * With two callbacks defaulted only afterTextChanged is left, so a lambda can implement this
     * interface.
     */
    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
