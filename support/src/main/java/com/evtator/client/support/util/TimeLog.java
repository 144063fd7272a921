package com.evtator.client.support.util;

import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TimeLog traces used time. It can be used directly or via the convenience
 * methods {@link #begin(Object, String)} and {@link #end()} if tracing is
 * enabled.
 *
 */
public final class TimeLog
{
    /**
     * TimeLog log level for slow traces. These traces are logged if client is started
     * with log level FINER and the used time is long (&gt;=WARNING_LIMIT_MS).
     * <p>
     * They are to add focus to traces with very long running time.
     */
    public static Level LEVEL_TWARN = new Level("TWARN", Level.WARNING.intValue() + 31) {};

    private static final long WARNING_LIMIT_MS = 1000;
    private static final Logger logger = Logger.getLogger(TimeLog.class.getName());
    /**
     * Registry keyed by thread name, filled from initialValue below; a later thread with the same
     * name replaces the earlier entry.
     */
    private static final Map<String, TimeLog> allTimeLoggers = Collections.synchronizedMap(new HashMap<String, TimeLog>());
    /**
     * Instance for each thread using a TimeLog.
     */
    private static final ThreadLocal<TimeLog> timeLoggers = new ThreadLocal<TimeLog>() {
        @Override
        protected TimeLog initialValue()
        {
            // Runs once per thread on its first get(), so each thread owns one stack and nesting
            // never mixes across threads.
            String threadName = Thread.currentThread().getName();
            TimeLog timeLog = new TimeLog(threadName);
            allTimeLoggers.put(threadName, timeLog);
            return timeLog;
        }
    };

    /**
     * Log record. It corresponds to a {@link TimeLog#logBegin(Class, String)} - {@link TimeLog#logEnd(String)} pair.
     * It stores the class information and method name used on "begin" and the start time.
     * At the end, any extra message and the used time are logged.
     */
    private static final class LogRecord
    {
        /** The class for which tracing is done (usually calling class). */
        Class<?> theClass;
        /** Method name to trace. */
        String message;
        /** The (absolute) start time in ms. */
        long startTime;

        LogRecord(Class<?> theClass, String message)
        {
            this.theClass = theClass;
            this.message = message;
            this.startTime = System.currentTimeMillis();
        }
    }

    private String name;
    private Stack<LogRecord> stack;


    private TimeLog(String name)
    {
        this.name = name;
        this.stack = new Stack<LogRecord>();
    }

    /**
     * Get TimeLog instance for current thread.
     * @return Instance to be used to trace method time usage.
     */
    public static TimeLog get()
    {
        return timeLoggers.get();
    }

    /**
     * Check if TimeLog tracing is enabled.
     * @return <code>true</code>=tracing enabled.
     * @see Logger#isLoggable(Level)
     */
    public static boolean isEnabled()
    {
        return logger.isLoggable(Level.FINER);
    }

    /**
     * Start tracing time usage for the given object and a message (e.g. method name).
     * @param theObject The object for which tracing is done (usually calling class).
     * @param message Method name to trace.
     */
    public static void begin(Object theObject, String message)
    {
        begin(theObject.getClass(), message);
    }

    /**
     * Start tracing time usage for the given class and a message (e.g. method name).
     * @param theClass The class for which tracing is done (usually calling class).
     * @param message Method name to trace.
     */
    public static void begin(Class<?> theClass, String message)
    {
        // When FINER is off nothing is pushed, so a begin made while disabled and an end made
        // after enabling meet an empty stack and are ignored.
        if (isEnabled()) {
            TimeLog timeLog = TimeLog.get();
            timeLog.logBegin(theClass, message);
        }
    }

    /**
     * End tracing of method time usage.
     * Corresponds to a previous begin call.
     */
    public static void end()
    {
        end(null);
    }

    /**
     * End tracing of method time usage with extra information (as string).
     * Corresponds to a previous begin call.
     * @param message Extra information to log. May be <code>null</code> or empty.
     */
    public static void end(String message)
    {
        if (isEnabled()) {
            TimeLog timeLog = TimeLog.get();
            // An empty extra message is treated like null so the ending line carries no trailing "
            // - ".
            if (message != null && message.length() == 0) {
                message = null;
            }
            timeLog.logEnd(message);
        }
    }

    /** Called at the start of tracing. Logs using {@link Logger#finer(String)} (level {@link Level#FINER}). */
    private void logBegin(Class<?> theClass, String message)
    {
        // Depth is read before the push, so a top-level begin gets no indent and its matching end,
        // read after the pop, gets the same indent.
        int level = stack.size();
        logger.finer(indent(level) + "[" + name + ":" + theClass.getSimpleName() + "] - begin >> " + message);
        stack.push(new LogRecord(theClass, message));
    }

    /**
     * Called at the end of tracing. It logs the remaining pending trace message (from {@link #logBegin(Class, String)}
     * followed by the used time.
     * <p>
     * The trace is either logged with level {@link Level#FINER} or, in case of a long duration (&gt;=WARNING_LIMIT_MS),
     * it is logged as {@link #LEVEL_TWARN}.
     *
     * @param message Extra information to log. May be <code>null</code>.
     */
    private void logEnd(String message)
    {
        try {
            // An end without a pending begin throws EmptyStackException here, which is caught
            // below so unbalanced calls never reach the caller.
            LogRecord record = stack.pop();
            int level = stack.size();
            long delta = System.currentTimeMillis() - record.startTime;
            // For example, 999 ms stays at FINER while 1000 ms is raised to LEVEL_TWARN, which is
            // above WARNING and therefore logged under stricter logger settings.
            Level logLevel = delta < WARNING_LIMIT_MS ? Level.FINER : LEVEL_TWARN;
            if (message == null) {
                logger.log(logLevel, indent(level) + "[" + name + ":" + record.theClass.getSimpleName() + "] - end: " + delta + " ms >> " + record.message);
            }
            else {
                logger.log(logLevel, indent(level) + "[" + name + ":" + record.theClass.getSimpleName() + "] - end: " + delta + " ms >> " + record.message + " - " + message);
            }
        }
        catch (EmptyStackException e) {
            // No pending trace - ignored
        }
    }

    /** Return prefix spaces according to (nesting) level. */
    private String indent(int level)
    {
        // Two spaces per level; levels 0 to 2 return literals to skip building a string for the
        // common shallow case.
        if (level == 0) {
            return "";
        }
        else if (level == 1) {
            return "  ";
        }
        else if (level == 2) {
            return "    ";
        }
        else {
            StringBuilder buf = new StringBuilder("      ");
            // Starts at six spaces for level 3 and adds two for each level above, so level 5 gives
            // ten spaces.
            while (level-- > 3) {
                buf.append("  ");
            }
            return buf.toString();
        }
    }
}
