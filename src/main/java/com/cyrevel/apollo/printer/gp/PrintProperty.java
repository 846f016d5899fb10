/*
 * Lookup tables that map template attribute values to GPUSBPrinter formatting strings for
 * PrintReader. String keys are upper-case names, plus Constants.DEFAULT as the fallback entry.
 * Each Boolean table holds both true and false, so a lookup with a boolean never returns null.
 */
package com.cyrevel.apollo.printer.gp;

import com.cyrevel.apollo.printer.template.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class PrintProperty {
    /**
     * Each map is an anonymous HashMap subclass filled by an instance initializer when the class
     * is loaded.
     */
    public static final Map<String, String> PRINT_ALIGN = new HashMap<String, String>() {
        {
            put("START", GPUSBPrinter.START);
            put("CENTER", GPUSBPrinter.CENTER);
            put("END", GPUSBPrinter.END);
            put(Constants.DEFAULT, GPUSBPrinter.START);
        }
    };
    public static final Map<String, String> PRINT_FONT = new HashMap<String, String>() {
        {
            put("FONT_A", GPUSBPrinter.FONT_A);
            put("FONT_B", GPUSBPrinter.FONT_B);
            put(Constants.DEFAULT, GPUSBPrinter.FONT_A);
        }
    };
    public static final Map<String, String> PRINT_SIZE = new HashMap<String, String>() {
        {
            put("NORMAL", GPUSBPrinter.NORMAL_SIZE);
            put("DOUBLE", GPUSBPrinter.DOUBLE_SIZE);
            put("THREE", GPUSBPrinter.THREE_SIZE);
            put(Constants.DEFAULT, GPUSBPrinter.NORMAL_SIZE);
        }
    };
    public static final Map<Boolean, String> PRINT_BOLD = new HashMap<Boolean, String>() {
        {
            put(true, GPUSBPrinter.BOLD);
            put(false,GPUSBPrinter.NOT_BOLD);
        }
    };
    public static final Map<Boolean, String> PRINT_UNDERLINE = new HashMap<Boolean, String>() {
        {
            put(true, GPUSBPrinter.UNDERLINE);
            put(false,GPUSBPrinter.NOT_UNDERLINE);
        }
    };
    public static final Map<Boolean, String> PRINT_NEWLINE = new HashMap<Boolean, String>() {
        {
            // Adds one line feed after an item whose newLine flag is set, and nothing otherwise.
            put(true, "\n");
            put(false,"");
        }
    };

}
