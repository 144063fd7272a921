/*
 * Builds a popup menu of asset-creation commands for the current layout document and runs the
 * chosen one as a check-in of new temporary assets. calculateEnabledStateSub rebuilds the shared
 * actions list from the online state, the check-in-new permission, the asset types present in the
 * cached tables and per-kind permissions; the action is enabled only when that list is non-empty.
 * Clicking the toolbar button turns the same list into menu items, so the menu shows whatever the
 * last enabled-state calculation produced. Each item is a NewAssetAction whose key goes to
 * excecuteAction, which picks type, parent and application and hands the assets to a
 * CheckinNewAction.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Implementation of <code>UIAction</code> for creating new assets (layouts, books, page areas,
 * articles, ads and texts) from a layout document.
 */
@SuppressWarnings("serial")
public class LayoutNewUIAction extends LayoutUIAction
{
	/**
	 * Each key serves two purposes: it looks up the localized menu text in the NewAssetAction
	 * constructor, and excecuteAction compares it literally, so a key changed here must be changed
	 * there too. These initializers run only after super(...) returns, so the text lookup depends
	 * on state the superclass constructor has set up.
	 */
	private NewAssetAction ACTION_NEW_SUBPAGEAREA = new NewAssetAction("action-layout-new-subpagearea");
	private NewAssetAction ACTION_NEW_SUBARTICLE = new NewAssetAction("action-layout-new-subarticle");
	private NewAssetAction ACTION_NEW_SUBTEXT = new NewAssetAction("action-layout-new-subtext");
	private NewAssetAction ACTION_NEW_INCOPYTEXT = new NewAssetAction("action-layout-new-incopytext");
	private NewAssetAction ACTION_NEW_INCOPYTEXT_SUB = new NewAssetAction("action-layout-new-incopytext-sub");
	private NewAssetAction ACTION_NEW_MULTIPLE_INCOPYTEXTS_SUB = new NewAssetAction("action-layout-new-multiple-incopytexts-sub");
	private NewAssetAction ACTION_NEW_TOP_INCOPYTEXT_SUB = new NewAssetAction("action-layout-new-top-incopytext-sub");
	private NewAssetAction ACTION_NEW_TOP_MULTIPLE_INCOPYTEXTS_SUB = new NewAssetAction("action-layout-new-top-multiple-incopytexts-sub");
	private NewAssetAction ACTION_NEW_LAYOUT = new NewAssetAction("action-layout-new-layout");
	private NewAssetAction ACTION_NEW_PAGEAREA = new NewAssetAction("action-layout-new-pagearea");
	private NewAssetAction ACTION_NEW_ARTICLE = new NewAssetAction("action-layout-new-article");
	private NewAssetAction ACTION_NEW_AD = new NewAssetAction("action-layout-new-ad");
	private NewAssetAction ACTION_NEW_BOOK = new NewAssetAction("action-layout-new-book");

	/**
	 * Shared between loadActions, which clears and refills it, and updateMenuItems, which reads
	 * it; the order of entries becomes the order of the menu items.
	 */
	private List<NewAssetAction> actions = new ArrayList<NewAssetAction>(4);


