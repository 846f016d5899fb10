package com.cyrevel.apollo.business.communication;

/**
 * Shared contract for both hosts. As the implementations use it, sendByTag takes the tag first and
 * the handler name second.
 */
public interface TagHost {

    public boolean isAlive(String tag);

    public void suspend();

    public int send(String tag, Object o);

    public int sendByTag(String sessionId, String tag, Object object);

    public void registerBusinessHandler(BusinessHandler<?, ?> handler);

    public void unregisterBusinessHandler(BusinessHandler<?, ?> handler);

    public void unregisterBusinessHandler(String handlerKey);
}
