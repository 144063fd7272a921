/*
 * Builds a menu of six lock and unlock commands for position, size and sequence on the selected
 * planning tiles. The menu is shown as a popup under a toolbar button, as a submenu of a regular
 * menu, or as a context submenu. Each command writes one attribute, either on the tile's element
 * or on its element relation. It writes to the temporary copy of the tile's asset held in the
 * planning model, then passes the affected asset refs to the model in one update. Every call to
 * loadMenuItems replaces the shared action fields and list, so later enabled-state refreshes act
 * on the most recently built menu.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Action that shows menu with actions lock/unlock position, size and sequence.
 */
public class LockingMenuUIAction extends PlanningUIAction {
  /**
   * Holds whichever submenu was built last by initMenuItem or initContextMenuItem2; each call
   * overwrites it.
   */
  private JMenu subMenu;
  private LockUnlockAction lockPosition;
  private LockUnlockAction unlockPosition;
  private LockUnlockAction lockSize;
  private LockUnlockAction unlockSize;
  private LockUnlockAction lockSequence;
  private LockUnlockAction unlockSequence;
  /**
   * Holds the six actions in menu order; it is rebuilt on every menu load and read by the context
   * submenu's listener.
   */
  private List<LockUnlockAction> actionList;
  
  /**
   * Selects which object carries the lock attribute: ELEMENT is used for size and sequence,
   * ELEMENT_REL for position.
   */
  private enum Slot { ELEMENT, ELEMENT_REL };
  
