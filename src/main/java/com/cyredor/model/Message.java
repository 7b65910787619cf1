/*
 * Holds one message string, which the constructor sets once and which is read back unchanged.
 */
package com.cyredor.model;

/**
 * The server's message ("m" in its replies).
 */
public class Message {
    private final String message;

    public Message(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
