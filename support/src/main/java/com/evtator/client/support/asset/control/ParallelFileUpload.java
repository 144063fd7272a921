/*
 * Uploads the local files of a set of assets to the server, either on the calling thread alone or
 * on up to eight threads that share one queue. copyFilesToServer first sums the sizes of the local
 * files. It then wraps a child progress in a CopyProgress that turns byte counts into
 * whole-percent steps, and picks the single- or multi-threaded path. In the multi-threaded path,
 * each UploadTask polls assets from a ConcurrentLinkedQueue until the queue is empty, and the
 * first failure interrupts the other tasks. The caller's thread runs task 0, waits on a latch for
 * the rest, then rethrows the first stored exception in task-array order.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressFilter;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.TimeLog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class providing support for parallel file upload.
 */
public final class ParallelFileUpload {

    private static final Logger logger = Logger.getLogger(ParallelFileUpload.class.getName());

    /**
     * Copy asset files to the server, using several threads for larger uploads.
     * @param assetTransaction to get access to asset data
     * @param assetRefs a collection of assets to process
     * @param progressOpt used to update and, depending on its feedback, cancel the file copy operation
     * @throws Exception on errors
     * @throws UserCancelledException on cancel
     */
    public static void copyFilesToServer(AssetTransaction assetTransaction, Collection<AssetRef> assetRefs, Progress progressOpt)
        throws Exception, UserCancelledException {
        // The total is computed before any copying so that every percentage uses one denominator;
        // only local files that exist count toward it.
        long totalSize = countTotalSizeOfLocalFiles(assetRefs);
        // get a child if progress is provided
        final Progress childProgress = (progressOpt != null
            ? progressOpt.createChildProgress("upload")
            : new ProgressFilter(null) { });
        try {
            childProgress.setIndeterminate(false);

            // Reports only when the percentage has risen by at least one whole point. For example,
            // with totalSize 10,000,000 and byteCount 2,540,000, 25.4 rounds to 25; if the last
            // report was 24, it reports 0.25. The field is volatile so the last written value is
            // visible to any calling thread.
            final CopyProgress copyProgressToProgressAdapter = new CopyProgress() {
                private volatile int currentProgressPercentage = 0;

                @Override
                public void bytesCopied(long byteCount) {
                    int newProgressPercentage = (int) Math.round((double) byteCount * 100.0 / (double) totalSize);
                    if (newProgressPercentage - currentProgressPercentage >= 1) {
                        childProgress.progress((float) newProgressPercentage / 100.0f);
                        currentProgressPercentage = newProgressPercentage;
                    }
                }
            };

            // Defaults to four threads, overridden by the application@upload-thread-count
            // preference when user preferences exist.
            int nThreads = 4;
            UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
            if (prefs != null) {
                nThreads = prefs.getXml().getInt("application@upload-thread-count", nThreads);
            }

            // lets see if we're lucky
            long startTime = System.currentTimeMillis();
            // Runs single-threaded for one asset, for one or fewer threads, or for under 5 MiB
            // (5,242,880 bytes) in total. Otherwise the thread count is capped at 8 and at the
            // asset count; a preference of 12 with 5 assets gives 5 threads.
            if (assetRefs.size() == 1 || nThreads <= 1 || totalSize < (5*1024*1024)) {
                // single threaded upload to avoid copy overhead
                copyFilesToServerSingleThreaded(assetTransaction, assetRefs, copyProgressToProgressAdapter);
            } else {
                // here we're not lucky - do it the nasty way (be multi threaded)
                nThreads = Math.min(Math.min(nThreads, 8), assetRefs.size());
                copyFilesToServerMultiThreaded(assetTransaction, assetRefs, nThreads, copyProgressToProgressAdapter);
            }

            // progress end
            if (progressOpt != null) {
                // Only the caller's progress is marked complete here; the child progress is ended
                // in the finally block on every path.
                progressOpt.progress(1.0f);
            }

            logger.info("Upload finished: " + assetRefs.size() + " assets uploaded in " + (System.currentTimeMillis() - startTime) + "ms");

        } catch (InterruptedException e) {
            // An interruption that reaches the caller is reported as a user cancel rather than as
            // a failure.
            throw new UserCancelledException();
        } finally {
            // progress end
            childProgress.progressEnd();
        }
    }

    /**
     * Adds the length of every StorageItem's local file across all assets, skipping null or
     * missing files; an empty collection yields 0.
     */
    private static long countTotalSizeOfLocalFiles(Iterable<AssetRef> assetRefs) {
        long totalSize = 0;
        for (AssetRef assetRef : assetRefs) {
            Asset asset = assetRef.getAsset();
            for (StorageItem storage : asset.getAll(StorageItem.class)) {
                FileBase file = storage.getLocalFile();
                if (file != null && file.exists()) {
                    totalSize += file.length();
                }
            }
        }
        return totalSize;
    }

    private static void copyFilesToServerSingleThreaded(AssetTransaction assetTransaction, Collection<AssetRef> assetRefs, CopyProgress copyProgress)
            throws Exception {
        logger.info("Single-threaded upload started (" + assetRefs.size() + " assets)");
        // A single MultiItemsCopyProgress spans all assets, and nextItem is called after each
        // asset finishes.
        MultiItemsCopyProgress myProgress = new MultiItemsCopyProgress(copyProgress);
        TimeLog.begin(ParallelFileUpload.class, "copyFilesToServerSingleThreaded(" + assetRefs.size() + " assets)");
        try {
            for (AssetRef assetRef : assetRefs) {
                AbstractAssetAction.copyFilesToServer(assetTransaction, assetRef, myProgress);
                myProgress.nextItem();
            }
        } finally {
            TimeLog.end();
        }
    }

