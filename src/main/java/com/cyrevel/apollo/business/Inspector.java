/*
 * Base for a check identified by one of the Type values, which reports an int outcome through
 * InspectorListener.onResult; subclasses supply execute and cancel and may run work on the shared
 * pool.
 */
package com.cyrevel.apollo.business;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Inspector {
    private static final String TAG = Inspector.class.getSimpleName();

    public static enum Type {
        VERSION,
        ODIN,
        GAEA,
        ARTEMIS,
        USB,
        USB_PRINTER,
        BT_PRINTER,
        LGIRL,
        LSMAN,
        GAME
    }

    /**
     * Static, so one cached thread pool serves every Inspector instance of every subclass and is
     * never shut down here.
     */
    protected static ExecutorService EXECUTORS = Executors.newCachedThreadPool();

    private Type mType;
    protected InspectorListener mListener;

    /**
     * Both arguments are required; a null throws NullPointerException at construction rather than
     * later when a result is reported.
     */
    public Inspector(Type type, InspectorListener l) {
        if (type == null) {
            throw new NullPointerException("type can not be null");
        }
        if (l == null) {
            throw new NullPointerException("listener can not be null");
        }
        mType = type;
        mListener = l;
    }

    abstract public void execute();

    abstract public void cancel();

    public Type getType() {
        return mType;
    }

    public static interface InspectorListener {
        public void onResult(Type type, int result);
    }
}
