/*
 * Stand-in for CallbackInterface of the Gainscha printer SDK (com.gainscha.GpCom), which no
 * registry serves. GpComDevice calls it when the printer has sent data, such as an ASB block.
 */
package com.gainscha.GpCom;

public interface CallbackInterface {
    GpCom.ERROR_CODE CallbackMethod(GpComCallbackInfo info);
}
