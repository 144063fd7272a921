/*
 * Declares a text-only WebSocket client: callers set handlers for open, message, close and error
 * events, open the connection with a timeout, then send strings.
 */
package com.evtator.client.support.websocket;

import java.net.URI;
import java.util.function.Consumer;

public interface WebSocketClient {

    URI getURI();
    boolean isOpen();
    boolean isClosed();

    void openConnection(int timeoutSec) throws Exception;
    void closeConnection(int timeoutSec) throws Exception;

    void setOpenHandler(Consumer<String> handler);
    void setMessageHandler(Consumer<String> handler);
    void setCloseHandler(Consumer<String> handler);
    void setErrorHandler(Consumer<Exception> handler);

    void sendMessage(String message) throws Exception;

}
