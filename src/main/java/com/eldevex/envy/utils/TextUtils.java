/*
 * Checks that text is non-empty and matches Android's email address pattern.
 */
package com.eldevex.envy.utils;

import android.util.Patterns;

public class TextUtils {

    public static boolean isValidEmail(CharSequence target) {
        return !(android.text.TextUtils.isEmpty(target)) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
