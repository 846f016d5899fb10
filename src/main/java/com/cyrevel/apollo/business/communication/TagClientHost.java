/*
 * Client-side host contract: adds connecting by discovered tag or by host and port, and abandoning
 * a connection.
 */
package com.cyrevel.apollo.business.communication;

public interface TagClientHost extends TagHost {
    public void requestConnection(String tag);

    public void abandonConnection(String tag);

    public void requestConnection(String tag, String host, int port);
}
