package com.evtator.client.javaclient.translation;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ThreadSafeObservable;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.translation.AbstractTranslationModel;
import com.evtator.client.support.translation.FindParentLayoutAction;
import com.evtator.client.support.translation.GenerateTextPreviewAction;
import com.evtator.client.support.translation.LoadMasterVersionsAction;
import com.evtator.client.support.translation.LoadPagePreviewsAction;
import com.evtator.client.support.translation.LoadXMLEditorContentAction;
import com.evtator.client.support.translation.ReadLayoutAction;
import com.evtator.client.support.translation.StoreContentAction;
import com.evtator.client.support.translation.TranslationPreviewInfo;
import com.evtator.support.xml.AXml;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Business model instance for a translation session.
 * A translation session is started when user requests layout or text to be translated.
 * Loads master versions and page previews.<br/>
 * Session is active as long as there are observers.
 */
@SuppressWarnings("serial")
public class TranslationModel extends AbstractTranslationModel
{
	static final Logger logger = Logger.getLogger(TranslationModel.class.getName());

	/** Update event flags. */
	public enum UpdateEvt {MASTER, MASTER_VERSIONS, PREVIEW_MODE, SELECTION, CONTENT, PAGE_PREVIEWS, SCALE, CHECKOUT, CONTENTCHANGE, BUSY, ALL }

    /** Flag denoting model content has changed since last storage */
    private boolean contentChanged;

	// action related stuff
	private TranslationActionThread actionThread = new TranslationActionThread(this);
	private boolean busy;
	private String currentActionDescription;

	private TranslationObservable translationObservable;
	private AssetEventListener assetEventListener;

	/**
	 * Create TranslationModel instance.
	 * Either layout asset or (text) asset selected by user should be provided.
	 * If layout is provided and no text asset is selected, the first text asset of the layout is selected.<br/>
	 * If the parent layout is null, search for it using FindParentLayoutAction.<br/>
	 * Master versions and page previews will be loaded in background threads.<br/>
	 * @param layoutAssetRef The layout assetRef. May be null.
	 * @param selectedTextAssetRef The selected or actually active text assetRef (the one with modifications). May be null, but in that case layoutAssetRef must be non-null;
	 * @param checkout If true checks out selected text asset.
	 */
	public TranslationModel(ApplicationSession appSession, AssetRef layoutAssetRef, AssetRef selectedTextAssetRef, boolean checkout)
	{
		super(appSession);
		this.layoutAssetRef = layoutAssetRef;
		this.selectedTextAssetRef = selectedTextAssetRef;
		translationObservable = new TranslationObservable("TranslationModel");

		// With no layout given, try to find the text's parent layout synchronously, before the
		// layout is read below. A failure is only logged, and the text-only branch then applies.
		if (layoutAssetRef == null && searchLayoutForText())
		{
			FindParentLayoutAction findParentLayoutAction = new FindParentLayoutAction(this, selectedTextAssetRef);
			try
			{
				findParentLayoutAction.startExecution();
			}
			catch (Throwable t)
			{
				logger.log(Level.WARNING, "TranslationModel(): error finding parent layout: ", t);
			}
		}

		// Read layout, if existing.
		if (this.layoutAssetRef != null)
		{
			ReadLayoutAction readLayoutAction = new ReadLayoutAction(this);
			try
			{
				// Runs synchronously so that textAssetRefs are filled before the first text asset
				// is picked as the default selection.
				readLayoutAction.startExecution();
			}
			catch (Throwable t)
			{
				logger.log(Level.WARNING, "TranslationModel(): error reading layout: ", t);
			}

			// An explicitly selected text asset is kept even when the layout has text assets.
			if (selectedTextAssetRef == null && textAssetRefs != null && textAssetRefs.length > 0)	// no text asset selected?
				this.selectedTextAssetRef = textAssetRefs[0];
		}
		else if (selectedTextAssetRef != null)
		{
			// Without a layout, the selected text is the only text asset of the model.
			textAssetRefs = new AssetRef[] { selectedTextAssetRef };
		}
		else
			throw new IllegalStateException("At least layout assetref or selected text assetref must be non-null");

		// Queued after the synchronous reads so the actions work on the read layout and selection.
		// They run in order on the action thread.
		executeAction(new LoadPagePreviewsAction(this));	// This has to do layout rendering in background
		executeAction(new LoadMasterVersionsAction(this));
		executeAction(new LoadXMLEditorContentAction(this));
		if (needTextPreview())
			executeGenerateTextPreviewAction();

		if (checkout)
			executeAction(new TranslationModelCheckoutAction(appSession));
	}

