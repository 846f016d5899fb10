/*
 * Operations both hosts implement: liveness by tag, sending to all connections or one tag, routing
 * incoming notifications to handlers keyed by type, and shutdown through suspend.
 */
package com.cyrevel.apollo.business.communication;

/**
 * Shared contract for both hosts.
 */
public interface TagHost {

    public boolean isAlive(String tag);

    public void suspend();

    public int send(String handler, Object o);

    /**
     * The result differs by host: the client returns its connection's send code or -1, the server
     * the number of connections tried.
     */
    public int sendByTag(String tag, String handler, Object o);

    public void registerBusinessHandler(BusinessHandler<?, ?> handler);

    public void unregisterBusinessHandler(BusinessHandler<?, ?> handler);

    public void unregisterBusinessHandler(String handlerKey);
}
