package com.evtator.client.support.misc;

/**
 * Implemented by something which listens for native messages.
 *
 */

public interface NativeMsgHandler {
    /**
     * @param msgName the name of the message.
     * @param msgData the data of the message.
     */
    public void handleMsg(String msgName, Object msgData);
}
