/*
 * Turns one configured direction into an action that delegates to the window's ItemIterateHandler
 * service. The direction is fixed at construction from the goto attribute. initPhase2 looks up the
 * handler and registers this action as its view, so the handler can call updateView to re-evaluate
 * the enabled state. Until a handler is set, the action does nothing and stays disabled.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI action for iterating items.
 */
public final class ItemIterateUIAction extends UIAction implements ActionView {

  public enum Goto {
    First, Previous, Next, Last
  }

  public interface ItemIterateHandler extends AppService {
    void first();
    void previous();
    void next();
    void last();
    boolean isFirstEnabled();
    boolean isPreviousEnabled();
    boolean isNextEnabled();
    boolean isLastEnabled();
    void addActionView(ActionView actionView);
  }

  private final Goto gotoItem;
  private ItemIterateHandler itemIterateHandler;

  /**
   * Creates a new ItemIterateUIAction
   *
   * @param appSession  the application session
   * @param window      the holding window
   * @param actionXml   the XML containing the configuration of the action
   */
  public ItemIterateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    final String attr = actionXml.get("@goto");
    // Any value other than first, previous or next, for example "end", falls through to Last.
    if (attr.equals("first")) {
      gotoItem = ItemIterateUIAction.Goto.First;
    } else if (attr.equals("previous")) {
      gotoItem = ItemIterateUIAction.Goto.Previous;
    } else if (attr.equals("next")) {
      gotoItem = ItemIterateUIAction.Goto.Next;
    } else {
      gotoItem = ItemIterateUIAction.Goto.Last;
    }
  }


  @Override
  public void initPhase2() {
    // The null check means repeated initPhase2 calls look up the handler and register with it only
    // once.
    if (itemIterateHandler == null) {
      itemIterateHandler = window.getService(ItemIterateHandler.class);
      itemIterateHandler.addActionView(this);
    }
    super.initPhase2();
  }


  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    if (itemIterateHandler == null) {
      return;
    }
    // Each direction maps to exactly one handler call.
    switch (gotoItem) {
      case First:
        itemIterateHandler.first();
        break;

      case Previous:
        itemIterateHandler.previous();
        break;

      case Next:
        itemIterateHandler.next();
        break;

      case Last:
        itemIterateHandler.last();
        break;

      default:
        break;
    }
  }

  @Override
  public boolean calculateEnabledState() {
    if (itemIterateHandler == null) {
      return false;
    }
    switch (gotoItem) {
      case First:
        return itemIterateHandler.isFirstEnabled();

      case Previous:
        return itemIterateHandler.isPreviousEnabled();

      case Next:
        return itemIterateHandler.isNextEnabled();

      case Last:
        return itemIterateHandler.isLastEnabled();

      // This case cannot be reached while the switch covers all four constants.
      default:
        return true;
    }
  }

  // implementation of ActionView
  @Override
  public void updateView() {
    // This is the hook registered with the handler in initPhase2; it re-evaluates the enabled
    // state through calculateEnabledState.
    updateEnabledState();
  }

}
