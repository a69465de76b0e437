package com.almemex.module;

/**
 * EventBus message, e.g. "net_connect" or "upload_success".
 */
public class MessageEvent {
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