	public void clear()
	{																	// unregister all from registry dependencies
		AssetRegistry.unregisterAllAssetsOf(this);
	}

	
	public void reload()
	{
		// -1 means nothing selected; SetSelectedTextAssetAction then clears the selection without
		// logging a warning.
		long id = -1;
		if (selectedTextAssetRef != null)
			id = selectedTextAssetRef.getAsset().getId();
		reload(id);
	}

	/**
	 * Reloads the model, selecting the text asset with the given id.
	 * If no text asset has this id, the selected text is null.
	 */
	public void reload(long selectedTextAssetID)
	{
		if (getLayoutAssetRef() != null)
		{
			executeAction(new ReadLayoutAction(this));
		}
		// Queued after ReadLayoutAction so the id is looked up in the freshly read textAssetRefs.
		executeAction(new SetSelectedTextAssetAction(selectedTextAssetID, appSession));
		executeAction(new LoadPagePreviewsAction(this));
		executeAction(new LoadMasterVersionsAction(this));
		executeAction(new LoadXMLEditorContentAction(this));
		if (needTextPreview())
			executeGenerateTextPreviewAction();
	}

	// check if the given asset is one of the text assets of this model
	public boolean containsTextAssetRef(AssetRef assetRef)
	{
		if (assetRef == null || textAssetRefs == null)
			return false;

		for (int i=0; i < textAssetRefs.length; i++)
		{
			// Matches by asset id, so different references to the same asset count as contained.
			if (textAssetRefs[i].isEqualID(assetRef))
				return true;
		}
		return false;
	}

	public void selectedTextAssetRef(AssetRef selectedTextAssetRef)
	{
		// The check is by reference, so an equal but distinct AssetRef still reloads versions and
		// content.
		if (this.selectedTextAssetRef != selectedTextAssetRef)
		{
			setSelectedTextAssetRef(selectedTextAssetRef);
			executeAction(new LoadMasterVersionsAction(this));
			executeAction(new LoadXMLEditorContentAction(this));
			if (needTextPreview())
				executeGenerateTextPreviewAction();
			translationObservable.doNotify(UpdateEvt.SELECTION);
		}
	}

	public void selectedMasterVersion(AssetRef masterVersion)
	{
		// The check is by reference, so notification happens only for a different AssetRef object.
		if (masterVersion != getMaster())
		{
			setMaster(masterVersion);
			translationObservable.doNotify(UpdateEvt.MASTER);
		}
	}

	//overwrite AbstractTranslationModel
	public void setCheckedOutTextAssetRef(AssetRef checkedOutTextAssetRef)
	{
		if (this.checkedOutTextAssetRef != checkedOutTextAssetRef)
		{
			super.setCheckedOutTextAssetRef(checkedOutTextAssetRef);
			translationObservable.doNotify(UpdateEvt.CHECKOUT);
			// A new checked-out asset starts with no unsaved changes, even when the new value is
			// null.
			setContentChanged(false);
		}
	}

    public boolean getContentChanged()
    {
        return contentChanged;
    }

    public void setContentChanged(boolean contentChange) {
        if (contentChange != contentChanged) {
            contentChanged = contentChange;
            translationObservable.doNotify(UpdateEvt.CONTENTCHANGE);
        }
    }

	public void changedTextPreviewMode(boolean textPreviewMode)
	{
		setTextPreviewMode(textPreviewMode);

		if (needTextPreview())
			executeGenerateTextPreviewAction();
		// Leaving text preview mode needs page previews, which are loaded only when none exist
		// yet.
		if(!textPreviewMode && getPagePreviews() == null)
			executeAction(new LoadPagePreviewsAction(this));
		translationObservable.doNotify(UpdateEvt.PREVIEW_MODE);
	}

	public void setPreviewScale(double scale)
	{
		if (previewScale != scale)
		{
			previewScale = scale;
			translationObservable.doNotify(UpdateEvt.SCALE);
		}
	}

