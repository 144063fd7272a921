/*
 * Measures elapsed wall-clock time of a method in steps and logs each step's cumulative time and
 * its own duration. The constructor fixes the start time, and each stepEnd measures from the
 * previous step mark and then moves that mark. stepStart moves the mark without logging, so an
 * idle gap is left out of the next step's duration. A step that runs longer than a positive
 * expected maximum is logged at WARNING instead of the configured level.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.applet.util.Value;
import com.evtator.support.util.logging.CustomHandlerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Timing
{
    private static Logger timingLogger = Logger.getLogger(Timing.class.getName());
    private static Level timingLogLevel = CustomHandlerFactory.LEVEL_DEBUG;

    private String methodDescription;
    private Logger logger;
    private Level level;
    private long startTime;
    private long lastTime;

    public Timing(String methodDescr, Logger logger, Level level)
    {
        if (methodDescr == null) {
            // Frame 0 is this constructor and frame 1 the delegating short constructor, so frame 2
            // names the code that created the Timing; a direct call with a null description names
            // one frame higher.
            StackTraceElement ste = new Throwable().getStackTrace()[2];
            methodDescr = ste.getClassName() + "." + ste.getMethodName();
        }
        this.methodDescription = methodDescr;
        if (logger == null) {
            logger = timingLogger;
        }
        this.logger = logger;
        if (level == null) {
            level = timingLogLevel;
        }
        this.level = level;
        startTime = System.currentTimeMillis();
        // Zero means the first step is measured from construction.
        lastTime = 0;
    }

    public Timing() {
        this(null, null, null);
    }

    public Timing(String methodDescr) {
        this(methodDescr, null, null);
    }

     public Timing(Level level) {
        this(null, null, level);
    }

    public void stepEnd(String stepDescription) {
        stepEnd(stepDescription, -1);
     }

    public void stepEnd(String stepDescription, long maxExpectedDuration) {
        stepEnd(stepDescription, maxExpectedDuration, null);
    }

    public void stepEnd(String stepDescription, long maxExpectedDuration, Object info) {
        long time = System.currentTimeMillis() - startTime;
        long duration = time - lastTime;
        // A maximum of zero or less, such as the -1 default, never warns; with a maximum of 200, a
        // 350 ms step is logged at WARNING.
        final boolean isWarning = maxExpectedDuration > 0 && duration > maxExpectedDuration;
        lastTime = time;
        Level logLevel = isWarning ? Level.WARNING : level;
        // The message is built only when the chosen level would actually be logged.
        if(logger.isLoggable(logLevel)) {
            String infoStr = "";
            // A Value contributes its get() result instead of its own string form.
            if(info instanceof Value) {
                infoStr = ", " + ((Value) info).get();
            } else if (info != null) {
                infoStr = ", " + info;
            }
            logger.log(logLevel, "finished " + methodDescription + ": " + stepDescription + " at " + time + "ms, in " + duration + "ms" + infoStr);
        }
    }

    public void stepStart()
    {
        long time = System.currentTimeMillis() - startTime;
        lastTime = time;
    }
}
