/*
 * Adapts the Java-WebSocket library client to the WebSocketClient interface. The library calls
 * onOpen, onMessage, onClose and onError on its own thread. Each of these forwards to whatever
 * handler is stored at that moment, or does nothing if none is set. Handlers can be set before or
 * after openConnection, which blocks until the handshake succeeds or the timeout passes.
 */
package com.evtator.client.support.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientImpl extends org.java_websocket.client.WebSocketClient implements WebSocketClient {

    /**
     * Atomic references let a setter on the caller's thread publish a handler that the library's
     * thread sees at once; a null value means the event is dropped.
     */
    private final AtomicReference<Consumer<String>> openHandlerRef = new AtomicReference<>();
    private final AtomicReference<Consumer<String>> messageHandlerRef = new AtomicReference<>();
    private final AtomicReference<Consumer<String>> closeHandlerRef = new AtomicReference<>();
    private final AtomicReference<Consumer<Exception>> errorHandlerRef = new AtomicReference<>();

    public WebSocketClientImpl(String uri) throws URISyntaxException {
        super(new URI(uri));
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        // Reading the reference once into a local keeps the null check and the call on the same
        // handler, even if another thread replaces it in between.
        Consumer<String> openHandler = this.openHandlerRef.get();
        if (openHandler != null) {
            openHandler.accept(serverHandshake.getHttpStatusMessage());
        }
    }

    @Override
    public void onMessage(String message) {
        Consumer<String> messageHandler = this.messageHandlerRef.get();
        if (messageHandler != null) {
            messageHandler.accept(message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Consumer<String> closeHandler = this.closeHandlerRef.get();
        if (closeHandler != null) {
            // A remote close with code 1000 and reason "done" yields "WebSocket connection was
            // closed by remote peer (code: 1000, reason: done)."; a null or empty reason drops the
            // reason part.
            closeHandler.accept("WebSocket connection was closed by " + (remote ? "remote peer" : "us")
                    + " (code: " + code + (reason != null && !reason.isEmpty() ? ", reason: " + reason + ")." : ")."));
        }
    }

    @Override
    public void onError(Exception exception) {
        Consumer<Exception> errorHandler = this.errorHandlerRef.get();
        if (errorHandler != null) {
            errorHandler.accept(exception);
        }
    }

    @Override
    public void openConnection(int timeoutSec) throws Exception {
        // connectBlocking returns false when the handshake fails or does not finish within
        // timeoutSec seconds, and that case is turned into an exception rather than a return
        // value.
        boolean open = this.connectBlocking(timeoutSec, TimeUnit.SECONDS);
        if (!open) {
            throw new IllegalStateException("WebSocket connection to URI " + getURI() + " failed.");
        }
    }

    @Override
    public void closeConnection(int timeoutSec) throws Exception {
        this.close();
    }

    @Override
    public void setOpenHandler(Consumer<String> handler) {
        this.openHandlerRef.set(handler);
    }

    @Override
    public void setMessageHandler(Consumer<String> handler) {
        this.messageHandlerRef.set(handler);
    }

    @Override
    public void setCloseHandler(Consumer<String> handler) {
        this.closeHandlerRef.set(handler);
    }

    @Override
    public void setErrorHandler(Consumer<Exception> handler) {
        this.errorHandlerRef.set(handler);
    }

    @Override
    public void sendMessage(String message) throws Exception {
        this.send(message);
    }

    @Override
    public String toString() {
        return "WebSocketClientImpl [URI=" + getURI() + "]";
    }

}
