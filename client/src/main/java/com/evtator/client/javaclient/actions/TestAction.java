/*
 * Simulates a long-running action to exercise progress reporting. A top-level run steps the bar
 * through ten one-second steps, runs a nested instance of itself as a sub action, drives a child
 * progress for five seconds, and then finishes with steps 16 to 20. A nested instance only shows
 * an indeterminate message for five seconds. An interrupt during any sleep becomes a
 * UserCancelledException.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.util.Debug;

import java.util.logging.Logger;

/**
 * Test action.
 */
public class TestAction extends Action {

	private final Logger logger = Debug.logger();
    /**
     * Initialised after the super constructor has run, so getID() is available and the text is
     * fixed once per instance.
     */
    private String description = "Test#" + getID();
    private boolean isSubAction;
    
    public TestAction(ApplicationSession appSession, AssetRef[] assetRefs) {
      super(appSession);
  	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
	    try {
            if (isSubAction) {
                executeSubAction();
                return;
            }
    		Progress p = getProgressListener();
    		Debug.log("TestAction called: " + this);

    		setIndeterminate(false);
    		for (int i = 1; i <= 10; i++) {
    			// 0.05 * i yields 0.05 to 0.5 for steps 1 to 10, and the later loop yields 0.8 to
    			// 1.0 for steps 16 to 20.
    			p.progress(0.05f * i);
    			p.progressMessage("Step " + i);
    			Thread.sleep(1000);
    		}
            TestAction subAction = new TestAction(appSession, null);
            // Set before executeNextEx, so the nested run takes the short branch at the top of
            // execute instead of repeating the whole sequence.
            subAction.isSubAction = true;
            executeNextEx(subAction);

    		p.setIndeterminate(false);
    		Thread.sleep(3000);
    		
    		Progress cp = p.createChildProgress("info");
    		for (int i = 1; i <= 5; i++) {
    			// The child progress runs 0.2, 0.4 and so on up to 1.0, one step per second.
    			cp.progress(0.2f * i);
    			Thread.sleep(1000);
    		}
    		cp.progressEnd();
    		Thread.sleep(3000);

    		for (int i = 16; i <= 20; i++) {
    			p.progress(0.05f * i);
    			p.progressMessage("Step " + i);
    			Thread.sleep(1000);
    		}

    	} catch (InterruptedException e) {
    	    // Catching InterruptedException clears the interrupt flag, so this five-second pause
    	    // runs fully unless the thread is interrupted again.
    	    Thread.sleep(5000);
    		throw new UserCancelledException();
    	}
	}

	private void executeSubAction() throws Exception {
        setIndeterminate(true);
        progressMessage("A sub action ABCDEFGHIJKLMNOPQRSTUVWXYZ...");
        Thread.sleep(5000);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Logs only after the base class has handled the cancel.
        logger.info("TestAction [" + getID() + "] CANCEL");
    };
    
    @Override
    public String getDescription() {
    	return description;
    }
}
