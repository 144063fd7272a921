/*
 * Runs formatters over a list of candidate states, branching and pruning them as a backtracking
 * search. format copies and prepares one state, reuses a cached result list if the formatter gives
 * a key, and otherwise builds a one-element currentStateList that the formatter's format method
 * reshapes through call, tryCall, optCall, altCall, orElseCall, apply, fail and opt. Afterwards
 * finish runs on a copy of each result, and any state that throws Fail is dropped.
 * currentStateList is shared and overwritten by every nested format, so each combinator saves it
 * in a local before looping. The call path and nesting level only feed logging and the failure
 * reasons gathered between beginCheckFail and endCheckFail.
 */
package com.evtator.client.support.misc.formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FormatterEngine manages formatter calls, possibly creating multiple states (backtracking).
 * 
 * A formatter works with the code-internal (Java, C, etc.) call stack, so the engine does
 * not contain formatter list administration.
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class FormatterEngine<S extends IState<S>> {
    // Gates all logging here; log returns at once when false.
    public final boolean doLog;
    // Maps a formatter's cache key to its result list as it was before finish ran. One map serves
    // every formatter of this engine, so two formatters returning equal keys share results.
    private Map<Object, List<S>> cache = new HashMap<Object, List<S>>();
    // The states of the innermost running format call; every combinator replaces it with a new
    // list.
    private List<S> currentStateList;
    // Starts at -1 so the outermost logged formatter sits at level 0, which indent turns into no
    // leading blanks.
    private int formatNestingLevel = -1;
    // True while tryCall runs, because a failed branch there keeps its original state, so its Fail
    // from finish is neither logged nor recorded.
    private boolean insideTry = false;
    private List<String> failureReasons = new ArrayList<String>();
    // Stack of path descriptions, printed with each failure reason to show where it happened.
    private List<String> formatterCallPath = new ArrayList<String>();

    public FormatterEngine(boolean doLog) {
        this.doLog = doLog;
    }
    
    // Returns the surviving result states, each a fresh copy that passed finish; an empty list
    // means the formatter failed for this state.
    public List<S> format(S state, Formatter<S> formatter) {
        // Simply formats a state and returns the result
        String logDescription = formatter.logDescription();
        if (logDescription != null) {
            formatNestingLevel++;                
        }
        boolean callPathAdded = false;
        // A null description pushes a "..." marker, but only if the top is not already "...", so
        // nested unnamed formatters collapse into one marker; callPathAdded tells finally whether
        // to pop.
        String pathDescription = formatter.pathDescription();             
        if (pathDescription != null) {
            formatterCallPath.add(pathDescription);
            callPathAdded = true;
        } else if (formatterCallPath.size() == 0 || !"...".equals(formatterCallPath.get(formatterCallPath.size() - 1))) {
            formatterCallPath.add("...");
            callPathAdded = true;
        }
        try {
            // Prepare works on a copy, so neither prepare nor format can change the caller's
            // state.
            S preparedState = formatter.prepare(state.copy());
            Object cacheKey = formatter.cacheKey(preparedState);
            // A cache hit skips format and its logging entirely.
            List<S> result = cacheKey != null ? cache.get(cacheKey) : null;
            if (result == null) {
                List<S> stateList = new ArrayList<S>();
                stateList.add(preparedState);
                currentStateList = stateList;
                if (doLog && logDescription != null) {
                    log(">> " + logDescription);
                }                
                formatter.format(preparedState, this);
                // Read from the field, not from stateList, because the combinators called inside
                // format replace the field with new lists.
                result = currentStateList;
                if (doLog && logDescription != null) {
                    if (result.size() > 0) {
                        log("<< " + logDescription + " -> " + result.size() + " state(s)");                        
                    } else {
                        log("<< " + logDescription + " failed");                                                
                    }
                }
                if (cacheKey != null) {
                    cache.put(cacheKey, result);
                }
            }
            List<S> newResult = new ArrayList<S>();
            for (S r : result) {
                // Each result is copied before finish, so finish cannot alter cached states that a
                // later cache hit would reuse.
                r = r.copy();
                try {
                    // finish receives the original, unprepared state as its before-state.
                    formatter.finish(this, state, r);
                    newResult.add(r);
                } catch (Fail e) {
                    String message = e.getMessage();
                    if (!insideTry && doLog) {
                        log("** Fail: " + message);
                    }
                    if (!insideTry) {
                        failureReasons.add(message + " (" + formatterCallPath + ")");
                    }
                }
            }
            return newResult;
        } finally {
            if (logDescription != null) {
                formatNestingLevel--;
            }
            if (callPathAdded) {
                formatterCallPath.remove(formatterCallPath.size() - 1);
            }
        }
    }
    
    // Concatenates the results of each state, so states whose formatting fails vanish; for
    // example, two states yielding 3 and 0 results leave 3 states.
    public void call(Formatter<S> path) {
        // Calls a formatter for each existing state and drops unsuccessfully formatted states
        List<S> stateList = currentStateList;
        List<S> newStateList = new ArrayList<S>();
        for (S state : stateList) {
            newStateList.addAll(format(state, path));
        }
        currentStateList = newStateList;
        cleanStateList();
    }
    
    // Like call, but a state whose formatting yields nothing is kept unchanged; two states
    // yielding 0 and 2 results leave 3 states.
    public void tryCall(Formatter<S> path) {
        // Calls a formatter for each existing state and leaves unsuccessfully formatted states
        boolean savedInsideTry = insideTry;
        insideTry = true;
        try {
            List<S> stateList = currentStateList;
            List<S> newStateList = new ArrayList<S>();
            for (S state : stateList) {
                List<S> newState = format(state, path);
                if (newState.size() == 0) {
                    newStateList.add(state);
                } else {
                    newStateList.addAll(newState);
                }
            }
            currentStateList = newStateList;
            cleanStateList();
        } finally {
            insideTry = savedInsideTry;
        }
    }
    
    // Keeps each original state before its results; two states yielding one result each grow the
    // list to four.
    public void optCall(Formatter<S> path) {
        List<S> stateList = currentStateList;
        List<S> newStateList = new ArrayList<S>();
        for (S state : stateList) {
            // keep the unformatted state as well as the formatted ones
            newStateList.add(state);            
            List<S> newState = format(state, path);
            newStateList.addAll(newState);            
        }
        currentStateList = newStateList;
        cleanStateList();
    }

    public void altCall(List<Formatter<S>> formatters) {
        // call a list of formatters (alternatives, or) 
        List<S> stateList = currentStateList;
        List<S> newStateList = new ArrayList<S>();
        for (Formatter<S> formatter : formatters) {
            for (S state : stateList) {
                List<S> newState = format(state, formatter);                
                newStateList.addAll(newState);
            }
        }
        currentStateList = newStateList;
        cleanStateList();
    }
    
    // The second formatter runs only if the first leaves no state at all across the whole list,
    // not per state.
    public void orElseCall(Formatter<S> formatter1, Formatter<S> formatter2) {
        List<S> stateList = currentStateList;
        call(formatter1);
        if (currentStateList.size() > 0) {
            return;
        }
        // Restores the saved list, because call replaced it with the empty failed one.
        currentStateList = stateList;
        call(formatter2);
    }

    // Starts a new collection of failure reasons for endCheckFail to report.
    public void beginCheckFail() {
        failureReasons.clear();
    }
    
    // Prints and clears the reasons only when logging is on and no state is left; otherwise they
    // keep accumulating.
    public void endCheckFail(String msg) {
        if (doLog) {
            if (currentStateList.size() == 0) {
                log("No results [" + msg + "], reasons:");
                for (String r : failureReasons) {
                    log("-- " + r);
                }
                failureReasons.clear();
            }
        }
    }
    
    // Removes duplicates by reference identity (==), not equals, keeping the first occurrence.
    private void cleanStateList() {
        int sizeBefore = currentStateList.size();
        // Remove identical states
        for (int i = 0; i < currentStateList.size(); i++) {
            for (int j = currentStateList.size() - 1; j > i; j--) {
                if (currentStateList.get(i) == currentStateList.get(j)) {
                    currentStateList.remove(j);
                }
            }
        }
        // Removing duplicates always leaves at least one state, so an empty list here means an
        // invariant broke.
        if (sizeBefore > 0 && currentStateList.size() == 0) {
            throw new IllegalStateException("Assertion failed");
        }
    }
    
    // Runs op on a copy of each state, replacing the state on success and removing it on Fail. The
    // loop goes backwards so remove(i) never shifts states still to be visited. Unlike format, it
    // records reasons even inside tryCall.
    public void apply(Op<S> op) {
        for (int i = currentStateList.size() - 1; i >= 0; i--) {
            S state = currentStateList.get(i);
            try {
                state = state.copy();
                op.apply(this, state);
                currentStateList.set(i, state);
            } catch (Fail e) {
                String message = e.getMessage();
                if (doLog) {
                    log("** Fail: " + message);
                }
                failureReasons.add(message + " (" + formatterCallPath + ")");
                currentStateList.remove(i);
            }
        }
    }
    
    // Removes every current state and records msg once for each.
    public void fail(final String msg) {
        apply(new Op<S>() {
                @Override
                public void apply(FormatterEngine<S> engine, S state) throws Fail {
                    throw new Fail(msg);
                }
            });
    }
    
    public int formatNestingLevel() {
        return formatNestingLevel;
    }
    
    // Folds better over the list from left to right, so [a, b, c] becomes better(better(a, b), c);
    // lists of zero or one state stay as they are.
    public void opt(ObjFct<S> objFct) {
        if (doLog) {
            log("** Opt: " + currentStateList.size() + " states");
        }
        if (currentStateList.size() <= 1) {
            return;
        }
        S state = null;
        for (S state2 : currentStateList) {
            if (state == null) {
                state = state2;
            } else {
                state = objFct.better(state, state2);
            }
        }
        currentStateList.clear();
        currentStateList.add(state);
    }

    // Static cache of spaces, shared by all engines and grown ten blanks at a time.
    private static String blanks = "";
    // Level 12 grows blanks to 20 spaces and returns the first 12; a negative level is clamped to
    // 0.
    public String indent() {
        int level = formatNestingLevel;
        level = Math.max(0, level);
        while (blanks.length() < level) {
            blanks += "          ";
        }
        return blanks.substring(0, level);        
    }
    
    public void log(String msg) {
        if (!doLog) {
            return;
        }
        System.err.println(indent() + msg);
    }
}
