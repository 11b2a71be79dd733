package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Thrown when a dispatch call request does not fit the current call state.
 */
public class DispatchCallStateException extends Exception {

    public DispatchCallStateException(String message) {
        super(message);
    }
}
