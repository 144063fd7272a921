/*
 * Offers a popup selector of three sheet bindings, with values 0, 1 and 2 and localized labels,
 * and lets callers set or read the chosen binding by its integer value. The list is built once in
 * the constructor and handed to the popup through getItems. The popup made in createPopupComponent
 * holds the visible selection. The action is enabled only when its window is writable and the base
 * class also allows it, and a refresh is queued after second-phase initialization.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.PopupUIAction;
import com.evtator.client.uisupport.actions.SelectorPopupComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class SheetBindingUIAction extends PopupUIAction<SheetBindingUIAction.SheetBinding>
{
  /**
   * Fixed list of the three bindings; its order is the order in which they are offered.
   */
  final private List<SheetBinding> items = new ArrayList<SheetBinding>(3);

  /**
   * Create a new UIAction for sheet binding.
   * 
   * @param appSession the application session
   * @param window the window that this action is used in
   * @param actionXml the xml with the action definition
   */
  public SheetBindingUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);

    items.add(new SheetBinding(appSession.getLocalizedString("planning-sheetsdialog-sheetbinding-0", new Object[0]), 0));
    items.add(new SheetBinding(appSession.getLocalizedString("planning-sheetsdialog-sheetbinding-1", new Object[0]), 1));
    items.add(new SheetBinding(appSession.getLocalizedString("planning-sheetsdialog-sheetbinding-2", new Object[0]), 2));
  }

  @Override
  protected PopupComponent<SheetBinding> createPopupComponent(Collection<SheetBinding> items, SheetBinding selectedItem)  
  {
    SelectorPopupComponent<SheetBinding> comp = new SelectorPopupComponent<SheetBinding>(this, items, selectedItem);
    return comp;
  }

  @Override
  public void initPhase2()
  {
    super.initPhase2();
    // Refresh is deferred to a later turn of the Swing event queue, so it runs after the base
    // second-phase initialization has returned.
    SwingUtilities.invokeLater(new Runnable()
    {  
      @Override
      public void run()
      {
        refresh();
      }
    });
  }

  @Override
  public boolean calculateEnabledState()
  {
    return !getAbstractWindow().isReadOnly() && super.calculateEnabledState();
  }

  @Override
  protected void executeAction(SheetBinding selectedItem)
  {
  }

  @Override
  protected Collection<SheetBinding> getItems()
  {
    return items;
  }
  
  /**
   * Pairs a display label with its binding number. Equality and hashing use only the number, so
   * two options with different labels but the same value count as the same selection.
   */
  final class SheetBinding
  {
    public final String name;
    public final int value;
    private SheetBinding(String sheetBindingName, int sheetBinding)
    {
      name = sheetBindingName;
      value = sheetBinding;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == this)
        return true;
      if (!(obj instanceof SheetBinding))
        return false;
      return ((SheetBinding) obj).value == value;
    }

    @Override
    public int hashCode() 
    {
      return value;
    }
    
    @Override
    public String toString()
    {
      return name;
    }
    
  }

  public void setSheetBinding(int value)
  {
    // Linear search by value. A value with no matching option, such as 5, leaves the current
    // selection unchanged.
    for (SheetBinding item : items)
    {
      if (item.value == value)
      {
        ((SelectorPopupComponent)popupComponent).setSelectedValue(item);
        return;
      }
    }
  }

  public int getSheetBinding()
  {
    // With nothing selected the result is 0, which is also the value of the first binding.
    if (currentItem == null)
    {
      return 0;
    }
    
    return (currentItem).value;
  }
  
}
