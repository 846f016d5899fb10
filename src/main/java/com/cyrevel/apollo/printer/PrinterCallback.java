/*
 * Receives printer events: paper running out, and connection changes with a status code.
 */
package com.cyrevel.apollo.printer;

public interface PrinterCallback {
    void outOfPaper();

    void onStateChanged(boolean connect, int status);
}
