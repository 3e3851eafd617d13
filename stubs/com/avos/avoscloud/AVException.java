package com.avos.avoscloud;

/*
 * Stand-in for the LeanCloud SDK's AVException (not served here): why a query failed.
 */
public class AVException extends Exception {
    public AVException(Throwable cause) {
        super(cause);
    }
}
