/*
 * Measures transfer performance over the session's RMI connection and stores it for getTestResult:
 * upload and download rates in KB/s, ping latency in ms, and the best multi-threaded upload rate.
 * execute repeats executeTest with growing data sizes until a run lasts long enough to count. Each
 * run uploads random data to a server file, downloads that same file into a temp file, pings the
 * connection, then repeats the upload split across 2, 3, 4 and 8 threads. One RMI command is
 * shared by all uploads in a run and is released at the end of that run.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.RandomInputStream;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Test up- and download transfer speed.
 */
public class TestTransferSpeedAction extends Action {

    public static final String TEXT_PLAIN = "text/plain";

    /**
     * Number of pings per latency measurement; the measurement is repeated with five times as many
     * when the average is under 10 ms.
     */
    public static final int LATENCY_PACKETS = 100;

    public static final class TestResult {

        public double upStreamRate;
        public double upStreamRateMultiThreaded;
        /**
         * Thread count that produced upStreamRateMultiThreaded; stays 0 if no multi-threaded run
         * beat the initial 0 rate.
         */
        public int threadCount;
        public double downStreamRate;
        public double latency;
    }

    public static final int BUFFER_SIZE = 64 * 1024;

    private final int givenKbSize;
    /**
     * Assigned once, after the result is complete; volatile so a reader on another thread sees the
     * finished object. It is null until execute succeeds.
     */
    private volatile TestResult testResult;
    private final RMIClientConnection connection;

    public TestTransferSpeedAction(ApplicationSession appSession, int kbSize) {
        super(appSession);
        givenKbSize = kbSize;
        connection = appSession.getRMIConnection();
    }

    public TestResult getTestResult() {
        return testResult;
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        setIndeterminateProgress(true);
        int kbSize = givenKbSize;
        TestResult result = null;
        // Has no fixed bound; it ends when executeTest returns a result or throws. executeTest can
        // only return null while kbSize is below 409600 KB, so growth guarantees an end. For
        // example, 100 KB grows to 500, 1000, 2000 and so on.
        for (int i = 0; ; ++i) {
            result = executeTest(kbSize);
            if (result != null) {
                testResult = result;
                return;
            }
            // The first retry multiplies by 5, and later retries multiply by 2.
            kbSize *= ((i == 0) ? 5 : 2);
        }
    }

    private TestResult executeTest(int kbSize) throws Exception {
        TestResult result = new TestResult();
        RMIClientCommand rmiCommand = createRmiCommand();
        try {
            progressLog("action-test-transfer-speed-up");
            logger.info("Running upload test with " + kbSize + "KB data...");
            FileLocator serverFile = runUploadTest(kbSize * 1024, rmiCommand, result);
            logger.info("Upload bandwidth: " + (Math.round(result.upStreamRate * 1000) / 1000.0) + "KB/s");
            // kbSize / upStreamRate is the upload time in seconds. For example, 1000 KB at 500
            // KB/s takes 2 s, which is under 10, so this run is discarded and execute retries with
            // more data.
            if ((kbSize / result.upStreamRate < 10) && (kbSize < 400 * 1024)) {
                return null;
            }

            logger.info("Running download test...");
            runDownloadTest(kbSize * 1024, serverFile, result);
            logger.info("Download bandwidth: " + (Math.round(result.downStreamRate * 1000) / 1000.0) + "KB/s");
            // Discarded only when both the download was under 10 s and the upload under 30 s,
            // still below the size cap.
            if ((kbSize / result.downStreamRate < 10) && (kbSize / result.upStreamRate < 30)
                && (kbSize < 400 * 1024)) {
                return null;
            }

            logger.info("Running latency test...");
            runLatencyTest(result, LATENCY_PACKETS);
            if (result.latency < 10) {
                // Overwrites the first latency with the average over 500 pings.
                runLatencyTest(result, LATENCY_PACKETS * 5);
            }
            logger.info("Latency: " + (Math.round(result.latency * 10) / 10.0) + "ms");

            for (Integer noOfThreads : Arrays.asList(2, 3, 4, 8)) {
                logger.info("Running multi-threaded test with " + noOfThreads + " threads...");
                double rate = runMultiThreadedUploadTest(noOfThreads, kbSize, rmiCommand);
                logger.info("Upload bandwith (" + noOfThreads + " threads): "
                    + (Math.round(rate * 1000) / 1000.0) + "KB/s");
                // A thread count is adopted only if it is more than 10 % faster than the best so
                // far. The first value, 2 threads, wins against the initial 0. Then, for example,
                // 3 threads at 1050 KB/s does not replace 2 threads at 1000 KB/s, because it would
                // need more than 1100.
                if (rate > result.upStreamRateMultiThreaded * 1.1) {
                    result.upStreamRateMultiThreaded = rate;
                    result.threadCount = noOfThreads;
                }
            }

            return result;
        }
        finally {
            // Also runs on the early null returns and on exceptions, so each attempt releases its
            // command before the next one creates another.
            rmiCommand.cancel();
            rmiCommand.release();
        }
    }

