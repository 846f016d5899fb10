/*
 * Holds a client's mode and board number, which create fixes, plus websocket and HTTP URLs that
 * are set afterwards. CyrevelClient reads the websocket URL in its constructor, so setWebsocketUrl
 * has to come before the client is built. REMOTE is the only mode.
 */
package com.cyrevel.apollo.cloud.communication.client;

/**
 * Where a CyrevelClient connects and the board number it registers with.
 */
public class Config {

    public enum Mode {
        REMOTE
    }

    private final Mode mMode;
    private final String mBoardNumber;
    private String mWebsocketUrl;
    private String mHttpUrl;

    private Config(Mode mode, String boardNumber) {
        mMode = mode;
        mBoardNumber = boardNumber;
    }

    public static Config create(Mode mode, String boardNumber) {
        return new Config(mode, boardNumber);
    }

    public String getBoardNumber() {
        return mBoardNumber;
    }

    public String getWebsocketUrl() {
        return mWebsocketUrl;
    }

    public void setWebsocketUrl(String websocketUrl) {
        this.mWebsocketUrl = websocketUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.mHttpUrl = httpUrl;
    }
}
