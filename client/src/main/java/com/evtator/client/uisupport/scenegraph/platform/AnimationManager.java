/*
 * Drives scene-graph animations and per-frame listeners from one Swing Timer: run registers and
 * initializes an animation, and each timer firing ticks every unfinished animation with one shared
 * timestamp, tells every listener the frame is complete, then drops finished animations. The timer
 * starts whenever an animation or listener is added while it is idle, and it stops only in
 * removeListener once the listener list is empty.
 */
package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimationListener;
import com.evtator.support.scenegraph.animation.SGAnimationManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

/**
 * A Swing Timer based animation manager
 *
 */
public class AnimationManager implements SGAnimationManager {
    /**
     * Lazily created by defaultInstance, which Java2DPlatform hands out as its default animation
     * manager.
     */
    private static AnimationManager defaultInstance;
    
    private final Timer timer;
    private List<SGAnimation> currentAnimations = MiscUtil.newArrayList();
    private List<SGAnimationListener> listeners = MiscUtil.newArrayList();
    
    public AnimationManager() {
        this(20);
    }

    /**
     * The Timer is built without a listener and gets the inner TimerActionListener afterwards, so
     * every firing reads this instance's two lists.
     */
    public AnimationManager(int intervalMS) {
        timer = new Timer(intervalMS, null);
        timer.addActionListener(new TimerActionListener());
    }

    public static AnimationManager defaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new AnimationManager();
        }
        return defaultInstance;
    }

    /**
     * Run a new animation
     */
    public void run(SGAnimation a) {
        this.currentAnimations.add(a);
        a.init();
        if (!this.timer.isRunning())
            this.timer.start();
    }
    
    /**
     * Add a listener that is called for every frame
     */
    @Override
    public void addListener(SGAnimationListener l) {
        this.listeners.add(l);
        
        if (!this.timer.isRunning())
            this.timer.start();
    }
    
    /**
     * Remove a previously added listener
     */
    @Override
    public void removeListener(SGAnimationListener l) {
        this.listeners.remove(l);
        if (this.listeners.size() == 0) {
            this.timer.stop();
        }
    }
    
    private class TimerActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            long currentTimeMS = System.currentTimeMillis();
            
            // Size is re-read on each pass, so animations appended during a tick are also ticked
            // in this same frame.
            for (int i=0; i<currentAnimations.size(); i++) {
                SGAnimation a = currentAnimations.get(i);
                if (!a.finished())
                    a.tick(currentTimeMS);
            }

            for (SGAnimationListener l: listeners) {
                l.frameCompleted();
            }
            
            // Walking backwards keeps the indices of not-yet-checked entries stable while finished
            // ones are removed.
            for (int i = currentAnimations.size()-1; i>=0; i--) {
                if (currentAnimations.get(i).finished()) {
                    currentAnimations.remove(i);
                }
            }
        }
    }
}
