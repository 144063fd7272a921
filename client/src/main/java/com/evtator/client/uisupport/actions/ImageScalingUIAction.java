/*
 * Builds a scale-factor option from the action's comma-separated "scale-list" attribute and offers
 * it both as toolbar selectors and as a radio-button submenu, passing any chosen factor to the
 * window's ImageViewerWindow service. Changes to the option reach the viewer through the option's
 * change listener and scaleFactorChanged. refresh reads the viewer's current factor back into the
 * option and shows or hides the selectors. Each toolbar selector is kept in scaleSelectors so
 * refresh can update it and dispose can release it. The submenu goes around the option and
 * rebuilds its items from the viewer's factor each time it opens.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * UI action to provide a drop down menu to set the scale factor of images.
 */
public class ImageScalingUIAction extends UIAction {

  /**
   * Service for image viewer windows.
   */
  public interface ImageViewerWindow extends AppService {
    /**
     * refresh, calculateEnabledState and createCustomToolbarComponent check this to decide whether
     * the action is enabled and whether the selectors are shown.
     */
    boolean isImageScalingEnabled();

    double getImageScaleFactor();

    void setImageScaleFactor(double scaleFactor);

    boolean canScaleImageToFit();
  }

  /** User selectable image scales. */
  private final ListItemOption<Double> scaleOption;
  /** List of all image scale selectors.*/
  private List<ListItemSelector<Double>> scaleSelectors = MiscUtil.newArrayList();

  /**
   * Creates a new ImageScalingUIAction
   *
   * @param appSession  the application session
   * @param window      the holding window
   * @param actionXml   the XML containing the configuration of the action
   */
  public ImageScalingUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // The default gives 25%, 50%, 75%, 100%, 200% and one fit entry; a token that is not an
    // integer makes Integer.valueOf throw NumberFormatException and stops construction.
    String scalesList = actionXml.getAttr("scale-list", "25,50,75,100,200,-1");
    StringTokenizer tokenizer = new StringTokenizer(scalesList, ",");
    ListItemOption.ItemList<Double> scaleList = ListItemOption.ItemList.create();
    int i = 0;
    while (tokenizer.hasMoreTokens()) {
      final String name = tokenizer.nextToken().trim();
      // For example, the token "75" becomes the value 0.75 with the label "75%", and "0" becomes
      // 0.0.
      int percent = Integer.valueOf(name);
      if (percent >= 0) {
        scaleList.addValue(Double.valueOf(percent / 100.0), name + "%");
      } else {
        // negative entries stand for the full screen (fit) scale
        scaleList.addValue(Double.valueOf(-1), appSession.getLocalizedString("assetpreview-fullscreen"));
      }
      i++;
    }
    // Passes 1.0 as the option's starting value, which matches the "100" entry of the default
    // list.
    scaleOption = scaleList.createOption(Double.valueOf(1.0));
    scaleOption.addChangeListener(new VarChangeListener() {
      @Override
      public void varChanged(IVar var) {
        // Uses 1.0 as the fallback when the option holds no value.
        scaleFactorChanged(scaleOption.getValue(Double.valueOf(1.0)));
      }
    });

  }

  private ImageViewerWindow getImageViewerService() {
    return window.getService(ImageViewerWindow.class);
  }

  @Override
  public void refresh() {
    ImageViewerWindow viewer = getImageViewerService();
    if (viewer != null) {
      double currScale = 1.0;
      try {
        currScale = viewer.getImageScaleFactor();
      } catch (final NullPointerException e) {
        logger.log(Level.WARNING, "cannot get current scale value: " + currScale + " (" + e.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      final Double currentValue = scaleOption.getValue();
      // currentValue is unboxed for the comparison, so equal numbers match; when they agree, the
      // update is skipped and the change listener is not triggered, so nothing is sent back to the
      // viewer.
      if (currentValue == null || currentValue != currScale) {
        // A value that cannot be set is only logged, so refresh still goes on to update the
        // selectors and the base class.
        try {
          scaleOption.setValue(currScale);
        } catch (final IllegalArgumentException e) {
          logger.log(Level.WARNING, "cannot set current scale value: " + currScale + " (" + e.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
    // A selector is hidden when there is no viewer service or when scaling is disabled.
    for (ListItemSelector<Double> selector: scaleSelectors) {
      selector.setVisible(viewer != null && viewer.isImageScalingEnabled());
    }
    super.refresh();
  }

  @Override
  public boolean calculateEnabledState() {
    ImageViewerWindow viewer = getImageViewerService();
    return viewer != null ? viewer.isImageScalingEnabled() : false;
  }

  @Override
  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
    // Goes through createCustomToolbarComponent so the new selector is also tracked in
    // scaleSelectors.
    JComponent comp = createCustomToolbarComponent();
    toolBar.add(comp);
    return comp;
  }

  @Override
  public JComponent createCustomToolbarComponent() {
    ListItemSelector<Double> scaleSelector = ListItemSelector.create(scaleOption);
    // Capping the maximum size at the preferred size stops box-style toolbar layouts from
    // stretching the selector.
    scaleSelector.setMaximumSize(scaleSelector.getPreferredSize());
    ImageViewerWindow viewer = getImageViewerService();
    scaleSelector.setVisible(viewer != null && viewer.isImageScalingEnabled());
    scaleSelectors.add(scaleSelector);
    return scaleSelector;
  }

  @Override
  public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
    final JMenu subMenu = new JMenu(this);
    subMenu.addMenuListener(new MenuListener() {

      @Override
      public void menuSelected(MenuEvent e) {
        ImageViewerWindow viewer = getImageViewerService();
        if (viewer != null) {
          // The items are rebuilt on each open so the check mark follows the viewer's current
          // factor; with no viewer, the previous items stay.
          subMenu.removeAll();
          double currScale = viewer.getImageScaleFactor();
          for (ListItemOption.Item<Double> item : scaleOption.getItems()) {
            String label = item.toString();
            final Double value = item.getValue();
            JMenuItem menuItem = subMenu.add(new JRadioButtonMenuItem(label));
            // Uses exact double equality: a current factor of 0.75 checks "75%", and the fit entry
            // is checked only when the viewer reports -1.
            if (value != null && currScale == value) {
              menuItem.setSelected(true);
            }
            menuItem.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                // Sends the value straight to the viewer without updating scaleOption; the toolbar
                // selectors catch up on the next refresh.
                scaleFactorChanged(value);
              }
            });
          }
        }
      }

      @Override
      public void menuDeselected(MenuEvent e) {
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    menu.add(subMenu);
    return subMenu;
  }

  @Override
  public void uiActionPerformed(ActionEvent e) {
    // not used
  }

  private void scaleFactorChanged(Double scale) {
    // A null value is ignored, and nothing happens when there is no viewer service.
    if (scale != null) {
      ImageViewerWindow viewer = getImageViewerService();
      if (viewer != null) {
        logger.info("set new scale factor: " + scale);
        viewer.setImageScaleFactor(scale);
      }
    }
  }

  @Override
  public boolean useCustomToolbarComponent() {
    return true;
  }

  @Override
  public void dispose() {
    for (ListItemSelector<Double> selector: scaleSelectors) {
      selector.dispose();
    }
    // Clearing the list after disposal keeps a later refresh from touching selectors that have
    // been released.
    scaleSelectors.clear();
    super.dispose();
  }


}
