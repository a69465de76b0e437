package com.almemex.tools;

import android.text.InputFilter;

/**
 * Input filter for a name field: keeps the text at most the given number of characters long.
 */
public class CustomCoinNameFilter extends InputFilter.LengthFilter {

    public CustomCoinNameFilter(int max) {
        super(max);
    }
}
