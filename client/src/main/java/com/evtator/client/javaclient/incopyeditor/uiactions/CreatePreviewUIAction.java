/*
 * Starts creating a content preview in the Incopy editor's preview panel. Setup and notification
 * handling match the PDF action: it listens to the preview model's property set and observes
 * locked objects, recomputing its enabled state on each change. The action is disabled while the
 * model's preview-creation-running flag is set, and a localized state description explains why.
 * Otherwise the panel's canCreatePreview answer decides, and its handler may supply a message.
 * Performing the action commits pending changes, then asks the panel to create a preview. dispose
 * acts only once and drops both registrations.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.javaclient.contenteditor.CommittableService;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorPreviewComponent;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorWindow;
import com.evtator.client.javaclient.incopyeditor.preview.ContentPreviewModel;
import com.evtator.client.javaclient.incopyeditor.preview.PreviewPanel;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.applet.util.PropertySetListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * This action performs creation of content preview component when triggered.
 */
public class CreatePreviewUIAction extends UIAction implements PropertySetListener, Observer
{
	private CommittableService committable;
	private IncopyEditorPreviewComponent previewComponent;
	private PropertySet previewModelPropertySet;
	protected LockedObjects lockedObjects;

	public CreatePreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
	}

	@Override
	public void initPhase2()
	{
		super.initPhase2();
		this.committable = window.getService(CommittableService.class);
		if (component instanceof IncopyEditorPreviewComponent)
		{
			this.previewComponent = (IncopyEditorPreviewComponent)component;
			ContentPreviewModel previewModel = this.previewComponent.getContext().getService(ContentPreviewModel.class); 
			if (previewModel != null)
			{
				this.previewModelPropertySet = previewModel.getPropertySet();
				this.previewModelPropertySet.addListener(this);
			}
		}
		lockedObjects = getApplication().getLockedObjects();
		if (lockedObjects != null)
		{
			lockedObjects.addObserver(this);
		}
		update();
	}

	@Override
	public boolean calculateEnabledState()
	{
		// Without a committable service the action is always disabled, because uiActionPerformed
		// only acts when it can commit first.
		if (this.committable == null)
		{
			return false;
		}
		PreviewPanel previewPanel = this.previewComponent != null ? this.previewComponent.getPreviewComponentOpt() : null;
		if (previewPanel != null && this.committable != null)
		{
			// The locked asset is taken from the panel's own model, not from the context's
			// ContentPreviewModel service as in the PDF action.
			ContentPreviewModel previewModel = previewPanel.getModel();
			if (previewModel != null && this.lockedObjects != null && this.lockedObjects.isLocked(previewModel.getAssetRef()))
			{
				return false;
			}
		}
		// If there is no property set, the running flag counts as false.
		boolean previewCreationRunning = this.previewModelPropertySet != null && this.previewModelPropertySet.getBoolean(IncopyEditorWindow.PROPERTY_KEY_PREVIEW_CREATION_RUNNING);
		if (previewCreationRunning)
		{
			setStateDescription(this.appSession.getLocalizedString("incopy-editor-preview-being-created"));
			return false;
		}

		PreviewPanel previewComponentOpt = this.previewComponent != null ? this.previewComponent.getPreviewComponentOpt() : null;
		// The description is cleared before asking the panel, so an earlier message does not stay.
		// The handler below can set a new one while canCreatePreview runs.
		setStateDescription(null);
		
		boolean result = previewComponentOpt != null && previewComponentOpt.canCreatePreview(new Handler<String>()
		{
			@Override
			public void handle(String message)
			{
				setStateDescription(message);
			}
		});
		return result;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		PreviewPanel previewPanel = this.previewComponent != null ? this.previewComponent.getPreviewComponentOpt() : null;
		if (previewPanel != null && this.committable != null)
		{
			// Pending edits are committed before preview creation starts. Neither step runs if the
			// panel or the committable service is missing.
			this.committable.commitChanges();
			
			previewPanel.createPreview(null, true, null);
		}
	}
	
	

	@Override
	public void onPropertyChange(PropertySet propertySet, Key<?> key)
	{
		update();
	}

	private void update()
	{
		updateEnabledState();
	}
	
	@Override
	public void dispose()
	{
		// Makes dispose idempotent. Because super.dispose runs before the unregistering,
		// isDisposed is already true while the listeners are removed, so update(Observable,
		// Object) drops any notification that races with disposal.
		if (isDisposed())
		{
			return;
		}
		super.dispose();

		if (this.previewModelPropertySet != null)
		{
			this.previewModelPropertySet.removeListener(this);
			this.previewModelPropertySet = null;
		}
		if (this.lockedObjects != null)
		{
			this.lockedObjects.deleteObserver(this);
			// With the field null, a later calculateEnabledState skips the lock check instead of
			// querying a registry it no longer observes.
			this.lockedObjects = null;
		}
	}

	/**
	 * The LockedObjects handles states where assets are locked for processing.
	 */
	@Override
	public void update(final Observable o, final Object arg )
	{
		if (isDisposed())
		{
			return;
		}

		// Observer callbacks can come from any thread; the recompute is re-posted to the event
		// dispatch thread, and the re-run repeats the disposed check.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					update(o, arg);
				}
			});
			return;
		}

		if (window != null && window.isClosing())
		{
			return;
		}

		boolean newEnabledState;
		try
		{
			newEnabledState = calculateEnabledState();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in calculateEnabledState", e);
			newEnabledState = false;
		}
		setEnabled(newEnabledState);
	}
}
