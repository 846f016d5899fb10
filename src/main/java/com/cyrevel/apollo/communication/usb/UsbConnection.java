/*
 * Base for USB links whose alive flag is kept by subclasses. Outgoing data goes through
 * write(byte[]) instead of send(), which refuses every object.
 */
package com.cyrevel.apollo.communication.usb;

import com.cyrevel.apollo.communication.common.BaseConnection;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;

public abstract class UsbConnection<T extends DataParser> extends BaseConnection<T> {

    private boolean isAlive = false;

    public UsbConnection(Class<T> dataParser) {
        super(dataParser);
    }

    @Override
    public int send(T content) {

        // 不支持发送操作，请使用 write()
        return CODE_SEND_FAIL;
    }

    /**
     * 由于USB自身的特性，接收数据由 onNewData() 方法完成
     * 需要发送数据时，调用此方法
     */
    public abstract void write(byte[] data);

    @Override
    public boolean isAlive() {
        return isAlive;
    }

    /**
     * The only writer of the flag that isAlive() returns.
     */
    protected void setIsAlive(boolean isAlive){
        this.isAlive = isAlive;
    }
}