  public LockingMenuUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }
  
  @Override
  public boolean calculateEnabledState() {
    PlanningModel planningModel = planningModelRef.getService();
    // The inherited checks must pass first; this class then also requires online mode and writable
    // target planning.
    if (!super.calculateEnabledState()) {
      return false;
    }
    if (!appSession.isOnline()) {
      return false;
    }
    if (planningModel == null || !planningModel.isTargetPlanning() || planningModel.isReadOnlyPlanning()) {
      return false;
    }
    return true;
  }
  
  @Override
  public void planningUIActionPerformed(ActionEvent e, ActionStateListener uiAction) throws Exception {
    // The popup needs a component to anchor to, so events without a component source are ignored.
    if (e == null || !(e.getSource() instanceof JComponent)) {
      return;
    }
    JComponent newButton = (JComponent) e.getSource();
    JPopupMenu popup = new JPopupMenu();
    loadMenuItems(popup);
    // Anchoring at the button's height places the popup directly below the button.
    UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
  }
  
  @Override
  public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
    subMenu = new JMenu(this);
    subMenu.setText(getMenuText(itemXml, appManager));
    subMenu.setToolTipText(null);
    // The submenu takes the outer action's enabled state as it is when the menu is built.
    subMenu.setEnabled(isEnabled());
    menu.add(subMenu);
    loadMenuItems(subMenu);
    return subMenu;
  }
  
  @Override
  public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menu, AXml itemXml, AbstractApplication appManager) {
    subMenu = new JMenu(this);
    subMenu.setText(getMenuText(itemXml, appManager));
    subMenu.setToolTipText(null);
    subMenu.setEnabled(isEnabled());
    menu.add(subMenu);
    loadMenuItems(subMenu);
    // Only the context submenu refreshes its items on opening, because the selection may have
    // changed since the items were created.
    subMenu.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        // Iterates actionList as it stands at that moment, which is the list from the latest
        // loadMenuItems call.
        for (LockUnlockAction action: actionList) action.updateEnabledState();
      }
      
      @Override
      public void menuDeselected(MenuEvent e) {
      }
      
      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    return subMenu;
  }
  
  @Override
  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
    PopupButton button = new PopupButton(this);
    return initToolBarItem2(button, toolBar, itemXml, appManager);
  }
  
  @Override
  public boolean hasMenu() {
    return true;
  }
  
  private void loadMenuItems(JComponent menu) {
    // Clearing first keeps repeated loads into the same component from stacking duplicate items.
    menu.removeAll();
    // create actions here (not in the constructor or in the initMenuItem) 
    lockPosition = new LockUnlockAction("planning-lock-position-title", Slot.ELEMENT_REL, "islocked", true);
    unlockPosition = new LockUnlockAction("planning-unlock-position-title", Slot.ELEMENT_REL, "islocked", false);
    lockSize = new LockUnlockAction("planning-lock-size-title", Slot.ELEMENT, "is_geometry_locked", true);
    unlockSize = new LockUnlockAction("planning-unlock-size-title", Slot.ELEMENT, "is_geometry_locked", false);
    lockSequence = new LockUnlockAction("planning-lock-sequence-title", Slot.ELEMENT, "is_sequence_locked", true);
    unlockSequence = new LockUnlockAction("planning-unlock-sequence-title", Slot.ELEMENT, "is_sequence_locked", false);
    actionList = Arrays.asList(lockPosition, unlockPosition, lockSize, unlockSize, lockSequence, unlockSequence);
    for (LockUnlockAction action : actionList) {
      JMenuItem menuItem = new JMenuItem(action);
      menuItem.setText(action.getText());
      menuItem.setToolTipText(null);
      menu.add(menuItem);
    }
  }
  
  /**
   * One menu command that sets a fixed attribute to a fixed boolean on the chosen slot of every
   * selected tile.
   */
  private class LockUnlockAction extends AbstractAction {
    private String text;
    private Slot slot;
    private String attribute;
    private boolean value;
    
    public LockUnlockAction(String text, Slot slot, String attribute, boolean value) {
      // The constructor argument is a resource key; only its localized text is kept.
      this.text = appSession.getLocalizedString(text);
      this.slot = slot;
      this.attribute = attribute;
      this.value = value;
    }
    
    public String getText() {
      return text;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      PlanningModel planningModel = planningModelRef.getService();
      if (planningModel == null) {
        return;
      }
      Set<AssetRef> changedAssetRefs = new HashSet<AssetRef>();
      Tile[] selectedTiles = planningModel.getSelectedTiles();
      for (Tile tile : selectedTiles) {
        if (tile == null || tile.getAsset() == null) {
          continue;
        }
        // Tiles are mapped to the model's temporary asset refs by asset id; tiles without one are
        // skipped with a warning.
        AssetRef assetRef = planningModel.getAssetRefTreeMap().get(tile.getAsset().getId());
        if (assetRef == null) {
          logger.warning("Temp assetRef not found for selected tile");
          continue;
        }
        // The ref is collected even when no slot object is found, so it is still part of the
        // update.
        changedAssetRefs.add(assetRef);
        DataObject<?> pqe = getPQE(tile);
        if (pqe != null) {
          pqe.xml().setAttr(attribute, value);
        }
      }
      // All changed refs go to the model together, so several selected tiles cause a single
      // update.
      planningModel.updateAssets(changedAssetRefs, true, null);
    }

    public void updateEnabledState() {
      setEnabled(calculateEnabledState());
    }

    /**
     * The command is enabled only if at least one selected tile has a different value. For
     * example, with two tiles where one is locked and one has no attribute, both lock and unlock
     * are enabled.
     */
    private boolean calculateEnabledState() {
      PlanningModel planningModel = planningModelRef.getService();
      if (planningModel == null) {
        return false;
      }
      Tile[] selectedTiles = planningModel.getSelectedTiles();
      for (Tile tile : selectedTiles) {
        DataObject<?> pqe = getPQE(tile);
        if (pqe != null) {
          // A missing attribute reads as 0 and so counts as unlocked; only the integer 1 counts as
          // locked.
          boolean value2 = pqe.xml().getAttrInt(attribute, 0) == 1;
          if (value != value2) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Finds the object in the temporary asset that corresponds to the tile's slot. It returns null
     * whenever the tile, its asset, the model, the temporary ref or the tile's element or relation
     * is missing.
     */
    private DataObject<?> getPQE(Tile tile) {
      if (tile == null || tile.getAsset() == null) {
        return null;
      }
      PlanningModel planningModel = planningModelRef.getService();
      if (planningModel == null) {
        return null;
      }
      AssetRef assetRef = planningModel.getAssetRefTreeMap().get(tile.getAsset().getId());
      if (assetRef == null) {
        return null;
      }
      DataObject<?> pqe = null;
      switch (slot) {
        case ELEMENT:
          AssetElement element = tile.getElement();
          if (element != null) {
            // The element is located in the temporary structure by its type and index, not by
            // object identity.
            AssetElement tempElement = assetRef.getAsset().struct().getAssetElementByIndex(element.getType(), element.getIdx());
            pqe = tempElement;
          }
          break;
        case ELEMENT_REL:
          ChildAssetElementRel rel = tile.getElementRel();
          if (rel != null) {
            // The parent-side relation is matched using the child relation's indexes, parent
            // asset, parent version and type.
            ParentAssetElementRel tempRel = AssetUtil.getParentAssetElementRel(assetRef.getAsset(), rel.getChildIdx(), rel.getParentAsset(), rel.getParentCurrversion(), rel.getParentIdx(), rel.getType(), rel.getRelIdx());
            pqe = tempRel;
          }
          break;
        default:
          throw new RuntimeException("unreachable");
      }
      return pqe;
    }
  }
}
