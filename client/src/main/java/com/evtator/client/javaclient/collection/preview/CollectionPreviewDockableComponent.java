/*
 * Hosts a collection preview panel in a dockable window. init reads the preview type from
 * configuration, falling back to both PRINT and WEB when parsing fails. It also installs the
 * toolbar and registers a property listener and an image-scaling service. The panel is built
 * lazily, either when the Swing component is created or when the collection asset ref property
 * changes while the window is visible, and only once that ref is registered. Until then, the
 * scaling service answers with 1.0 and reports scaling as disabled.
 */
package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel.Type;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.docking.PropertyChangeListener;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Renders the preview as a docking component.
 * 
 */
public class CollectionPreviewDockableComponent extends AbstractDockableComponent
{
  /** Property key (value type is AssetRef) that must be set in the component context */
  public final static String PROPERTY_COLLECTION_ASSET_REF = "collectionAssetRef";

  protected MyCollectionPreviewPanel previewPanel;

  private Type[] types = new Type[] { Type.PRINT, Type.WEB };

  /**
   * Constructor.
   */
  public CollectionPreviewDockableComponent()
  {
    super(new JPanel(new BorderLayout()));
  }

  @Override
  public void dispose()
  {
    if (previewPanel != null)
    {
      previewPanel.dispose();
    }
  }

  @Override
  public void init(ComponentContext context) throws Exception
  {
    super.init(context);

    try
    {
      // A successful parse narrows the panel to the one configured type; on ParseException the
      // default pair from the field initializer stays in place.
      types = new Type[] { MiscUtil.getEnumConst(context.getConfig().getConfigXml().getAttr("type"), Type.class) };
    }
    catch (ParseException ex)
    {
      logger.log(Level.WARNING, "Cannot parse preview component type", ex); //$NON-NLS-1$
    }

    JPanel myPanel = (JPanel) getComponent();
    context.installToolbar(myPanel, BorderLayout.NORTH);

    context.registerService(PropertyChangeListener.class, new PropertyChangeListener()
    {
      @Override
      public void propertyChanged(String key, Object value)
      {
        // A change is ignored while the window is hidden; creation then waits for
        // createSwingComponent.
        if (getContext().getState().isVisible() && PROPERTY_COLLECTION_ASSET_REF.equals(key))
        {
          initPreviewPanel();
        }
      }
    });

    context.registerService(ImageScalingUIAction.ImageViewerWindow.class, new ImageScalingUIAction.ImageViewerWindow()
    {
      @Override
      public boolean canScaleImageToFit()
      {
        return true;
      }

      @Override
      public double getImageScaleFactor()
      {
        if (previewPanel != null)
        {
          return previewPanel.getPreviewScaleFactor();
        }
        else
        {
          return 1.0;
        }
      }

      @Override
      public boolean isImageScalingEnabled()
      {
        // All three conditions must hold, so scaling is off before the panel exists even while the
        // window is visible.
        return getContext().getState().isVisible() && previewPanel != null && previewPanel.isPreviewScalingEnabled();
      }

      @Override
      public void setImageScaleFactor(double scaleFactor)
      {
        if (previewPanel != null)
        {
          previewPanel.setPreviewScaleFactor(scaleFactor);
        }
      }
    });
  }

  @Override
  public JComponent createSwingComponent(DockingPanel dockingPanel, ComponentState state)
  {
    initPreviewPanel();
    return getComponent();
  }

  private void initPreviewPanel()
  {
    // The panel is built at most once; later changes to the collection property do not rebuild it.
    if (previewPanel == null)
    {
      AssetRef collectionAssetRef = (AssetRef) getContext().getProperty(PROPERTY_COLLECTION_ASSET_REF);
      // A missing or unregistered ref leaves previewPanel null, and a later property change can
      // retry.
      if (collectionAssetRef != null && collectionAssetRef.isRegistered())
      {
        // The panel is built with whatever types holds at this moment, as the inner class reads
        // the outer field in its constructor.
        previewPanel = new MyCollectionPreviewPanel(getController().getAppWindow(), getContext().getUIActionController(), new AssetRef[] { collectionAssetRef });
        previewPanel.ensurePreviewComponentCreated();
        JComponent panel = getComponent();
        panel.add(previewPanel, BorderLayout.CENTER);
        // The panel may be added after the container is already showing, so layout and painting
        // are refreshed by hand.
        panel.revalidate();
        panel.repaint();
      }
    }
  }

  protected class MyCollectionPreviewPanel extends CollectionPreviewPanel
  {

    public MyCollectionPreviewPanel(AppWindow appWindow, UIActionController uiActionController, AssetRef[] collectionAssetRefs)
    {
      super(appWindow, uiActionController, CollectionPreviewDockableComponent.this.types, collectionAssetRefs, null, false, false);
    }

    @Override
    public AXml getPreviewPrefElement()
    {
      // This is the same instance preferences XML that savePreferences passes to the panel, so
      // settings read and written by the panel stay in one element.
      return CollectionPreviewDockableComponent.this.getContext().getInstancePreferences();
    }

  }

  @Override
  public void savePreferences(AXml commonPrefXml, AXml instancePrefXml)
  {
    super.savePreferences(commonPrefXml, instancePrefXml);
    if (previewPanel != null)
    {
      // No panel-specific preferences are written when the panel was never created.
      previewPanel.savePreferences(instancePrefXml);
    }
  }
}
