/*
 * Result status contract: a code, a message and a success flag, plus the named codes 200 and 500.
 */
package com.cyrevel.apollo.cloud.communication.protocol;

public interface Status {
    
    static final int RETURN_SUCCESS = 200;
    
    static final int RETURN_ERROR = 500;

    int getCode();

    String getMessage();

    boolean success();
    
}
