package com.evtator.client.javaclient.notes.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identity of a note item within the client session: each new ItemId is different from all
 * others, and notes are matched by the ids of their first items.
 */
public final class ItemId {
    private static final AtomicLong nextId = new AtomicLong(1);

    /**
     * Taken from one shared atomic counter, so ids stay distinct even when created on several
     * threads at once; counting starts at 1.
     */
    private final long id = nextId.getAndIncrement();

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemId && ((ItemId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
