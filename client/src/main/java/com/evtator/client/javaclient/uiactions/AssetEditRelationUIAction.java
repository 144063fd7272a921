/*
 * Builds a submenu with one entry per user-editable relation type and enables an entry only when
 * every selected asset is a child of one common parent over that subtype and the user may edit it.
 * loadMenuItems rebuilds assetRelationActions from the cached relation type table, and
 * calculateEnabledState then sets each entry's enabled flag. Choosing an entry opens a non-modal
 * editor over the child relations of a temporary parent reference. On OK, variant conflicts are
 * checked, cancellation flags are copied down to element relations, and the parent is saved
 * through an asset transaction run with a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * This uiaction edits the relations between a parent asset and all selected child assets in the
 * window asset selection.
 * It offers one sub menu item per user editable relation type; the selected relations are edited
 * in a dialog of type "dialog-asset-edit-relation" and saved afterwards.
 */
public class AssetEditRelationUIAction extends AssetUIAction {

	/**
	 * Rebuilt by loadMenuItems. While it is empty, calculateEnabledState finds no editable entry
	 * and reports the action disabled, as happens for the constructor's first update.
	 */
	private List<AssetRelationAction> assetRelationActions = new ArrayList<AssetEditRelationUIAction.AssetRelationAction>();
	/**
	 * Context menu submenu, a ContextSubMenuItem that hides itself when disabled; tablesChanged
	 * reloads only this one.
	 */
	private JMenu subMenu;
	/**
	 * Submenu placed under a main menu; its entries are filled only when the parent menu is
	 * selected.
	 */
	private JMenu subMenu2;
	
