package com.evtator.client.uisupport.docking;

/**
 * Immutable component state.
 * The state contains flags like uninitialized, initialized, closing, undocked, docked.
 * States are hard coded, i.e. a single component can never be docked and uninitialized at the same time.
 * I.e. the various states are mutually exclusive. These rules are implemented in the set*-methods.
 * There are no other consistency checks.
 */
public class ComponentState {

    /**
     * Each flag is a distinct power of two, so flags combine by OR into one int and are tested by
     * masking. New flags must take a free bit above 2048.
     */
    private static final int UNINITIALIZED = 1; // life cycle: created but not initialized
    private static final int INITIALIZED = 2; // life cycle: completely initialized (not closing, docked or undocked)
    private static final int CLOSING = 4; // life cycle: close is in progress
    private static final int UNDOCKED = 8; // life cycle: undocked, components are separate (living in their own windows)
    private static final int DOCKED = 16; // life cycle: component is docked
    private static final int FLOATING = 32; // hybrid flag, life cycle: floats freely in the docking component window, kind of docked but looks undocked (like a horizontal undocked view)

    private static final int MINIMIZED = 64; // window state
    private static final int MAXIMIZED = 128; // window state

    private static final int VISIBLE = 256; // tab/window visible state
    private static final int ACTIVE = 512; // tab active state, active tab within docking of undocked window
    private static final int FOCUSED = 1024; // window focus state
    private static final int DISPOSED = 2048; // life cycle: component disposed and no longer useable


    /**
     * The only state; every setter returns a new instance, so instances can be shared and compared
     * across threads and listeners.
     */
    private final int flags;

    /**
     * A fresh state holds UNINITIALIZED alone, i.e. flags == 1.
     */
    public ComponentState() {
        this.flags = UNINITIALIZED;
    }

