package com.privenex.taflib.types;

/**
 * Leaves an action early without it counting as a failure.
 */
public class BreakException extends RuntimeException {

    public BreakException(String message) {
        super(message);
    }
}
