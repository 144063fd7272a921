/*
 * Saves an AutoSaveAble component each time the recurring action runs, but only when the component
 * reports unsaved changes, and logs either outcome. The Disposable handed to init is kept so that
 * dispose can release it later, and getDelayMS reads its interval from the preferences.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.util.AutoSaveAble;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.util.PreferencesUtil;

import java.util.logging.Logger;

/**
 * This class is a recurring action which does an auto-save of an
 * AutoSaveAble
 */
public class AutoSaveAction implements RecurringActionSupport.RecurringAction, Disposable {

    private final static Logger logger = MiscUtil.getLogger();
    private final AutoSaveAble component;
    private Disposable disposable;

    public AutoSaveAction(AutoSaveAble component) {
        this.component = component;
    }

    /**
     * Stores the Disposable that dispose later releases, so init must come before dispose for that
     * handle to be released.
     */
    @Override
    public void init(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public int getDelayMS() {
        // Read from the preferences on every call, so a changed preference affects the next delay
        // without rebuilding the action.
        return PreferencesUtil.getAutoSaveDelayMs();
    }

    @Override
    public void execute() {
        // Returning early skips the save on runs where nothing was edited since the last save.
        if (!this.component.isChanged()) {
            log("Content not changed -> no autosave");
            return;
        }
        log("Perform autosave");
        this.component.save();
    }

    @Override
    public String getName() {
        return "Auto-save action for content app";
    }

    @Override
    public void dispose() {
        MiscUtil.dispose(disposable);
    }

    protected void log(String msg) {
        logger.info(msg);
    }
}
