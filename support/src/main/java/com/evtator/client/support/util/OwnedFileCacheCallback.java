package com.evtator.client.support.util;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Mortal;

/**
 * A FileCacheCallback which is only notified if the mortal object 'owning' this callback is still 'alive' (i.e. it has not been disposed yet).
 * Furthermore, if the delegating cache callback is of type {@link FileCacheCallbackEDT} the methods of this callback are called via EDT.
 * @see FileCacheCallbackEDT
 */
public class OwnedFileCacheCallback implements FileCacheCallback, Mortal {
    
    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------
    private final Mortal owner;
    /**
     * Callbacks are forwarded to this delegate only while the owner is still alive.
     */
    private final FileCacheCallback delegate;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    public OwnedFileCacheCallback(Mortal owner, FileCacheCallback delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------
    @Override
	public boolean isStillAlive() {
        // Liveness is entirely that of the owner; this callback has no state of its own.
        return owner.isStillAlive();
    }

    @Override
	public void handleFileCacheLoadingCompleted(final FileCacheResult result) {
        // Once the owner is disposed, results are silently dropped.
        if (!isStillAlive()) {
            return;
        }
        // The delegate's type decides whether the call is moved to the Swing event thread.
        if (delegate instanceof FileCacheCallbackEDT) {
            CSSwingUtilities.invokeOnEDT(new Runnable() {
                @Override
                public void run() {
                    // Liveness is checked before scheduling, not again when this runnable runs, so
                    // the owner may be disposed by then.
                    delegate.handleFileCacheLoadingCompleted(result);
                }
            });
        } else {
            delegate.handleFileCacheLoadingCompleted(result);
        }
    }

    @Override
	public void handleFileCacheLoadProgress(final float progress) {
        // Progress updates follow the same owner check and thread rule as completion.
        if (!isStillAlive()) {
            return;
        }
        if (delegate instanceof FileCacheCallbackEDT) {
            CSSwingUtilities.invokeOnEDT(new Runnable() {
                @Override
                public void run() {
                    delegate.handleFileCacheLoadProgress(progress);
                }
            });
        } else {
            delegate.handleFileCacheLoadProgress(progress);
        }
    }
    
}
