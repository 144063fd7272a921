package com.evtator.client.support.asset.control;

/**
 * A progress instance which counts bytes copied, of a set of copy processes, starting at 0 for each file.
 */
final class MultiItemsCopyProgress implements CopyProgress {

    private final CopyProgress delegate;

    private volatile long bytesCopied;
    private volatile long totalCount;

    public MultiItemsCopyProgress(CopyProgress delegate) {
        this.delegate = delegate;
    }

    /**
     * byteCount counts from 0 within the current item; the bytes of finished items are added on
     * top to give a running total.
     */
    @Override
    public void bytesCopied(long byteCount) {
        if (delegate != null) {
            long currentProgress = totalCount + byteCount;
            delegate.bytesCopied(currentProgress);
            bytesCopied = currentProgress;
        }
    }

    /**
     * Must be called between items, or the next item's counts would overwrite instead of add to
     * the total.
     */
    public void nextItem() {
        this.totalCount = bytesCopied;
    }

}
