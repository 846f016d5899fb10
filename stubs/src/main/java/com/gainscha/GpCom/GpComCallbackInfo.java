/*
 * Stand-in for GpComCallbackInfo of the Gainscha printer SDK (com.gainscha.GpCom), which no
 * registry serves. It tells a CallbackInterface what kind of data the printer sent.
 */
package com.gainscha.GpCom;

public class GpComCallbackInfo {

    public enum DATA_TYPE {
        ASB
    }

    public DATA_TYPE ReceivedDataType;
}
