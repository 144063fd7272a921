package com.evtator.client.support.translation3.segmenteditor;

import com.evtator.client.support.exception.MessageException;

import java.util.Arrays;

/**
 * A segment text could not be parsed; holds the message key and its arguments for the user message.
 */
public class SegmentEditorParseException extends Exception {
    private final String key;
    private final Object[] msgArgs;

    public SegmentEditorParseException(String key, Object... msgArgs) {
        // The plain message shows the key and its arguments, e.g. "k [a, 1]".
        super(key + " " + Arrays.asList(msgArgs));
        this.key = key;
        this.msgArgs = msgArgs;
    }

    public MessageException createMessageException() {
        MessageException e = new MessageException(key, msgArgs);
        // The parse exception is kept as cause, so its stack comes along with the user message.
        e.initCause(this);
        return e;
    }
}
