package com.gartetec.tools.stacktrace;

/**
 * One element of an entry's stack trace.
 */
public class StackElement {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
