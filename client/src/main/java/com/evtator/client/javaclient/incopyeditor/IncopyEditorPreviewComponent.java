/*
 * Docking component that shows a preview panel for the ContentPreviewModel in its context and
 * exposes that panel through services. init reads the preview type (default "print") and an
 * auto-refresh flag from the component definition. It builds a PreviewPanel only when a model
 * exists and supports that type, then registers image-scaling, option-owner and refreshable
 * services that all cope with a missing panel. Refresh commits pending edits before it regenerates
 * the preview. Refresh is withheld while the asset is locked or a preview creation is flagged as
 * running. The panel is disposed when the component reaches a disposed state.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.javaclient.contenteditor.CommittableService;
import com.evtator.client.javaclient.incopyeditor.preview.ContentPreviewModel;
import com.evtator.client.javaclient.incopyeditor.preview.PreviewPanel;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.misc.OptionOwner;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;

/**
 * Docking framework component showing a preview of an incopy article.
 */
public class IncopyEditorPreviewComponent extends AbstractDockableComponent implements OptionOwner {

    public static final String COMPONENT_KEY = "incopy-editor-preview";

    /**
     * Set in init before createPreviewComponent reads it to pick and check the preview kind.
     */
    private CollectionPreviewPanel.Type type;
    private boolean refreshPreviewAutomatically;
    /**
     * Null when the context has no model or the model does not support the type; every registered
     * service checks this.
     */
    private PreviewPanel previewComponentOpt;

    public IncopyEditorPreviewComponent() {
        super(new TransparentPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        AXml componentDef = context.getComponentDefinition();
        // The config value is upper-cased before the enum lookup, so "print" becomes PRINT; a
        // value that matches no constant makes valueOf throw IllegalArgumentException out of init.
        type = CollectionPreviewPanel.Type.valueOf(componentDef.get("config@type", "print").toUpperCase());
        refreshPreviewAutomatically = componentDef.getBoolean("config@refresh-preview-automatically", true);

        ContentPreviewModel model = context.getService(ContentPreviewModel.class);
        // This must follow the two assignments above, because createPreviewComponent uses type and
        // refreshPreviewAutomatically.
        previewComponentOpt = createPreviewComponent(model);
        if (previewComponentOpt != null) {
        	getComponent().add(previewComponentOpt.getComponent(), BorderLayout.CENTER);
        }
        context.registerService(ImageScalingUIAction.ImageViewerWindow.class, new ImageScalingUIAction.ImageViewerWindow() {
			@Override
			public void setImageScaleFactor(double d) {
				// Without a panel, scale requests are dropped silently.
				if (previewComponentOpt == null) {
					return;
				}
				previewComponentOpt.setScaleFactor(d);
			}

			@Override
			public boolean isImageScalingEnabled() {
				return previewComponentOpt != null;
			}

			@Override
			public double getImageScaleFactor() {
				if (previewComponentOpt == null) {
					// Reports -1.0 when there is no panel; isImageScalingEnabled returns false in
					// that same case.
					return -1.0d;
				}
				return previewComponentOpt.getScaleFactor();
			}

			@Override
			public boolean canScaleImageToFit() {
				// Scale-to-fit is never offered for this preview.
				return false;
			}
		});
        
        context.registerService(OptionOwnerService.class, new OptionOwnerService() {
            @Override
            public IVar getOption(String id) {
            	// Goes through getOption, so only "preview-placement" gets a non-null result.
            	return IncopyEditorPreviewComponent.this.getOption(id);
            }
        });
        
        final CommittableService committable = context.getService(CommittableService.class);
        final ContentPreviewModel previewModel = context.getService(ContentPreviewModel.class);
        // The model's property set is captured once here and later read by isRefreshable to detect
        // a running preview creation.
        final PropertySet previewModelPropertySet;
        if (previewModel != null) {
        	previewModelPropertySet = previewModel.getPropertySet();
        } else {
        	previewModelPropertySet = null;
        }
        
        context.registerService(Refreshable.class, new Refreshable() {
            @Override
            public boolean isRefreshable() {
            	// Without a CommittableService, edits can't be committed before a refresh, so
            	// refresh is never offered.
            	if (committable == null) {
            		return false;
            	}
            	if (previewComponentOpt != null) {
                	// The lock check uses the panel's own model; if either that model or the
                	// application's LockedObjects is null, the lock check is skipped.
                	final ContentPreviewModel previewModel = previewComponentOpt.getModel();
                	LockedObjects lockedObjects = AbstractApplication.getInstance().getLockedObjects();
	                if ((previewModel != null) && (lockedObjects != null) && 
	                		lockedObjects.isLocked(previewModel.getAssetRef())) {
	                	return false;
	                }
            	}
            	// A true value under the window's preview-creation-running key blocks refresh
            	// until it is cleared.
            	if ((previewModelPropertySet != null) && previewModelPropertySet.getBoolean(IncopyEditorWindow.PROPERTY_KEY_PREVIEW_CREATION_RUNNING)) {
            		return false;
            	}
                // Once the checks above pass, the panel's canCreatePreview(null) decides.
                return (previewComponentOpt != null) && previewComponentOpt.canCreatePreview(null);
            }

            @Override
            public void refresh() {
                logger.info("Refresh preview");

                // Refresh does nothing unless both the panel and the committable service exist,
                // which matches the isRefreshable checks.
                if ((previewComponentOpt != null) && (committable != null)) {
	                // silently commit changes without asking the user
                	committable.commitChanges();
	                // Runs after the commit, so the new preview includes edits that were not yet
	                // saved.
	                previewComponentOpt.createPreview(null, true, null);
                }
            }
        });
        
        context.installToolbar(getComponent(), BorderLayout.NORTH);
    }

    private PreviewPanel createPreviewComponent(ContentPreviewModel model) {
        if (model == null) {
            return null;
        }

    	// When running as an applet, the panel uses its own progress bar.
    	boolean useOwnProgressBar = AppEnvironment.isApplet();
        // Returns null, and so produces no panel, when the model's supported types lack the
        // configured one.
        if (model.getSupportedPreviewTypes().contains(type)) {
            return new PreviewPanel(type, refreshPreviewAutomatically, this, model, useOwnProgressBar);
        }
        return null;
    }
    
    public void setPreviewPanelVisible(boolean f) {
    	// Only showing the panel forces its preview component to be created; hiding does nothing.
    	if (f && (previewComponentOpt != null)) {
    		previewComponentOpt.ensurePreviewComponentCreated();
    	}
    }
    

    /*======================================================================
     * GETTER / SETTER
     *======================================================================*/
    
    public PreviewPanel getPreviewComponentOpt() {
        return previewComponentOpt;
    }
    
    /*=======================================================================
     * OptionOwner Implementation
     *=======================================================================*/

    @Override
    public IVar getOption(String key) {
        // "preview-placement" is the only key answered; any other key, or a missing panel, yields
        // null.
        if ("preview-placement".equals(key)) {
            PreviewPanel previewComponent = getPreviewComponentOpt();
            if (previewComponent != null) {
                return previewComponent.getPlacementOption();
            }
        }
        return null;
    }
    
	@Override
	public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // The panel is disposed before the base class handles the state change.
        if (newState.isDisposed()) {
        	PreviewPanel previewComponent = getPreviewComponentOpt();
            if (previewComponent != null) {
            	previewComponent.dispose();
            }
        }
		super.componentStateChanged(oldState, newState);
	}
}
