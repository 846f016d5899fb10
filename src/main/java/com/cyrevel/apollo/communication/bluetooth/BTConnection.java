/*
 * Base for Bluetooth connections typed by a DataParser: it passes the parser class to
 * BaseConnection, and send returns CODE_SEND_FAIL for any content unless a subclass overrides it.
 */
package com.cyrevel.apollo.communication.bluetooth;

import com.cyrevel.apollo.communication.common.BaseConnection;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;

public abstract class BTConnection<T extends DataParser> extends BaseConnection<T>
    implements Connection<T> {

    private static final String TAG = BTConnection.class.getSimpleName();

    public BTConnection(Class<T> clazz) {
        super(clazz);
    }

    @Override
    public int send(T content) {
        return CODE_SEND_FAIL;
    }
}
