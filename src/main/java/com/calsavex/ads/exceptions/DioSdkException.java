/*
 * A checked exception for callers, holding only a message.
 */
package com.calsavex.ads.exceptions;

/**
 * Thrown to callers of the SDK, e.g. for an unknown placement id.
 */
public class DioSdkException extends Exception {
    public DioSdkException(String message) {
        super(message);
    }
}