    /**
     * Takes any bit combination as given; the mutual exclusion of life cycle flags is not checked
     * here.
     */
    public ComponentState(int flags) {
        this.flags = flags;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof ComponentState)) {
            return false;
        }
        // Two states are equal exactly when all twelve bits match, including window and focus
        // bits.
        return this.flags == ((ComponentState)obj).flags;
    }

    @Override
    public int hashCode() {
        // The raw flags are distinct for distinct states, which is consistent with equals.
        return flags;
    }

    public boolean isUninitialized() {
        return (flags & UNINITIALIZED) == UNINITIALIZED;
    }

    public boolean isInitialized() {
        return (flags & INITIALIZED) == INITIALIZED;
    }

    public boolean isClosing() {
        return (flags & CLOSING) == CLOSING;
    }

    public boolean isUndocked() {
        return (flags & UNDOCKED) == UNDOCKED;
    }

    public boolean isDocked() {
        return (flags & DOCKED) == DOCKED;
    }

    public boolean isFloating() {
        return (flags & FLOATING) == FLOATING;
    }

    public boolean isMinimized() {
        return (flags & MINIMIZED) == MINIMIZED;
    }

    public boolean isMaximized() {
        return (flags & MAXIMIZED) == MAXIMIZED;
    }

    public boolean isDisposed() {
        return (flags & DISPOSED) == DISPOSED;
    }

    public boolean isVisible() {
        return (flags & VISIBLE) == VISIBLE;
    }

    public boolean isFocused() {
        return (flags & FOCUSED) == FOCUSED;
    }

    public boolean isActive() {
        return (flags & ACTIVE) == ACTIVE;
    }


    /**
     * Only life cycle bits count here: CLOSING, VISIBLE, ACTIVE, FOCUSED, MINIMIZED and MAXIMIZED
     * changes alone return false. Both arguments must be non-null.
     */
    public static boolean hasLifeCycleStateChanged(ComponentState state1, ComponentState state2) {
        if(state1.equals(state2)) {
            return false;
        }
        return state1.isUninitialized() != state2.isUninitialized() || state1.isInitialized() != state2.isInitialized() || state1.isUndocked() != state2.isUndocked() || state1.isDocked() != state2.isDocked() || state1.isFloating() != state2.isFloating() || state1.isDisposed() != state2.isDisposed();
    }

    /**
     * The test before XOR makes this idempotent; a bare XOR would set a bit that was clear.
     * Example: clearBit(6, 2) gives 4, clearBit(4, 2) stays 4.
     */
    private static int clearBit(int bitArray, int bit) {
        if((bitArray & bit) == bit) {
            bitArray ^= bit;
        }
        return bitArray;
    }

    private static int setBit(int bitArray, int bit) {
        bitArray |= bit;
        return bitArray;
    }

    /**
     * Clears all six life cycle bits before setting the new one, so at most one of them survives.
     * CLOSING, the window bits and the focus bits are left untouched.
     */
    private int setLifeCycleState(int bitArray, int state) {
        bitArray = clearBit(bitArray, UNINITIALIZED);
        bitArray = clearBit(bitArray, INITIALIZED);
        bitArray = clearBit(bitArray, UNDOCKED);
        bitArray = clearBit(bitArray, DOCKED);
        bitArray = clearBit(bitArray, FLOATING);
        bitArray = clearBit(bitArray, DISPOSED);
        
        bitArray = setBit(bitArray, state);
        return bitArray;
    }

    public ComponentState setInitialized() {
        int newFlags = flags;
        newFlags = setLifeCycleState(newFlags, INITIALIZED);

        return new ComponentState(newFlags);
    }

    /**
     * Unlike the other life cycle setters this only adds a bit. The current docked or initialized
     * bit stays, e.g. DOCKED|CLOSING = 20.
     */
    public ComponentState setClosing() {
        return new ComponentState(setBit(flags, CLOSING));
    }

    /**
     * Undocking also drops CLOSING and the visible, active and focused bits, so the component
     * starts hidden and unfocused in its new window. MINIMIZED and MAXIMIZED are kept.
     */
    public ComponentState setUndocked() {
        int newFlags = flags;
        newFlags = setLifeCycleState(newFlags, UNDOCKED);
        
        newFlags = clearBit(newFlags, CLOSING);
        newFlags = clearBit(newFlags, VISIBLE);
        newFlags = clearBit(newFlags, ACTIVE);
        newFlags = clearBit(newFlags, FOCUSED);

        return new ComponentState(newFlags);
    }

    /**
     * Unlike setUndocked, docking keeps CLOSING, VISIBLE, ACTIVE and FOCUSED as they were.
     */
    public ComponentState setDocked() {
        int newFlags = flags;
        newFlags = setLifeCycleState(newFlags, DOCKED);
        return new ComponentState(newFlags);
    }

    /**
     * Disposal clears the same transient bits as undocking, so a disposed state never reports
     * itself visible, active or focused.
     */
    public ComponentState setDisposed() {
        int newFlags = flags;
        newFlags = setLifeCycleState(newFlags, DISPOSED);
        
        newFlags = clearBit(newFlags, CLOSING);
        newFlags = clearBit(newFlags, VISIBLE);
        newFlags = clearBit(newFlags, ACTIVE);
        newFlags = clearBit(newFlags, FOCUSED);

        return new ComponentState(newFlags);
    }

    public ComponentState setVisible(boolean visible) {
        return new ComponentState(visible ? setBit(flags, VISIBLE) : clearBit(flags, VISIBLE));
    }

    public ComponentState setActive(boolean active) {
        return new ComponentState(active ? setBit(flags, ACTIVE) : clearBit(flags, ACTIVE));
    }

    public ComponentState setFocused(boolean focused) {
        return new ComponentState(focused ? setBit(flags, FOCUSED) : clearBit(flags, FOCUSED));
    }

    /**
     * Output order is fixed by these checks, not by bit value; names are joined with ", ". A state
     * with no bits set yields an empty string.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if(isUninitialized()) {
            append(buf, "UNINITIALIZED");
        }
        if(isClosing()) {
            append(buf, "CLOSING");
        }
        if(isInitialized()) {
            append(buf, "INITIALIZED");
        }
        if(isUndocked()) {
            append(buf, "UNDOCKED");
        }
        if(isDocked()) {
            append(buf, "DOCKED");
        }
        if(isFloating()) {
            append(buf, "FLOATING");
        }
        if(isMaximized()) {
            append(buf, "MAXIMIZED");
        }
        if(isMinimized()) {
            append(buf, "MINIMIZED");
        }
        if(isDisposed()) {
            append(buf, "DISPOSED");
        }
        if(isVisible()) {
            append(buf, "VISIBLE");
        }
        if(isFocused()) {
            append(buf, "FOCUSED");
        }
        if(isActive()) {
            append(buf, "ACTIVE");
        }
        return buf.toString();
    }

    private void append(StringBuilder buf, String text) {
        if(buf.length() > 0) {
            buf.append(", ");
        }
        buf.append(text);
    }

}
