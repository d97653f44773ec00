/*
 * Pairs a DioErrorCode with a text message. Both are set once, in the constructor, and are only
 * read afterwards.
 */
package com.calsavex.ads.exceptions;

/**
 * An error handed to listeners: its code and a message.
 */
public class DIOError {
    private DioErrorCode errorCode;
    private String message;

    public DIOError(DioErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public DioErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