    private static void copyFilesToServerMultiThreaded(AssetTransaction assetTransaction, Collection<AssetRef> assetRefs, int nThreads, CopyProgress copyProgress)
            throws Exception {
        // Callers reach this path only with at least two threads, since one thread goes to the
        // single-threaded path.
        assert nThreads > 1;
        logger.info("Multi-threaded upload started (" + nThreads + " threads, " + assetRefs.size() + " assets)");
        TimeLog.begin(ParallelFileUpload.class, "copyFilesToServerMultiThreaded(" + nThreads + " threads, " + assetRefs.size() + " assets)");
        try {
            // The queue is filled from the collection up front; each poll removes an asset
            // atomically, so no asset is handed to two tasks.
            Queue<AssetRef> queue = new ConcurrentLinkedQueue<>(assetRefs);
            // Sized to the full thread count, including task 0 on the caller's thread; each task
            // counts down exactly once.
            CountDownLatch finishedLatch = new CountDownLatch(nThreads);

            // Every task receives the same array, filled before any thread starts, so a failing
            // task can reach all of its siblings.
            UploadTask[] tasks = new UploadTask[nThreads];
            ParallelCopyProgress parallelCopyProgress = new ParallelCopyProgress(nThreads, copyProgress);
            for (int i = 0; i < nThreads; i++) {
                tasks[i] = new UploadTask(queue, finishedLatch, assetTransaction,
                    parallelCopyProgress.createCopyProgressForProcess(i), tasks);
            }

            // Start threads for those which are not assigned to the current thread.
            for (int i = 1; i < nThreads; i++) {
                // Indexes start at 1 because task 0 runs on the calling thread; the threads are
                // daemons so they do not keep the JVM alive.
                Thread thread = new Thread(tasks[i], "UploadThread#" + i);
                thread.setDaemon(true);
                thread.start();
            }

            // Run task on the current thread and wait for jobs to finish.
            tasks[0].runAndWaitForOthers();

        } finally {
            TimeLog.end();
        }
    }

    /**
     * One worker that drains the shared queue, records its own failure, and cancels its siblings
     * when it fails.
     */
    private static final class UploadTask implements Runnable {

        private final MultiItemsCopyProgress progress;
        private final Queue<AssetRef> queue;
        private final CountDownLatch latch;
        private final AssetTransaction assetTransaction;
        private final UploadTask[] allUploadTasks;

        /**
         * Null until run starts, so interrupt() on a task that has not started only sets the
         * cancel flag, which the loop checks before its first poll.
         */
        private volatile Thread thisThread;
        private volatile boolean canceledByOtherThread;
        private volatile Exception exception;

        UploadTask(Queue<AssetRef> queue, CountDownLatch latch, AssetTransaction assetTransaction, CopyProgress progress, UploadTask[] allUploadTasks) {
            this.progress = new MultiItemsCopyProgress(progress);
            this.queue = queue;
            this.latch = latch;
            this.assetTransaction = assetTransaction;
            this.allUploadTasks = allUploadTasks;
        }

        @Override
        public void run() {
            try {
                Thread myThread = Thread.currentThread();
                thisThread = myThread;
                // Stops on cancel by a sibling, on interruption, or when poll returns null because
                // the queue is empty.
                while (!canceledByOtherThread && !myThread.isInterrupted()) {
                    AssetRef assetRef = queue.poll();
                    if (assetRef == null) {
                        break;
                    }
                    AbstractAssetAction.copyFilesToServer(assetTransaction, assetRef, progress);
                    progress.nextItem();
                }
            } catch (Exception ex) {
                handleError(ex);
            } finally {
                // Counting down in finally lets latch.await return even when this task fails or is
                // cancelled.
                latch.countDown();
            }
        }

        private void handleError(Exception ex) {
            // A task stopped by a sibling's failure stores nothing, so the error that started the
            // cancel is the one rethrown; interruption becomes UserCancelledException and is not
            // logged.
            if (!canceledByOtherThread) {
                if (ex instanceof InterruptedException || thisThread.isInterrupted()) {
                    // Convert the exception to UserCancelledException
                    ex = new UserCancelledException();
                }

                exception = ex;
                if (!(ex instanceof UserCancelledException)) {
                    // Log unexpected errors
                    logger.log(Level.SEVERE, "Upload failed: " + ex.getMessage(), ex);
                }

                // Notify other threads to stop
                for (UploadTask task : allUploadTasks) {
                    if (task != this) {
                        task.interrupt();
                    }
                }
            }
        }

        /**
         * Runs its own share of the queue before waiting. The finally block checks every task even
         * if await is interrupted, and an exception from checkException replaces the
         * InterruptedException.
         */
        public void runAndWaitForOthers() throws Exception {
            run();
            try {
                latch.await();
            } finally {
                for (UploadTask task : allUploadTasks) {
                    task.checkException();
                }
            }
        }

        public void checkException() throws Exception {
            Exception ex = exception;
            if (ex != null) {
                throw ex;
            }
        }

        public void interrupt() {
            // Cancel any new work
            canceledByOtherThread = true;

            // Interrupt any active work
            Thread thread = thisThread;
            // A task that has already recorded a failure is not interrupted again.
            if (thread != null && exception == null) {
                // If task was started and has not failed yet.
                thread.interrupt();
            }
        }
    }
}