	/**
	 * Registers for cached table changes so tablesChanged can rebuild the context submenu; dispose
	 * removes the listener again.
	 */
	public AssetEditRelationUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		CachedTablesManager cachedTablesManager =  getApplication().getCachedTablesManager(); 
		cachedTablesManager.addCachedTablesListener(this);
		updateEnabledState();
	}
	
	@Override
	public void dispose() {
		assetRelationActions.clear();
		subMenu = null;
		subMenu2 = null;
		super.dispose();
		getApplication().getCachedTablesManager().removeCachedTablesListener(this);
	}
	
	@Override
	public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {

		// Built on this action, so the submenu's enabled state follows the action's own state.
		subMenu2 = new JMenu(this);
		subMenu2.setText(getMenuText(itemXml, appManager));
		subMenu2.setToolTipText(null);
		subMenu2.setEnabled(isEnabled());

		menu.add(subMenu2);
		
		// Only a JMenu parent fires menu events; under other containers nothing ever fills
		// subMenu2.
		if (menu instanceof JMenu) {
			((JMenu) menu).addMenuListener(new MenuListener() {
				
				public void menuSelected(MenuEvent e) {
					// Entries are reloaded before the enabled state is recomputed, because
					// calculateEnabledState enables the freshly created actions in
					// assetRelationActions.
					loadMenuItems(subMenu2);
					updateEnabledState();
				}
				
				public void menuDeselected(MenuEvent e) {}
				
				public void menuCanceled(MenuEvent e) {}
			});
		}
		return subMenu;
	}
	
	@Override
	public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {

		// Because ContextSubMenuItem hides itself when disabled, a context menu shows this entry
		// only while some relation type is editable.
		subMenu = new ContextSubMenuItem(this);
		subMenu.addMenuListener(new MenuListener() {
			
			public void menuSelected(MenuEvent e) {
				loadMenuItems(subMenu);
				updateEnabledState();
			}
			
			public void menuDeselected(MenuEvent e) {}
			
			public void menuCanceled(MenuEvent e) {}
		});
		
		JComponent result = initContextMenuItem2(subMenu, menu, itemXml, appManager);
		// Fills the entries right away, unlike the main menu submenu, so the context submenu has
		// items before it is first opened.
		loadMenuItems(subMenu);
		// To enable/disable submenu, since the submenu item is a UIAction 
		subMenu.setEnabled(isEnabled());
		return result;
	}
	
	/**
	 * JMenu whose visibility tracks its enabled flag, so disabling it also hides it.
	 */
	private static final class ContextSubMenuItem extends JMenu {
		
		public ContextSubMenuItem(Action a) {
			super(a);
		}
		
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			setVisible(b);
		}
	}
	
	@Override
	public boolean calculateEnabledState() {
		// A missing, disabled, offline or empty selection, a locked action or an offline database
		// disables the action before any node is examined.
		if (getAssetSelection() == null
				|| !getAssetSelection().isEnabled()
				|| !getAssetSelection().isOnline() 
				|| getAssetSelection().isEmpty() 
				|| isLocked() 
				|| !isOnlineDatabase()) {
			return false;
		}
		AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();
		
		// All selected nodes must share the first node's parent object, compared by reference. A
		// first node without a parent disables the action. For example, children A and B of P
		// pass, while adding C under Q fails.
		AssetSelectionNode parentNode = selectedNodes[0].getParent(); 
		if (parentNode == null) {
			return false;
		}
		
		for (int i = 0; i < selectedNodes.length; i++) {
			if (parentNode != selectedNodes[i].getParent()) {
				return false;
			}

			// Starts at index 0, so the version of every selected asset is checked.
			if (selectedNodes[i].getInfo().getAsset().getCurrversion() != 0) {
				return false;
			}
		}
		// The common parent is read from the first selected node, which the loop above has shown
		// to be shared.
		AssetRef[] assets = getAssetSelection().getAssets();
		AssetRef parentAsset = getAssetSelection().getSelectedNodes()[0].getParentAsset();

		boolean canEditOneRelation = false;
		// Sets each entry's enabled flag as a side effect, and the action is enabled when at least
		// one entry passes. For example, with three types where only one passes canEditRelation,
		// two entries are disabled and the submenu stays enabled.
		for (int i = 0; i < assetRelationActions.size(); i++) {
			AssetRelationAction action = assetRelationActions.get(i);
			boolean canEdit = canEditRelation(parentAsset, assets, action.assetRelSubType);
			action.setEnabled(canEdit);
			canEditOneRelation |= canEdit;
		}
				
		return canEditOneRelation; 
	}

	
	/**
	 * Returns true only if each child has at least one parent relation to parentAsset of the given
	 * subtype and the relation permission on the parent for the subtype's main type is granted. An
	 * empty assets array returns true.
	 */
	protected boolean canEditRelation(AssetRef parentAsset, AssetRef[] assets, AssetTyping.AssetRelSubType relType) {

		for (int i = 0; i < assets.length; i++) {
			Asset asset = assets[i].getAsset();
			
			// Narrows the child's parent relations toward this parent to the subtype; exists is
			// true if any relation remains.
			if (!asset.struct().getParentAssetRelIter(parentAsset.getAsset()).addFilter(new AssetRelSubTypeFilter<>(relType)).exists()) {		
				return false;
			}
			if (!AssetPermissionManager.getPermissionAssetRel(parentAsset, relType.getMainType())) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public void tablesChanged() {
		// Only the context submenu is rebuilt here; the main menu submenu is refreshed when its
		// parent menu opens.
		if (subMenu != null) {
			loadMenuItems(subMenu);
		}
	}

	@Override
	public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
	}

	/**
	 * Left empty because each AssetRelationAction in the submenu does the work.
	 */
	@Override
	public void uiActionPerformed(ActionEvent e) {}

	/**
	 * Clears both the menu and the action list first, so an offline session or missing cached
	 * tables leaves an empty menu and no actions.
	 */
	private void loadMenuItems(JMenu menu) {
		menu.removeAll();
		assetRelationActions.clear();
		
		if (!appSession.isOnline()) {
			return;
		}
		CachedTables cachedTables = appSession.getCachedTables();
		if (cachedTables == null) {
			return;
		}
		List<JMenuItem> menuItems = MiscUtil.newArrayList();
		CachedTable<AssetRelTypedef> assetRelTypeDefTable = cachedTables.getTable(AssetRelTypedef.class);
		for (AssetRelTypedef assetRelTypeDef : assetRelTypeDefTable.getRecords()) {
			// Relation types not marked user editable get no entry.
			if (!assetRelTypeDef.isUserEditable()) {
				continue;
			}
			// The typedef key is mapped to a subtype with dbValueOf. The typedef name becomes the
			// menu text and the error dialog title.
			AssetRelationAction action = new AssetRelationAction(assetRelTypeDef.getName(), AssetTyping.AssetRelSubType.dbValueOf(assetRelTypeDef.getKey())); 
			menuItems.add(new UIAction.InvisibleWhenDisabledMenuItem(action));
			assetRelationActions.add(action);
		}
		
		// Items are collected first and then appended in the record order of the typedef table.
		for (JMenuItem item : menuItems) {
			menu.add(item);
		}
	}

	
	/**
	 * Opens the editor on a temporary reference created from the parent asset; its child relation
	 * XML is the dialog content. Cancel only closes the dialog, while OK validates and saves.
	 */
	protected void executeAction(
			final AssetRef parentAssetRef, 
			final AssetRef[] childAssetRefs, 
			final AssetTyping.AssetRelSubType relType, 
			final String title, 
			final boolean force) throws Exception {
		
		final AssetRef parentTempAssetRef = parentAssetRef.createTempAssetRef();

		XMLDialogDescription desc = getDialogDescription(parentTempAssetRef, childAssetRefs, relType);
		// Overrides the modal flag set by getDialogDescription, so the save happens later in the
		// close handler.
		desc.isModal = false;

		XmlEditorAppDialog2 dialog = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, desc);
		dialog.setDialogCloseHandler(new AbstractWindow.DialogCloseHandler() {
			
			public void onOk(AbstractWindow dialog) {
				try {
					// The dialog is closed before validation, so a validation failure appears in
					// the exception dialog and no transaction is started.
					dialog.close();
					validateRelations(parentTempAssetRef, childAssetRefs);
					fixCancellationOfPlanningElementRelations(parentTempAssetRef, childAssetRefs);
					AssetTransaction assetTransaction = new AssetTransaction(appSession);
					AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(parentTempAssetRef);
					// The transaction holds this single parent asset action and runs it with a
					// progress dialog and the default state listener.
					AssetAction assetAction = assetApplication.createAssetAction(appSession, parentTempAssetRef, 11); 
					assetTransaction.add(assetAction);
					Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, assetTransaction.getDescription(), assetTransaction, false);
					ActionManager.execute(assetTransaction, progressDialog, defaultActionStateListener);
				} catch (Exception e) {
					ExceptionDialog.showDialog(window, e, "", logger);
				}
			}
			
			public void onCancel(AbstractWindow dialog) {
				dialog.close();
			}
		});
		dialog.showWindow();
	}

	/**
	 * If the modified relations contain any variant relation, it is checked for each child assetref
	 * whether it fulfills the constraint "no variant shall be related to more than one parent asset
	 * over a variant relation".
	 * If this constraint is violated an exception is thrown and the transaction is not executed.
	 * @param parentAssetRef
	 * @param childAssetRefs
	 * @throws Exception
	 */
	private void validateRelations(AssetRef parentAssetRef, AssetRef[] childAssetRefs) throws Exception {
		// step 1: find out whether any variant-rel(s) were modified
		List<Long> modifiedVariantRelSids = new ArrayList<>(5);
		// Collects each distinct sid of a variant child relation whose key attribute was modified;
		// when there is none, no check is needed.
		for (ChildAssetRel childRel : parentAssetRef.getAsset().struct().getChildAssetRelIter()) {
			if (childRel.getType() == AssetTyping.AssetRelType.VARIANT 
					&& DXml.UpdateValue.isModified(childRel.xml().getDataAttr("key")) 
					&& !modifiedVariantRelSids.contains(childRel.getSid())) {
				modifiedVariantRelSids.add(childRel.getSid());
			}
		}
		if (modifiedVariantRelSids.isEmpty()) {
			return;
		}
		
		// step 2: for each child assetref, check if there is more than one variant-rel, if yes -> raise exception
		for (AssetRef childAssetRef : childAssetRefs) {
			// Counts parent relations that are variant typed or whose sid is among the modified
			// ones. For example, two such relations give 2 and trigger the error, while one
			// passes.
			int nVariantRels = 0;
			for (ParentAssetRel parentRel : childAssetRef.getAsset().struct().getParentAssetRelIter()) {
				if (parentRel.getType() == AssetTyping.AssetRelType.VARIANT || modifiedVariantRelSids.contains(parentRel.getSid())) {
					nVariantRels++;
				}
			}
			if (nVariantRels > 1) {
				appSession.throwDetailedException("error-edit-relation-multiple-variant-rels", new Object[] {childAssetRef.getDisplayName(), nVariantRels});
			}
		}
	}
	
	/**
	 * For each target-type child relation whose cancellation flag was modified, copies the new
	 * flag to every element relation whose own flag differs, logging each change.
	 */
	private void fixCancellationOfPlanningElementRelations(AssetRef parentAssetRef, AssetRef[] childAssetRefs) {
		for (ChildAssetRel childRel : parentAssetRef.getAsset().struct().getChildAssetRelIter()) {
			if (childRel.getType() == AssetTyping.AssetRelType.TARGET) {
					AXml xml = childRel.xml();
					if(DXml.UpdateValue.isModified(xml.getDataAttr("iscancellation"))) {
						boolean cancellation = childRel.isCancellation(false);
						logger.info("Cancellation flag changed to \"" + cancellation + "\" for relation: " + 
						childRel.xml());
						for(ChildAssetElementRel childElemRel : childRel.getAssetElementRelIter()) {
							if(childElemRel.isCancellation(false) != cancellation) { 
								childElemRel.setIscancellation(cancellation);
								logger.info("Setting isCancellation=" + cancellation + " for element-relation: " +
										childElemRel.xml());
							}
						}
					}
			}
		}
		System.out.println();
	}


	/**
	 * Action of one relation type, triggered if its menu item is selected.
	 */
	class AssetRelationAction extends AbstractAction {

		/**
		 * Menu text, also used as the title of the exception dialog.
		 */
		String title; 
		/**
		 * Subtype this entry edits; canEditRelation checks it again when the entry is triggered.
		 */
		AssetTyping.AssetRelSubType assetRelSubType;
		
		public AssetRelationAction(String title, AssetTyping.AssetRelSubType assetRelSubType) {
			super(title);
			this.title = title;
			this.assetRelSubType = assetRelSubType;
			// Starts disabled until calculateEnabledState enables it.
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e) {
			try {
				doAction(UIAction.isForce(e));
			} catch (Exception ex) {
				ExceptionDialog.showDialog(window, ex, title, logger);
			}
		}
		
		/**
		 * Re-reads the selection and repeats the editability check at trigger time, returning
		 * silently if either no longer holds.
		 */
		private void doAction(boolean force) throws Exception {
			logger.finer("edit asset relation of type: " + assetRelSubType);
			if (getAssetSelection().isEmpty()) { // may have changed in the meantime
				return;
			}
			
			AssetRef[] childAssetRefs = getAssetSelection().getAssets();
			AssetRef parentAssetRef = getAssetSelection().getSelectedNodes()[0].getParentAsset(); 
			if (parentAssetRef == null) {
				return;
			}

			if (!canEditRelation(parentAssetRef, childAssetRefs, assetRelSubType)) {
				return;
			}
			executeAction(parentAssetRef, childAssetRefs, assetRelSubType, title, force);
		}
	}
	
	/**
	 * Holds one child relation XML per selected child, in selection order, using the first
	 * relation of the subtype from parent to child. A missing relation raises DetailedException.
	 */
	private XMLDialogDescription getDialogDescription(AssetRef parentAssetRef, AssetRef[] childAssetRefs, AssetTyping.AssetRelSubType relSubType) throws DetailedException {
		XMLDialogDescription desc = new XMLDialogDescription();

		// The filtered table generator is built for the parent asset's domain only.
		DomainAccess[] domains = new DomainAccess[] { parentAssetRef.getAsset().getDomainAccess() };
	
		AXml[] childRelsXml = new AXml[childAssetRefs.length];
		for (int i = 0; i < childAssetRefs.length; i++) { 
			ChildAssetRel childRel = parentAssetRef.getAsset().struct().getChildAssetRelIter(childAssetRefs[i].getAsset()).addFilter(new AssetRelSubTypeFilter<>(relSubType)).first(); 
			if (childRel == null) {
				throw new DetailedException("ChildRelation not found", "ParentAsset=" + parentAssetRef.getAsset() + ", childAsset=" + childAssetRefs[i].getAsset() + ", type=" + relSubType);
			}
			childRelsXml[i] = childRel.xml();
		}
 
		desc.content = childRelsXml;
		desc.cachedTableGenerator = appSession.getCachedTableGenerator();
		desc.filteredCachedTableGenerator
				= appSession.getFilteredCachedTableGenerator(domains, true, false);
		desc.type = "dialog-asset-edit-relation";
		// executeAction replaces this flag with false.
		desc.isModal = true;
		desc.owner = window.getWindowComponent();

		return desc;
	}	

	/**
	 * Keeps relations whose subtype is the same value as the given one, compared with ==, to
	 * narrow relation iterators to one subtype.
	 */
	public static class AssetRelSubTypeFilter<T extends AssetRel<T>> implements DataObjectIterable.Filter<T> {
	
			protected final AssetTyping.AssetRelSubType subType;
			
			public AssetRelSubTypeFilter(AssetTyping.AssetRelSubType subType) {
				this.subType = subType;
			}

		public boolean filter(T rel) {
			return subType == rel.getSubtype();
		}
	
		} 
}
