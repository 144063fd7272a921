package com.evtator.client.support.asset.control;

/**
 * A progress instance to which copy Progresses of parallel processes can report to. For every process an instance of
 * {@link CopyProgress} is created, and the progress per process is recorded, and a total progress is delegated to a
 * delegate instance.
 */
final class ParallelCopyProgress {

    private final VolatileLong[] bytesCopiedPerProcess;
    private final CopyProgress delegate;

    /**
     * A mutable long. In CopyProgress, an implementation will probably have one thread which calls bytesCopied, and one
     * (different) thread which is thus always reading bytesCopied. The problem is: the writing and reading thread
     * always get an old buffered value, since caches are not synchronized. the 'volatile' keyword forces to really
     * synchronize and sees the latest writes from other threads.
     */
    private static final class VolatileLong {
        public volatile long value;
    }

    /**
     * nProcesses fixes the number of slots; each slot starts at 0.
     */
    public ParallelCopyProgress(int nProcesses, CopyProgress delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Parameter 'delegate' must not be null");
        }
        bytesCopiedPerProcess = new VolatileLong[nProcesses];
        this.delegate = delegate;

        for (int i = 0; i < nProcesses; i++) {
            bytesCopiedPerProcess[i] = new VolatileLong();
        }
    }

    /**
     * Each returned progress writes only its own slot, so parallel processes never overwrite each
     * other's counts.
     */
    public CopyProgress createCopyProgressForProcess(final int processIndex) {
        if (processIndex < 0 || processIndex >= bytesCopiedPerProcess.length) {
            throw new IndexOutOfBoundsException("processIndex must be in the range 0-"
                    + (bytesCopiedPerProcess.length - 1));
        }

        return new CopyProgress() {
            @Override
            public void bytesCopied(long byteCount) {
                progress(processIndex, byteCount);
            }
        };
    }

    /**
     * Call this method to signalize a progress update for the given processIndex. Delegates a progress update to a
     * single CopyProgress instance instance (which tracks the total progress of all processes, and not each
     * individually). <br>
     * This method is thread safe
     */
    private void progress(int index, long byteCount) {
        // byteCount is the process's running total, not an increment, so the slot is replaced
        // rather than added to.
        bytesCopiedPerProcess[index].value = byteCount;
        // The sum is rebuilt from every slot on each call. For example, slots 100 and 250 report
        // 350. Concurrent callers may read different slots at different moments and report their
        // totals out of order.
        long totalByteCount = 0;
        for (VolatileLong l : bytesCopiedPerProcess) {
            totalByteCount += l.value;
        }
        delegate.bytesCopied(totalByteCount);
    }

}
