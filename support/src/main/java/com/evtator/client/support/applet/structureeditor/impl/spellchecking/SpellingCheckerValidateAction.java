/*
 * Runs spell checking for a dirty text range in the background and reports back through a
 * CallBack. startValidation widens the range to whole paragraphs, copies that text from the
 * document, and schedules a SpellCheckTask on a private executor. That executor runs tasks one
 * after another on worker threads it starts as needed. Only the latest task is tracked: a new
 * request cancels the previous one, and a cancelled task reports nothing. On completion or failure
 * the task turns the active flag off, hands the result to the callback, and normally tells the
 * validator the action has finished.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import com.evtator.client.support.applet.misc.AbstractTask;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.ExecutorServiceTaskExecutor;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskExecutor;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

public class SpellingCheckerValidateAction implements ValidateAction, Disposable {

    /**
     * Each action owns its own AppletExecutor, so checks for one document queue behind each other;
     * dispose shuts it down.
     */
    private final TaskExecutor              executor =  new ExecutorServiceTaskExecutor(new AppletExecutor());
    private final SpellCheckingService      service;
    private final StyledDocument            document;
    private final String                    assetLanguage;
    private final CallBack                  callback;
    /**
     * Latest scheduled task, kept so it can be cancelled; startValidation overwrites it and
     * cancelBackgroundTask clears it.
     */
    private SpellCheckTask                  currentTask;


    public interface CallBack {

        /** Receive spelling validation result.
         *
         * @param validateRangeStart start offset of validated range
         * @param validateRangeEnd   end offset (documentPos exclusive) of validated range
         * @param result result information or null if there is no more spell checking result available */
        void handle(ValidateActionOwner validator, int validateRangeStart, int validateRangeEnd, SpellCheckingResult result);

        /**
         * Callback gets informed whether remote execution is active now or not.
         * Will be called with param true before start of remote execution and with param false
         * when result is present (or cancelled in the meantime).
         */
        void setSpellCheckingActive(boolean isActive);

    }


    public  SpellingCheckerValidateAction(SpellCheckingService service, StyledDocument document, String assetLanguage, CallBack callback) {
        this.service = service;
        this.document = document;
        this.assetLanguage = assetLanguage;
        this.callback = callback;
    }


    // implementation of ValidateAction
    @Override
    public void invalidate(ValidateActionOwner validator) {
        // Reports a null result over the whole document, which tells the callback to drop all
        // highlighting.
        callback.handle(validator, 0, document.getLength(), null);
    }

    @Override
    public void cancelBackgroundTask() {
        if (currentTask != null) {
            currentTask.cancel();
            // A cancelled task never reports, so the inactive flag is sent here instead.
            callback.setSpellCheckingActive(false);
            currentTask = null;
        }
    }

    @Override
    public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd) {
        // cancel any possibly existing task
        if (currentTask != null) {
            currentTask.cancel();
            // Cancels the previous task so only the newest check reports; the field is overwritten
            // below rather than cleared.
            callback.setSpellCheckingActive(false);
        }

        // submit full paragraphs
        Element pElement1 = document.getParagraphElement(dirtyRangeStart);
        // Widens to whole paragraphs so words cut at the dirty edges are checked whole: in "Hello
        // world\nFoo bar\n", dirty range 3..14 touches paragraphs 0..12 and 12..20, giving a check
        // range of 0..20.
        Element pElement2 = document.getParagraphElement(dirtyRangeEnd);
        int checkRangeStart = pElement1.getStartOffset();
        int checkRangeEnd = pElement2.getEndOffset();

        // execute spell checking
        currentTask = new SpellCheckTask(validator, service,
            document, checkRangeStart, checkRangeEnd, assetLanguage, callback);
        executor.scheduleTask(currentTask);
    }


    @Override
    public void dispose() {
        MiscUtil.dispose(executor);
    }


    // SpellCheckingAction task class
    private class SpellCheckTask extends AbstractTask {
        private final ValidateActionOwner   validator;
        private final SpellCheckingService  service;
        /**
         * Snapshot of the range taken on the calling thread when the task is built, so the worker
         * thread does not read the document.
         */
        private final String                text;
        private final int                   rangeStart;
        private final int                   rangeEnd;
        private final String                assetLanguage;
        private final CallBack              callback;
        /**
         * Written by main on the worker thread and read in handleTaskCompleted, possibly from
         * another thread, hence volatile.
         */
        private volatile SpellCheckingResult       result;

        public SpellCheckTask(ValidateActionOwner validator, SpellCheckingService service, Document document, int rangeStart, int rangeEnd, String assetLanguage, CallBack callback) {
            super("Check spelling");
            this.validator = validator;
            this.service = service;
            // A bad offset becomes an unchecked exception thrown out of startValidation.
            try { this.text = document.getText(rangeStart, rangeEnd - rangeStart); }
            catch (BadLocationException e) { throw new RuntimeException(e); }
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.assetLanguage = assetLanguage;
            this.callback = callback;
        }

        @Override
        public synchronized void cancel() {
            // Also cancels the service call itself, so a checkSpelling already in progress can end
            // early.
            if (service != null) service.cancel();
            super.cancel();
        }

        @Override
        public void main() throws Throwable {
            // A task cancelled while still waiting in the queue skips the service call.
            if (isCanceled()) return;
            // trigger spell checking
            result = service.checkSpelling(text, rangeStart, assetLanguage);
        }

        @Override
        public void handleTaskStarted(Task task) {
            callback.setSpellCheckingActive(true);
        }

        @Override
        public void handleTaskCompleted(Task task) {
            // Cancelled tasks stay silent, because whoever cancelled them has already sent the
            // inactive flag.
            if (isCanceled()) return;
            callback.setSpellCheckingActive(false);
            callback.handle(validator, rangeStart, rangeEnd, result);
            // a recoverable error triggers another validation, so the action is not finished yet
            if (!result.isError() || !result.isErrorRecoverable())
                validator.validateActionFinished();
        }

        @Override
        public void handleTaskFailed(Task task, String message, String detail) {
            if (isCanceled()) return;
            callback.setSpellCheckingActive(false);
            // The failure becomes an error result built from the message; the string concatenation
            // turns a null message into the text "null".
            callback.handle(validator, rangeStart, rangeEnd, new SpellCheckingResult("" + message));
            validator.validateActionFinished();
        }
    }


    /** This executor runs its tasks sequentially on a separate thread (asynchronously).
     * Every submitted task is accepted - no throttling. The thread that runs during
     * task processing gets started and finished as is required. */
    private static final class AppletExecutor implements Executor, Disposable {
        /**
         * Null means no worker thread is running; non-null means one is running, and new commands
         * wait here for the next batch.
         */
        private List<Runnable> waitingTaskList;
        private volatile boolean isShutDown;

        public AppletExecutor() {}

        @Override
        public synchronized void execute(Runnable command) {
            // After dispose, commands are dropped silently.
            if (isShutDown) return;
            if (waitingTaskList != null) waitingTaskList.add(command);
            else {
                waitingTaskList = new ArrayList<Runnable>();
                // No thread is running: start one for this command and create the list that marks
                // the executor as busy.
                new ExecutorThread(Collections.singletonList(command)).start();
            }
        }

        @Override
        public void dispose() {
            // Only sets a flag: the running thread stops before its next command, and nothing new
            // is accepted.
            isShutDown = true;
        }

        /**
         * Called by a worker as it ends. Under the same lock as execute, it starts a new thread
         * for everything queued in the meantime, or sets the list to null so the next execute
         * starts a thread.
         */
        private synchronized void executorThreadFinished() {
            if (waitingTaskList != null && waitingTaskList.size() > 0) {
                List<Runnable> commands = waitingTaskList;
                waitingTaskList = new ArrayList<Runnable>();
                new ExecutorThread(commands).start();
            }
            else waitingTaskList = null;
        }

        class ExecutorThread extends Thread {
            private List<Runnable> taskList;
            public ExecutorThread(List<Runnable> taskList) {
                // Copied into a mutable list because the finally block clears it, and the first
                // batch arrives as an immutable singleton list.
                this.taskList = new ArrayList<Runnable>(taskList);
            }
            @Override
            public void run() {
                try {
                    for (Runnable r : taskList) {
                        // Thread.interrupted also clears the interrupt flag; on shutdown or
                        // interrupt the rest of the batch is skipped.
                        if (isShutDown || Thread.interrupted()) break;
                        try {
                            r.run();
                        } catch (Throwable t) {
                            // A failing command is printed and the batch carries on.
                            t.printStackTrace();
                        }
                    }
                }
                finally {
                    taskList.clear();
                    taskList = null;
                    // Runs even after a break or an error, so queued commands still get a thread
                    // and the busy marker is reset.
                    executorThreadFinished();
                }
            }
        }
    }


}