    private FileLocator runUploadTest(long byteSize, RMIClientCommand rmiCommand, TestResult result)
    throws Exception {
        ClientFileFactory fileFactory = ClientFileFactory.getInstance();
        RandomInputStream randomInput = new RandomInputStream(byteSize);
        FileLocator serverLocator =
            rmiCommand.createFileLocatorForUpload(connection.getDomainAccess(), TEXT_PLAIN);
        long startTime = System.currentTimeMillis();
        fileFactory.stream(randomInput, serverLocator, 0, -1L, null);
        // The minimum of 1 ms prevents a division by zero when the transfer finishes within the
        // clock resolution.
        long durationMs = Math.max(System.currentTimeMillis() - startTime, 1);
        double upStreamTimeSec = durationMs / 1000.0;
        // Rate in KB/s: 2048000 bytes in 4000 ms is 2000 KB over 4 s, which gives 500 KB/s.
        result.upStreamRate = (byteSize / 1024.0) / upStreamTimeSec;
        randomInput.close();
        // The returned server file is the source that runDownloadTest reads back.
        return serverLocator;
    }

    private void runDownloadTest(
        long byteSize, FileLocator serverLocator, TestResult result) throws Exception {
        progressLog("action-test-transfer-speed-down");
        ClientFileFactory fileFactory = ClientFileFactory.getInstance();
        // The local target is deleted in the finally block, so repeated runs leave no temp files.
        File tempFile = File.createTempFile("speed", null);
        try {
            FileBase fileBase = fileFactory.toFileBase(tempFile);
            FileLocator clientLocator = ClientFileFactory.getInstance().get(
                ClientFileFactory.getInstance().getPlatformDefaultFileType(), fileBase.toString(), null);
            long startTime = System.currentTimeMillis();
            // Only this copy of the previously uploaded server file is timed; setting up the
            // locators happens before the clock starts.
            fileFactory.moveOrCopy(serverLocator, clientLocator, false);
            long durationMs = Math.max(System.currentTimeMillis() - startTime, 1);
            double downStreamTimeSec = durationMs / 1000.0;
            result.downStreamRate = (byteSize / 1024.0) / downStreamTimeSec;
        }
        finally {
            tempFile.delete();
        }
    }

    private void runLatencyTest(TestResult result, int numberOfPackets) throws Exception {
        progressLog("action-test-latency");
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < numberOfPackets; ++i) {
            connection.ping();
        }
        long durationMs = Math.max(System.currentTimeMillis() - startTime, 1);
        // Average round trip per ping: 100 pings in 250 ms gives 2.5 ms.
        result.latency = durationMs / (double) numberOfPackets;
    }

    private double runMultiThreadedUploadTest(
        int nThreads, int kbSize, final RMIClientCommand rmiCommand) throws Exception {
        TestThread[] threads = new TestThread[nThreads];
        final FileLocator[] serverFiles = new FileLocator[nThreads];
        // Computed in long to avoid int overflow; integer division drops the remainder. For
        // example, 1000 KB over 3 threads gives 341333 bytes each.
        final long bytesPerThread = kbSize * 1024L / nThreads;
        progressLog("action-test-multi-threaded-upload", nThreads);
        CountDownLatch finishedLatch = new CountDownLatch(nThreads);
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < nThreads; ++i) {
            final int threadNumber = i;
            threads[threadNumber] = new TestThread(threadNumber, finishedLatch,
                new UIUtilities.RunnableEx() {

                    @Override
                    public void run() throws Exception {
                        // Each thread uploads its share to its own server file; the per-thread
                        // TestResult is a throwaway, because only the combined wall time matters.
                        serverFiles[threadNumber]
                            = runUploadTest(bytesPerThread, rmiCommand, new TestResult());
                    }
                });
            threads[i].start();
        }
        // Returns once every thread has counted down, which each does in its finally block even
        // when its upload fails.
        finishedLatch.await();
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        for (TestThread thread : threads) {
            // After all threads have finished, the first stored failure in thread order is
            // rethrown on the calling thread.
            thread.checkException();
        }
        long durationMs = Math.max(System.currentTimeMillis() - startTime, 1);
        double upStreamTimeSec = durationMs / 1000.0;
        // Uses the full kbSize over the wall time of all threads together, so the value is an
        // aggregate rate.
        double upStreamRate = (kbSize) / upStreamTimeSec;
        return upStreamRate;
    }

    /**
     * Runs one task and keeps any exception for checkException instead of letting it end the
     * thread silently. It is a daemon thread, so a stuck upload does not keep the JVM alive.
     */
    private final class TestThread extends Thread {

        private final CountDownLatch latch;
        private final UIUtilities.RunnableEx task;
        /**
         * Written by the worker thread before it counts down the latch, and read by the caller
         * after await.
         */
        private volatile Exception exception;

        TestThread(int threadNumber, CountDownLatch latch, UIUtilities.RunnableEx task) {
            super("TestThread#" + threadNumber);
            setDaemon(true);
            this.latch = latch;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            }
            catch (Exception ex) {
                exception = ex;
            }
            finally {
                latch.countDown();
            }
        }

        public void checkException() throws Exception {
            if (exception != null) {
                throw exception;
            }
        }
    }
}
