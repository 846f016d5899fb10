/*
 * Defines what callers can do with a printer: open and close it, listen for events, print styled
 * text, content or QR codes, set alignment, cut paper and toggle sync, each command reporting
 * success as a boolean.
 */
package com.cyrevel.apollo.printer;

public interface Printer {
    boolean open();

    boolean isConnected();

    boolean close();

    boolean registerCallback(PrinterCallback callback);

    boolean unregisterCallback(PrinterCallback callback);

    boolean printString(String text, int font, int size, boolean bold, boolean underline, boolean italic);

    boolean printContent(String text);

    boolean printQRCode(String code);

    boolean alignStart();

    boolean alignCenter();

    boolean alignEnd();

    boolean cutPaper();

    void setSyncEnable(boolean enable);
}