	public boolean contains(final AssetRef assetRef)
	{
		if (assetRef == null)
			return false;
		// The layout is compared with isEqual, while text assets are compared by id only.
		if (layoutAssetRef != null && assetRef.isEqual(layoutAssetRef))
			return true;
		if (textAssetRefs != null)
		{
			for (final AssetRef ref : textAssetRefs)
				if (ref != null && assetRef.isEqualID(ref))
					return true;
		}
		return false;
	}

	//overwrite AbstractTranslationModel
	public void setMasterVersions(final List<AssetRef> masterVersionsList, final int masterAssetVersion) 
	{
		try
		{
			// Called from action threads; if this is called on the event dispatch thread itself,
			// invokeAndWait throws and the error is only logged, so the value is not set.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					// The superclass update runs on the event dispatch thread and blocks the
					// caller until it is done, so observers notified afterwards see the new master
					// versions.
					TranslationModel.super.setMasterVersions(masterVersionsList, masterAssetVersion);
				}
			});
			translationObservable.doNotify(UpdateEvt.MASTER_VERSIONS);
		} 
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error in setMasterVersions()", e);
		}
	}

	//overwrite AbstractTranslationModel
	public void setPagePreviews(final BufferedImage[] pagePreviews, final int[] dpis)
	{
		try
		{
			// Same pattern as setMasterVersions: the previews are set on the event dispatch thread
			// before PAGE_PREVIEWS is sent.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					TranslationModel.super.setPagePreviews(pagePreviews, dpis);
				}
			});
			translationObservable.doNotify(UpdateEvt.PAGE_PREVIEWS);
		} 
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error in setPagePreviews()", e);
		}
	}

	//overwrite AbstractTranslationModel
	public void setContent(final AXml content)
	{
		try
		{
			// Same pattern as setMasterVersions: the content is set on the event dispatch thread
			// before CONTENT is sent.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					TranslationModel.super.setContent(content);
				}
			});
			translationObservable.doNotify(UpdateEvt.CONTENT);
		} 
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error in setContent()", e);
		}
	}

	public void executeGenerateTextPreviewAction()
	{
		// Store content
		if (getCheckedOutTextAssetRef() != null) {
			executeAction( new StoreContentAction(this, getCheckedOutTextAssetRef()) );
		}
		//execute preview generation
		AssetRef currTextAssetRef = getCheckedOutTextAssetRef() != null ? getCheckedOutTextAssetRef() : getSelectedTextAssetRef();
		executeAction(new GenerateTextPreviewAction(this, currTextAssetRef));
	}

	public void setTextBoxPreview(int elementIndex, TranslationPreviewInfo image)
	{
		super.setTextBoxPreview(elementIndex, image);
		updateModel(new Runnable()
		{
			public void run()
			{
				translationObservable.doNotify(UpdateEvt.PAGE_PREVIEWS);
			}
		});
	}

	/**
	 * Store edited XML content in the database!.
	 * @throws Exception
	 */
	public void storeContent() throws Exception
	{
		// Runs synchronously on the caller's thread rather than through the action queue; any
		// failure is wrapped with the asset in the message.
		Action action = new StoreContentAction(this, getCheckedOutTextAssetRef());
		try
		{
			action.startExecution();
		}
		catch (Throwable t)
		{
			throw new Exception("Error in storeContent for asset: " + getCheckedOutTextAssetRef(), t);
		}
	}

	private class SetSelectedTextAssetAction extends Action
	{
		private long assetId;

		public SetSelectedTextAssetAction(long assetId, ApplicationSession appSession)
		{
			super(appSession);
			this.assetId = assetId;
		}

		public String getDescription()
		{
			return null;
		}

		public void execute() throws Throwable
		{
			AssetRef assetRef = null;
			// Any textAssetRefs element must be non-null here, because its asset id is read
			// without a check.
			for(int i=0; i < TranslationModel.this.textAssetRefs.length; i++)
			{
				if (TranslationModel.this.textAssetRefs[i].getAsset().getId() == assetId)
				{
					assetRef = TranslationModel.this.textAssetRefs[i];
					break;
				}
			}
			TranslationModel.this.selectedTextAssetRef = assetRef;
			// Negative ids request an empty selection, so only a missing non-negative id is
			// reported.
			if(assetId >= 0 && assetRef == null)
				logger.warning("SetSelectedTextAssetAction: assetId not found among text assets");
		}
	}

	private class TranslationModelCheckoutAction extends Action
	{
		public TranslationModelCheckoutAction(ApplicationSession appSession)
		{
			super(appSession);
		}

		public String getDescription()
		{
			return null;
		}

		public void execute() throws Throwable
		{
			// Checkout is skipped when neither a text asset was selected nor one was found in the
			// layout.
			if (TranslationModel.this.selectedTextAssetRef == null)
				return;

			// The checkout property fires observers and must change on the event dispatch thread,
			// not on the action thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					// set the checked out asset on the event dispatch thread
					TranslationModel.this.setCheckedOutTextAssetRef(TranslationModel.this.selectedTextAssetRef);
				}
			});
		}
	}

	/**
	 * Call Runnable in AWT thread if not on event dispatch thread.
	 * For tasks that are asynchronous - but access model data that must only be accessed on AWT thread.
	 */
	void updateModel(Runnable r)
	{
		try
		{
			// Already on the event dispatch thread the task runs directly, since invokeAndWait
			// would throw there.
			if (SwingUtilities.isEventDispatchThread())
			{
				r.run();
			}
			else
			{
				SwingUtilities.invokeAndWait(r);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error in updateModel()", e);
		}
	}

	private void executeAction(Action action)
	{
		// Actions are dropped silently while no observer is registered and the thread is stopped.
		if (actionThread != null)
			actionThread.executeAction(action);
	}

	/**
	 * TranslationActionThread calls this:
	 */
	synchronized void setBusy(boolean busy, String actionDescription)
	{
		// Descriptions are compared by reference, so an equal but new string still sends BUSY.
		if (this.busy != busy || currentActionDescription != actionDescription)
		{
			this.busy = busy;
			this.currentActionDescription = actionDescription;
			translationObservable.doNotify(UpdateEvt.BUSY);
		}
	}

	public synchronized boolean isBusy()
	{
		return busy;
	}

	public synchronized String getCurrentActionDescription()
	{
		return currentActionDescription;
	}

	public void addObserver(Observer o)
	{
		translationObservable.addObserver(o);
	}

	public void deleteObserver(Observer o)
	{
		translationObservable.deleteObserver(o);
	}

	class TranslationObservable extends ThreadSafeObservable
	{
		TranslationObservable(String name)
		{
			super(name);
		}

		public synchronized void deleteObserver(Observer o)
		{
			super.deleteObserver(o);
			// The session ends when the last observer leaves: the asset listener is removed and
			// background work stops. A later addObserver starts it again.
			if (countObservers() == 0)
			{
				if (assetEventListener != null)
				{
					JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
					assetEventListener = null;

					// If no observer left, terminate thread.
					actionThread.doStop();
					// Once stopped the thread is dropped, and executeAction skips work while it is
					// null; addObserver creates a fresh thread when the next observer registers.
					actionThread = null;	// may not be re-used after thread is stopped
				}
			}
		}

		public synchronized void addObserver(Observer o)
		{
			super.addObserver(o);
			if (assetEventListener == null)
			{
				assetEventListener = new TranslationAssetEventListener(TranslationModel.this);
				JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);
				// The thread is rebuilt only together with the listener, so an observer added
				// while a listener still exists keeps the current thread.
				if (actionThread == null)	// maybe null if previously thread was stopped
				{
					actionThread = new TranslationActionThread(TranslationModel.this);
				}
			}
		}

		void doNotify(final Object arg)
		{
			// Observers are always notified on the event dispatch thread. setChanged is needed or
			// notifyObservers sends nothing.
			CSSwingUtilities.invokeOnEDT(new Runnable()
			{
				public void run()
				{
					setChanged();
					notifyObservers(arg);
				}
			});
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Makes sure the worker thread stops even if the last observer was never removed.
		if (actionThread != null)
			actionThread.doStop();
		super.finalize();
	}

	public String toString()
	{
		return "TranslationModel#" + hashCode();
	}

	public void handleAssetChangedEvent()
	{
		// A null argument tells observers nothing specific changed, so they should refresh
		// everything.
		translationObservable.doNotify(null);
	}

	
	/**
	 * Load the XML editor content.<br />Normally this does not have to called but may be useful in some situations.
	 */
	public void loadXMLEditorContent()
	{
		executeAction(new LoadXMLEditorContentAction(this));
	}
}
