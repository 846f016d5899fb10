/*
 * Stand-in for GpComASBStatus of the Gainscha printer SDK (com.gainscha.GpCom), which no registry
 * serves. It holds one Automatic Status Back block, the four bytes that an ESC/POS printer sends
 * after GS a, read as the ESC/POS command manuals describe them.
 */
package com.gainscha.GpCom;

public class GpComASBStatus {
    public boolean Online;
    public boolean CoverOpen;
    public boolean PaperOut;
    public boolean PaperNearEnd;
    public boolean SlipSelectedAsActiveSheet;
    public boolean WaitingForOnlineRevovery;

    GpComASBStatus(byte[] block) {
        // First byte: bit 3 is offline, bit 5 cover open.
        Online = (block[0] & 0x08) == 0;
        CoverOpen = (block[0] & 0x20) != 0;
        // Second byte: bit 0 is waiting for online recovery.
        WaitingForOnlineRevovery = (block[1] & 0x01) != 0;
        // Third byte: bits 0 and 1 are the roll near-end sensor, bits 2 and 3 the roll end sensor.
        PaperNearEnd = (block[2] & 0x03) == 0x03;
        PaperOut = (block[2] & 0x0c) == 0x0c;
        // Fourth byte: bit 0 is off while slip paper is selected.
        SlipSelectedAsActiveSheet = (block[3] & 0x01) == 0;
    }
}
