package com.evtator.client.javaclient.translation.uiactions;

import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.util.Observable;
import java.util.Observer;

/**
 * Base class for translation dialog actions. Registers itself as observer at the
 * translation model and recalculates the enabled state on every change.
 */
public abstract class TranslationUIAction extends UIAction implements Observer {
  
  private TranslationComponent component;
  
  /**
   * CTor.
   * 
   * @param appSession
   * @param window
   * @param actionXml
   */
  public TranslationUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }
  
  /**
   * Calculate state and disable/enable button.
   * 
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  public void update(Observable o, Object arg) {
    // Observer callbacks may arrive off the Swing thread; the recalculation calls the subclass's
    // calculateEnabledState on the EDT.
    CSSwingUtilities.invokeOnEDT(new Runnable() { // this executing is observed.
          
          public void run() {
            setEnabled(calculateEnabledState());
          }
        });
  }
  
  /** Find TranslationComponent and add this as observer. */
  public void initPhase2() {
    super.initPhase2();
    // Subclasses look up the same component into their own field; this private copy exists only
    // for observer registration and removal.
    this.component = this.window.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
    if (component != null) {
      this.component.getModel().addObserver(this);
    }
  }
  
  /**
   * Must mirror initPhase2: removes the observer so the model holds no reference to a disposed
   * action.
   */
  public void dispose() {
    super.dispose();
    if (this.component != null) {
      this.component.getModel().deleteObserver(this);
    }
  }
}
