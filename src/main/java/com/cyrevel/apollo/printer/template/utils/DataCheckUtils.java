/*
 * Validates template attribute strings by uppercasing them and testing whether PrintProperty's
 * align, font or size table has that key. Each check logs and returns false for null or empty
 * input.
 */
package com.cyrevel.apollo.printer.template.utils;

import android.text.TextUtils;

import com.cyrevel.apollo.printer.gp.PrintProperty;
import com.cyrevel.apollo.utils.LogUtils;

public class DataCheckUtils {

    private static final String TAG = "DataCheckUtils";

    // check align, convert lowercase to uppercase
    public static boolean checkAlign(String align) {
        // The empty check runs first, so toUpperCase is never called on null.
        if (TextUtils.isEmpty(align)) {
            LogUtils.e(TAG, "checkAlign, align is Empty");
            return false;
        }
        // For example, "center" is looked up as "CENTER", so only uppercase keys in PRINT_ALIGN
        // can match.
        if (PrintProperty.PRINT_ALIGN.containsKey(align.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    // check font, convert lowercase to uppercase
    public static boolean checkFont(String font) {
        if (TextUtils.isEmpty(font)) {
            LogUtils.e(TAG, "checkFont, font is Empty");
            return false;
        }
        // Same rule as checkAlign, tested against PRINT_FONT.
        if (PrintProperty.PRINT_FONT.containsKey(font.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    // check size, convert lowercase to uppercase
    public static boolean checkSize(String size) {
        if (TextUtils.isEmpty(size)) {
            LogUtils.e(TAG, "checkSize, size is Empty");
            return false;
        }
        // The size stays a string, so "2" is looked up as the key "2" and is not parsed as a
        // number.
        if (PrintProperty.PRINT_SIZE.containsKey(size.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }
}
