/*
 * Base class for GUI editors bound to a Var. It listens to the Var so outside changes reach the
 * subclass through handleSettingChanged. It tells its own listeners when the user edits, and with
 * autoCommit on it first stores the edit. Writes made through setSettingValue mute that Var
 * listener, so a component does not hear its own change. dispose detaches the listener.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSettingComponent<S> implements SettingComponent, Disposable {

	private final Var<S> setting;

	protected List<Handler<Void>> listeners = new ArrayList<Handler<Void>>();
	private SettingListener settingListener;
	
	/**
	 * When false (the default), edits reach the setting only through an explicit storeSetting
	 * call, such as the dialog's OK.
	 */
	private boolean autoCommit;

	public AbstractSettingComponent(Var<S> setting) {
		this.setting = setting;
		this.settingListener = new SettingListener();
		this.setting.addChangeListener(settingListener);
	}

	/**
	 * @param f true if setting should be stored as soon as the underlying GUI component changes its content
	 */
	public void setAutoCommit(boolean f) {
		autoCommit = f;
	}
	
	@Override
	public Var<S> getSetting() {
		return setting;
	}

	@Override
	public void addChangeListener(Handler<Void> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChangeListener(Handler<Void> listener) {
		listeners.remove(listener);
	}

	/**
	 * Implementations should call this method when their GUI content is changed by user. 
	 */
    protected void fireContentChanged() {
    	// An invalid value is simply not stored, but listeners below still run, so a dialog can
    	// re-check validity and disable its OK button.
    	if (autoCommit) {
    		try {
    			storeSetting();
    		}
    		catch (InvalidValueException e) {
    			// ignore
    		}
    	}
    	for (Handler<Void> l : listeners) {
    		l.handle(null);
    	}
    }
    
    protected abstract void handleSettingChanged(S value);

    private class SettingListener implements VarChangeListener {
    	
    	/**
    	 * Toggled only by setSettingValue; while false, Var notifications are dropped.
    	 */
    	public boolean enabled = true;

    	@Override
		public void varChanged(IVar var) {
    		if (!enabled)
    			return;
    		handleSettingChanged(setting.getValue());
		}
    };
    
    protected void setSettingValue(S value) {
    	// temporarily disable listener on setting because changes are triggered by us 
    	settingListener.enabled = false;
    	// The finally block turns the listener back on even if setValue throws, so later outside
    	// changes are still shown.
    	try {
    		this.setting.setValue(value);
    	} finally {
    		settingListener.enabled = true;
    	}
    }
    
	@Override
	public void dispose() {
    	// Without this, the Var keeps a reference to this component through the listener.
    	setting.removeChangeListener(settingListener);
	}
}