	/**
	 * Creates a new instance of <code>LayoutNewUIAction</code>.
	 */
	public LayoutNewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml, true);
	}


	/**
	 * Returns the current <code>DocumentSelection</code> of the layout application.
	 * This method is shortcut for
	 * <code>layoutApplication.getCurrentDocumentSelection()</code>.
	 *
	 * @return the current <code>DocumentSelection</code>.
	 */
	private DocumentSelection getDocumentSelection()
	{
		return layoutApplication.getCurrentDocumentSelection();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean calculateEnabledStateSub()
	{
		// Rebuilding here keeps the list the popup later shows in step with the enabled state; an
		// empty list disables the button.
		loadActions();
		return !actions.isEmpty();
	}


	/**
	 * initToolBarItem
	 *
	 * @param toolBar
	 *            toolbar the item is added
	 * @param itemXml
	 *            definition of item in the toolbar
	 * @param appManager
	 *            application the item belongs to
	 */
	@Override
	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
	{
		PopupButton button = new PopupButton(this);
		return initToolBarItem2(button, toolBar, itemXml, appManager);
	}


	/**
	 * Shows a popup menu with the currently available new asset actions below
	 * the source component of the event.
	 *
	 * @param e
	 *            the <code>ActionEvent</code>.
	 */
	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception
	{
		logger.finer("uiActionPerformed");
		// The event source is taken as the toolbar component, and the popup is anchored at its
		// bottom-left corner (x 0, y equal to its height).
		JComponent newButton = (JComponent) e.getSource();

		JPopupMenu popup = new JPopupMenu();
		// Fills the popup from the list as last built by calculateEnabledStateSub; the list is not
		// reloaded here.
		updateMenuItems(popup);
		UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
	}


	/**
	 * Collects the new asset actions allowed for the current document.
	 */
	private void loadActions()
	{
		// Clearing first means every early return below leaves an empty list, which disables the
		// action: when offline, with no selection, without check-in-new permission or without
		// cached tables.
		actions.clear();
		if (!layoutApplication.isOnline())
		{
			return;
		}
		DocumentSelection selection = getDocumentSelection();
		if (selection == null)
		{
			return;
		}
		if (!AssetPermissionManager.getPermissionCheckinNew())
		{
			return;
		}

		CachedTables tables = appSession.getCachedTables();
		if (tables == null)
		{
			return;
		}
		// An asset type is offered only if its typedef is present in the cached tables; for
		// example, with no AD typedef the ad command never appears, even for a user allowed to
		// create ads.
		boolean haveTypeLayout = tables.getEntry(AssetTypedef.newPk(Asset.AssetType.LAYOUT.getDBValue())) != null;
		boolean haveTypePagearea = tables.getEntry(AssetTypedef.newPk(Asset.AssetType.PAGEAREA.getDBValue())) != null;
		boolean haveTypeArticle = tables.getEntry(AssetTypedef.newPk(Asset.AssetType.ARTICLE.getDBValue())) != null;
		boolean haveTypeText = tables.getEntry(AssetTypedef.newPk(Asset.AssetType.TEXT.getDBValue())) != null;
		boolean haveTypeAd = tables.getEntry(AssetTypedef.newPk(Asset.AssetType.AD.getDBValue())) != null;

		LayoutDocument document = selection.getDocument();
		// Books only get the book command, and only when the document's asset ID is negative.
		if (document.isBook())
		{
			if (document.getAssetID() < 0 && permissionManager.isAllowedToCreateNewBook())
			{
				actions.add(ACTION_NEW_BOOK);
			}
		}
		else
		{
			// A negative asset ID selects the top-level commands (layout, page area, article, ad,
			// text); otherwise the sub-asset commands apply, which excecuteAction parents on the
			// current document asset.
			if (document.getAssetID() < 0)
			{
				if (haveTypeLayout && permissionManager.isAllowedToCreateNewLayout())
				{
					actions.add(ACTION_NEW_LAYOUT);
				}

				if (permissionManager.isAllowedToCreateNewFrameAsset())
				{
					if (haveTypePagearea)
					{
						actions.add(ACTION_NEW_PAGEAREA);
					}
					if (haveTypeArticle)
					{
						actions.add(ACTION_NEW_ARTICLE);
					}
				}

				if (haveTypeAd && permissionManager.isAllowedToCreateNewAd())
				{
					actions.add(ACTION_NEW_AD);
				}

				if (haveTypeText && permissionManager.isAllowedToCreateNewTextAsset())
				{
					actions.add(ACTION_NEW_INCOPYTEXT);
				}
			}
			else
			{
				if (permissionManager.isAllowedToCreateNewSubFrameAsset())
				{
					if (haveTypePagearea)
					{
						actions.add(ACTION_NEW_SUBPAGEAREA);
					}
					if (haveTypeArticle)
					{
						actions.add(ACTION_NEW_SUBARTICLE);
					}
				}

				// Two UI options decide which of the single-subtext commands appear; with both
				// off, a user holding the permission sees neither.
				if (haveTypeText && permissionManager.isAllowedToCreateNewSubTextAsset())
				{
					// Only offer InDesign subtexts if they are explicitly enabled by the user interface options.
					if (layoutApplication.isNewSubTextEnabled())
					{
						actions.add(ACTION_NEW_SUBTEXT);
					}

					if (layoutApplication.isNewSubInCopyTextEnabled())
					{
						actions.add(ACTION_NEW_INCOPYTEXT_SUB);
					}
				}

				// The multiple-subtext command has its own permission check and does not depend on
				// isAllowedToCreateNewSubTextAsset, though it shares the in-copy UI option.
				if (haveTypeText && layoutApplication.isNewSubInCopyTextEnabled()
						&& permissionManager.isAllowedToCreateMultipleNewSubTextAssets())
				{
					actions.add(ACTION_NEW_MULTIPLE_INCOPYTEXTS_SUB);
				}

				// Top-subtext commands need a separate UI option, and each has its own permission.
				if (haveTypeText && layoutApplication.isNewSubInCopyTextTopEnabled())
				{
					if (permissionManager.isAllowedToCreateNewTopSubTextAsset())
					{
						actions.add(ACTION_NEW_TOP_INCOPYTEXT_SUB);
					}

					if (permissionManager.isAllowedToCreateMultipleNewTopSubTextAssets())
					{
						actions.add(ACTION_NEW_TOP_MULTIPLE_INCOPYTEXTS_SUB);
					}
				}
			}
		}
	}


	/**
	 * Updates the given menu based on the list of currently available actions.
	 *
	 * @param menu
	 *            the menu component to update.
	 */
	private synchronized void updateMenuItems(JComponent menu)
	{
		// Removing the existing items first lets the same menu be refilled without duplicates.
		menu.removeAll();

		if (!actions.isEmpty())
		{
			Iterator<NewAssetAction> iter = actions.iterator();
			while (iter.hasNext())
			{
				menu.add(new JMenuItem(iter.next()));
			}
		}
	}


	/**
	 * Creates the new asset(s) for the given action key and checks them in.
	 *
	 * @param key
	 *            the action key
	 */
	private void excecuteAction(String key)
	{
		// Defaults used by most keys: no parent, the layout application's ID, and a single asset
		// created after the branch chain.
		AssetRef parentAssetRef = null;
		boolean doWildcardReplacement = false;
		String applicationID = layoutApplication.getID();
		String assetType = null;
		List<AssetRef> assetRefs = new ArrayList<AssetRef>();

		DocumentSelection documentSelection = getDocumentSelection();
		if (documentSelection == null)
		{
			return;
		}

		LayoutDocument document = documentSelection.getDocument();
		String assetName = getAssetName(document);

		// Book and layout both map to the LAYOUT type; a key that matches no branch leaves
		// assetType null.
		if ("action-layout-new-layout".equals(key) || "action-layout-new-book".equals(key))
		{
			assetType = Asset.AssetType.LAYOUT.getDBValue();
		}
		else if ("action-layout-new-pagearea".equals(key))
		{
			assetType = Asset.AssetType.PAGEAREA.getDBValue();
		}
		else if ("action-layout-new-article".equals(key))
		{
			assetType = Asset.AssetType.ARTICLE.getDBValue();
		}
		else if ("action-layout-new-ad".equals(key))
		{
			assetType = Asset.AssetType.AD.getDBValue();
		}
		else if ("action-layout-new-incopytext".equals(key))
		{
			assetType = Asset.AssetType.TEXT.getDBValue();
			// Text assets from the in-copy commands get the application ID "incopy" instead of the
			// layout application's ID.
			applicationID = "incopy";
		}
		else if ("action-layout-new-subpagearea".equals(key))
		{
			// Sub-asset keys take the current document's asset as parent; the later language copy
			// and the CheckinNewAction both use it.
			parentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			assetType = Asset.AssetType.PAGEAREA.getDBValue();
		}
		else if ("action-layout-new-subarticle".equals(key))
		{
			parentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			assetType = Asset.AssetType.ARTICLE.getDBValue();
		}
		else if ("action-layout-new-incopytext-sub".equals(key) || "action-layout-new-top-incopytext-sub".equals(key))
		{
			parentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			assetType = Asset.AssetType.TEXT.getDBValue();
			applicationID = "incopy";
		}
		else if ("action-layout-new-subtext".equals(key))
		{
			parentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			assetType = Asset.AssetType.TEXT.getDBValue();
		}
		else if ("action-layout-new-multiple-incopytexts-sub".equals(key)
				|| "action-layout-new-top-multiple-incopytexts-sub".equals(key))
		{
			// An empty box selection aborts with a LayoutRTException before anything is created.
			LayoutElementBox[] boxes = documentSelection.getSelectedBoxes();
			if (boxes.length == 0)
			{
				throw new LayoutRTException("LayoutNewUIAction.10", "No text box selected");
			}

			parentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			assetType = Asset.AssetType.TEXT.getDBValue();
			applicationID = "incopy";
			doWildcardReplacement = true;

			// one new text asset per selected box
			for (LayoutElementBox box : boxes)
			{
				// Each box gets its own temporary text asset, carrying the document name and a
				// one-element list holding that box as transaction option 7; three selected boxes
				// yield three assets with the same name.
				AssetRef assetRef = AssetFactory.createTempAsset(appSession, applicationID, assetType, parentAssetRef);
				assetRef.getAsset().setName(assetName);
				assetRefs.add(assetRef);
				List<LayoutElementBox> opt = new LinkedList<LayoutElementBox>();
				opt.add(box);
				assetRef.setTransactionOption(7, opt);
			}
		}

		logger.fine("action=" + key + ", assetType=" + assetType + ", parentAsset=" + parentAssetRef + ", application=" + applicationID
				+ ", document=" + document);

		// Returns silently when the local folder is missing; in the multiple-text case the
		// temporary assets built above are dropped.
		if (!((AssetManager) assetManager).existsLocalFolder())
		{
			return;
		}

		// Only the multiple-text branch fills the list beforehand; every other key gets exactly
		// one asset here.
		if (assetRefs.isEmpty())
		{
			AssetRef assetRef = AssetFactory.createTempAsset(appSession, applicationID, assetType, parentAssetRef);
			assetRef.getAsset().setName(assetName);
			assetRefs.add(assetRef);
		}

		// New assets take the parent's language when it has one; without a parent, or with a null
		// parent language, their language is left as created.
		if (parentAssetRef != null)
		{
			String parentLanguage = parentAssetRef.getAsset().getLanguage();
			if (parentLanguage != null)
			{
				for (AssetRef assetRef : assetRefs)
				{
					assetRef.getAsset().setLanguage(parentLanguage);
				}
			}
		}

		// Option 6 is always set; option 26 is added only for the two top-subtext keys.
		Map<Integer, Object> options = new HashMap<Integer, Object>();
		options.put(6, true);
		if ("action-layout-new-top-incopytext-sub".equals(key) || "action-layout-new-top-multiple-incopytexts-sub".equals(key))
		{
			options.put(26, true);
		}

		// All new assets go into one CheckinNewAction; the last argument is the inverse of
		// isForce(), and wildcard replacement is switched on only for the multiple-text keys.
		CheckinNewAction checkinNewAction = CheckinNewAction.createInstance(appSession, parentAssetRef, assetRefs
				.toArray(new AssetRef[assetRefs.size()]), options, true, !isForce());
		checkinNewAction.setOwner(window);
		checkinNewAction.setActionController(defaultActionController);
		checkinNewAction.setDoWildcardReplacement(doWildcardReplacement);
		// A progress dialog owned by the window tracks the check-in, and ActionManager runs it
		// with the default state listener.
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window,
				checkinNewAction.getDescription(), checkinNewAction, false);
		ActionManager.execute(checkinNewAction, progressDialog, defaultActionStateListener);
	}


	/**
	 * getAssetName
	 *
	 * @param document
	 * @return name for new asset
	 */
	private String getAssetName(LayoutDocument document)
	{
		// For example, with the no-extension setting on, "Cover.indd" becomes "Cover" and
		// "a.b.indd" becomes "a.b"; a name whose only dot is its first character, such as ".cfg",
		// is kept whole because the index must be greater than zero.
		String name = document.getName();
		if (AssetManager.isCreateNewAssetsWithoutFileExtension(appSession))
		{
			if (name.lastIndexOf(".") > 0)
			{
				name = name.substring(0, name.lastIndexOf("."));
			}
		}
		return name;
	}


	/**
	 * Helper action class.
	 */
	private final class NewAssetAction extends AbstractAction
	{
		private String key;


		/**
		 * Creates a new instance of <code>NewAssetAction</code>.
		 *
		 * @param key
		 *            the action key, also used to look up the <code>Action</code> text.
		 */
		public NewAssetAction(String key)
		{
			// The key doubles as the lookup key for the menu text, with an empty argument array
			// for its placeholders.
			super(appSession.getLocalizedString(key, new Object[0]));
			this.key = key;
		}


		/**
		 * Creates and checks in the new asset(s) for this action's key.
		 *
		 * @param e
		 *            The <code>ActionEvent</code>.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Reads the outer action's enabled flag, so a menu item left open after the action
			// became disabled does nothing.
			if (!actionEnabled)
			{
				return;
			}

			excecuteAction(key);
		}
	}


	/**
	 * hasMenu
	 *
	 * @return true if a menu uses this action
	 */
	@Override
	public boolean hasMenu()
	{
		return true;
	}

}
