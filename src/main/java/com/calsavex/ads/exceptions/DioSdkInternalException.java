/*
 * A checked exception raised within the SDK, holding just a message string.
 */
package com.calsavex.ads.exceptions;

/**
 * Thrown inside the SDK when a request or a preload can't be started.
 */
public class DioSdkInternalException extends Exception {
    public DioSdkInternalException(String message) {
        super(message);
    }
}
