/*
 * Creates a PDF from the Incopy editor's preview panel. initPhase2 collects the committable
 * service, the preview component and the preview model's property set. It then registers as a
 * listener on that property set and as an observer of the application's locked objects, and each
 * notification recomputes the enabled state. The action is enabled only when a preview panel
 * exists and reports it can create a PDF, and the previewed asset is not locked. Performing the
 * action commits pending changes, then asks the panel to create the PDF.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.javaclient.contenteditor.CommittableService;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorPreviewComponent;
import com.evtator.client.javaclient.incopyeditor.preview.ContentPreviewModel;
import com.evtator.client.javaclient.incopyeditor.preview.PreviewPanel;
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

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * This UIAction peforms PDF creation when triggered.
 *
 */
public class CreatePDFUIAction extends UIAction implements PropertySetListener, Observer
{
	private CommittableService committable;
	private IncopyEditorPreviewComponent previewComponent;
	/**
	 * Kept so that dispose removes the listener from the same property set it was added to. It is
	 * set to null there.
	 */
	private PropertySet previewModelPropertySet;
	/**
	 * Application-wide lock registry, observed as a java.util.Observable; a change to it re-runs
	 * the enabled check through update(Observable, Object).
	 */
	protected LockedObjects lockedObjects;

	public CreatePDFUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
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
			previewComponent = (IncopyEditorPreviewComponent)component;
			ContentPreviewModel previewModel = previewComponent.getContext().getService(ContentPreviewModel.class); 
			if (previewModel != null)
			{
				previewModelPropertySet = previewModel.getPropertySet();
				previewModelPropertySet.addListener(this);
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
		// Each computation also copies the action text into the tooltip (SHORT_DESCRIPTION).
		String name = getText();
		putValue(Action.SHORT_DESCRIPTION, name);

		PreviewPanel previewComponentOpt = getPreviewPanel();

		if (this.previewComponent != null)
		{
			ContentPreviewModel previewModel = this.previewComponent.getContext().getService(ContentPreviewModel.class);
			// A locked asset disables the action, whatever the panel reports.
			if (previewModel != null && this.lockedObjects != null && this.lockedObjects.isLocked(previewModel.getAssetRef()))
			{
				return false;
			}
		}

		return previewComponentOpt != null && previewComponentOpt.canCreatePDF();
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		if (committable != null)
		{
			// Changes are committed before createPDF is called. Without a committable service, PDF
			// creation goes ahead with no commit.
			committable.commitChanges();
		}

		PreviewPanel previewComponent = getPreviewPanel();
		if (previewComponent != null)
		{
			previewComponent.createPDF();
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
		if (previewModelPropertySet != null)
		{
			previewModelPropertySet.removeListener(this);
			previewModelPropertySet = null;
		}
		if (lockedObjects != null)
		{
			lockedObjects.deleteObserver(this);
		}

		super.dispose();
	}

	/**
	 * The LockedObjects handles states where assets are locked for processing.
	 */
	@Override
	public void update(final Observable o, final Object arg )
	{
		// Notifications that arrive after dispose are dropped.
		if (isDisposed())
		{
			return;
		}

		// Observer callbacks can come from any thread, so the call posts itself to the event
		// dispatch thread and returns. The re-run checks the disposed state again, because the
		// action may be disposed before it runs.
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

		// No recompute while the window is closing.
		if (window != null && window.isClosing())
		{
			return;
		}

		boolean newState;
		// A failing computation is logged and disables the action, instead of throwing out of the
		// observer callback.
		try
		{
			newState = this.calculateEnabledState();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in calculateEnabledState", e);
			newState = false;
		}
		setEnabled(newState);
	}

	/**
	 * Returns null when there is no preview component. Otherwise it returns the component's panel,
	 * which may itself be null.
	 */
	private PreviewPanel getPreviewPanel()
	{
		if (this.previewComponent == null)
		{
			return null;
		}
		return this.previewComponent.getPreviewComponentOpt();
	}
}
