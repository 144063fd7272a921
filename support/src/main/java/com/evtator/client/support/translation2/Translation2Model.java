/*
 * Holds the client-side state of one translation session (the layout asset, its text assets, the
 * selected text asset, the master and the previews) and fills it by running server actions one
 * after another. `init` looks for a missing layout through a parent search and seeds the text
 * asset list. It then calls `reload`, which reads the layout, resolves the selection, and loads
 * page previews, the master version and the content before generating a text preview. Each step
 * posts a localized progress message, and the `TaskProgress` is checked for cancellation between
 * steps, so a canceled run leaves the model partly loaded. Training mode replaces the server
 * lookup of the master and of the target language and locale with local values.
 */
package com.evtator.client.support.translation2;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskProgress;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.translation.AbstractTranslationModel;
import com.evtator.client.support.translation.FindParentLayoutAction;
import com.evtator.client.support.translation.GenerateTextPreviewAction;
import com.evtator.client.support.translation.LoadPagePreviewsAction;
import com.evtator.client.support.translation.ReadLayoutAction;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.model.DataObjectIterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The translation model. The model interacts with the server and store the data local.
 * Hold only data, but no ui components
 * 
 *
 */
public class Translation2Model extends AbstractTranslationModel {

	private static Logger logger = Logger.getLogger(Translation2Model.class.getName());

	/**
	 * When set, the master comes from the layout or the selected text asset instead of a server
	 * action, the target language and locale come from `setTrainingTargetLocale`, and
	 * `setTextAssetRefs` keeps every asset unfiltered.
	 */
	private boolean isTrainingMode;
	private String trainingTargetAssetLanguage;
	private String trainingTargetLocale;
	/**
	 * A plain text model never reports text preview mode and never searches for a layout from its
	 * text asset.
	 */
	private final boolean isPlainText;
	/**
	 * Taken from the master's asset once `init` has reloaded; it stays null when no master was
	 * set.
	 */
	private String origAssetLanguage;

	public Translation2Model(ApplicationSession appSession, AssetRef layoutAssetRef, AssetRef selectedTextAssetRef, boolean isPlainText) {
		super(appSession);
		// A null ref stays null, and `init` treats a null layout as "not given", which triggers
		// the parent layout search.
		this.layoutAssetRef = (layoutAssetRef != null) ? layoutAssetRef.ensureRegistered(this, true) : null;
		this.selectedTextAssetRef = (selectedTextAssetRef != null) ? selectedTextAssetRef.ensureRegistered(this, true) : null;
		this.isPlainText = isPlainText;
	}

	public void setIsTrainingMode(boolean trainingMode) {
		isTrainingMode = trainingMode;
	}

	public boolean isTrainingMode() {
		return isTrainingMode;
	}

	public void setTrainingTargetLocale(String languageStr, String localeStr) {
		this.trainingTargetAssetLanguage = languageStr;
		this.trainingTargetLocale = localeStr;
	}

	public boolean isPlainText() {
		return isPlainText;
	}

	/**
	 * The layout is matched with `isEqual`, but text assets are matched only with `isEqualID`, so
	 * the two kinds of ref are compared differently.
	 */
	public boolean contains(AssetRef assetRef) {
		if (assetRef == null) {
			return false;
		}
		if (layoutAssetRef != null) {
			if (assetRef.isEqual(layoutAssetRef)) {
				return true;
			}
		}
		if (textAssetRefs != null) {
			for (AssetRef ref : textAssetRefs) {
				if (ref != null && assetRef.isEqualID(ref)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void reload() throws Throwable {
		throw new UnsupportedOperationException();
	}

	public void scheduleTask(Task task) {
		TaskAction action = new TaskAction(appSession, task);
		action.schedule();
	}

	/**
	 * Does a linear search by asset id, so `textAssetRefs` must already be set. An id with no
	 * match clears the selection. The warning is logged only for non-negative ids, so `reload` can
	 * pass -1 to mean "nothing selected" without a warning.
	 */
	public void setSelectedTextAssetRef(long assetId) {
		AssetRef assetRef = null;
		for (int idx = 0; idx < textAssetRefs.length; idx++) {
			if (textAssetRefs[idx].getAsset().getId() == assetId) {
				assetRef = textAssetRefs[idx];
				break;
			}
		}
		selectedTextAssetRef = assetRef;
		if (assetId >= 0 && assetRef == null) {
			logger.warning("SetSelectedTextAssetAction: assetId not found among text assets");
		}
	}

	/**
	 * The two-argument preview call stores the checked-out asset's content before generating the
	 * preview. Page previews are loaded lazily, only when leaving text preview mode with none
	 * loaded yet.
	 */
	public void changedTextPreviewMode(boolean textPreviewMode, TaskProgress progress) throws Throwable {
		setTextPreviewMode(textPreviewMode);
		generateTextPreview(checkedOutTextAssetRef, false, progress);
		if (!textPreviewMode && getPagePreviews() == null) {
			loadPagePreviews(progress);
		}
	}

	public void reloadPreviews(TaskProgress progress) throws Throwable {
		readLayout(progress);
		// With `force` set to true, the preview is regenerated even when `needTextPreview` is
		// false.
		generateTextPreview(checkedOutTextAssetRef, true, progress);
		if (!isTextPreviewMode()) {
			loadPagePreviews(progress);
		}
	}

	@Override
	public boolean isTextPreviewMode() {
		// For plain text this is always false, which also makes `needTextPreview` false.
		return !isPlainText && super.isTextPreviewMode();
	}

	public void init(TaskProgress progress, Handler<Exception> previewGenerationExceptionHandler) throws Throwable {
		if (progress.isCanceled()) {
			return;
		}

		// A failed search is only logged, so the null checks below decide whether `init` can
		// continue.
		if (layoutAssetRef == null && searchLayoutForText()) {
			// no layout was given - search the layout having the text asset child
			try {
				findParentLayout(progress);
			}
			catch (Throwable t) {
				logger.warning("Init action: unable to find parent layout");
			}
		}
		if (layoutAssetRef == null && selectedTextAssetRef == null) {
			throw new IllegalStateException("At least layout asset or selected text asset must be specified");
		}
		if (layoutAssetRef == null && selectedTextAssetRef.getAsset().getLanguage() == null) {
			throw new IllegalStateException("No language defined for text asset");
		}
		// The override of `setTextAssetRefs` keeps only variants outside training mode, so this
		// array can end up empty.
		if (layoutAssetRef == null) {
			// no layout, just one text asset - initialize textAssetRefs
			setTextAssetRefs(new AssetRef[] { selectedTextAssetRef });
		}

		if (progress.isCanceled()) {
			return;
		}

		reload(true, progress, previewGenerationExceptionHandler);

		// This runs even when `reload` returned early on cancellation, so the master read here may
		// not be set yet.
		origAssetLanguage = (getMaster() != null) ? getMaster().getAsset().getLanguage() : null;
	}

	public void reload(boolean isInit, TaskProgress progress, Handler<Exception> previewGenerationExceptionHandler) throws Throwable {

		if (progress.isCanceled()) {
			return;
		}

		readLayout(progress);

		// The first text asset is chosen as the default only during `init`, never on a later
		// reload.
		if (isInit && selectedTextAssetRef == null && textAssetRefs != null && textAssetRefs.length > 0) {
			// select first text asset as default
			selectedTextAssetRef = textAssetRefs[0];
		}
		// The selection is resolved again by id against the array that `readLayout` may have
		// replaced, so the stored ref becomes the instance held in the current `textAssetRefs`; -1
		// clears it.
		long id = -1;
		if (selectedTextAssetRef != null) {
			id = selectedTextAssetRef.getAsset().getId();
		}
		setSelectedTextAssetRef(id);

		if (progress.isCanceled()) {
			return;
		}

		loadPagePreviews(progress);

		if (progress.isCanceled()) {
			return;
		}

		// The master version is set before the content is loaded and before the preview is
		// generated.
		loadMasterVersion(progress);

		if (progress.isCanceled()) {
			return;
		}

		loadContent(progress);

		if (progress.isCanceled()) {
			return;
		}

		// preview generation errors are passed to the handler
		try {
			generateTextPreview(checkedOutTextAssetRef, false, progress);
		}
		catch (RMIClientCommandException e) {
			previewGenerationExceptionHandler.handle(e);
		}
	}

	public void selectTextAssetRef(AssetRef selectedTextAssetRef, TaskProgress progress) throws Throwable {
		// Uses an identity comparison, so passing the same instance is a no-op. The layout and the
		// page previews are not reloaded on a selection change.
		if (this.selectedTextAssetRef == selectedTextAssetRef) {
			return;
		}
		setSelectedTextAssetRef(selectedTextAssetRef);

		if (progress.isCanceled()) {
			return;
		}

		loadMasterVersion(progress);

		if (progress.isCanceled()) {
			return;
		}

		loadContent(progress);

		if (progress.isCanceled()) {
			return;
		}

		generateTextPreview(checkedOutTextAssetRef, false, progress);
	}

	public void storeContent(AssetRef assetRef, TaskProgress progress) throws Throwable {
		String msg = appSession.getLocalizedString("translation2-progress-store-content");
		progress.taskProgress(msg, -1);

		new StoreContentAction(this, assetRef).startExecution();
	}

	public void generateTextPreview(AssetRef assetRef, boolean force, TaskProgress progress) throws Throwable {
		generateTextPreview(assetRef, true, force, progress);
	}

	/**
	 * Nothing happens unless a preview is needed or forced. Content is stored only for a non-null
	 * ref. A null ref falls back to the selected text asset for the preview itself; for example,
	 * with no checked-out asset, no content is stored and the preview is built for the selection.
	 */
	public void generateTextPreview(AssetRef assetRef, boolean storeContent, boolean force, TaskProgress progress) throws Throwable {
		if (needTextPreview() || force) {
			if (storeContent && assetRef != null) {
				storeContent(assetRef, progress);
			}
			AssetRef currTextAssetRef = assetRef;
			if (currTextAssetRef == null) {
				currTextAssetRef = selectedTextAssetRef;
			}
			generateTextPreview(currTextAssetRef, progress);
		}
	}

	private void generateTextPreview(AssetRef assetRef, TaskProgress progress) throws Throwable {
		String msg = appSession.getLocalizedString("translation2-progress-generate-preview");
		progress.taskProgress(msg, -1);

		new GenerateTextPreviewAction(this, assetRef).startExecution();
	}

	private void findParentLayout(TaskProgress progress) throws Throwable {
		String msg = appSession.getLocalizedString("translation2-progress-find-parent-layout");
		progress.taskProgress(msg, -1);

		FindParentLayoutAction findParentLayoutAction = new FindParentLayoutAction(this, selectedTextAssetRef);
		findParentLayoutAction.startExecution();
	}

	private void loadContent(TaskProgress progress) throws Throwable {
		String msg = appSession.getLocalizedString("translation2-progress-load-content");
		progress.taskProgress(msg, -1);

		new LoadContentAction(this).startExecution();
	}

	private void loadMasterVersion(TaskProgress progress) throws Throwable {
		// In training mode, the master is the layout when present, otherwise the selected text
		// asset, and no server call is made.
		if (isTrainingMode) {
			if (layoutAssetRef != null) {
				setMaster(layoutAssetRef);
			}
			else {
				setMaster(selectedTextAssetRef);
			}
		}
		else {
			String msg = appSession.getLocalizedString("translation2-progress-load-master-versions");
			progress.taskProgress(msg, -1);

			LoadMasterVersionAction action = new LoadMasterVersionAction(appSession, this);
			action.startExecution();
			setMaster(action.getMasterAssetRef());
		}
	}

	private void loadPagePreviews(TaskProgress progress) throws Throwable {
		String msg = appSession.getLocalizedString("translation2-progress-load-page-previews");
		progress.taskProgress(msg, -1);

		new LoadPagePreviewsAction(this).startExecution();
	}

	private void readLayout(TaskProgress progress) throws Throwable {
		// Without a layout there is nothing to read, and no progress message is posted.
		if (layoutAssetRef != null) {
			String msg = appSession.getLocalizedString("translation2-progress-load-layout");
			progress.taskProgress(msg, -1);
			new ReadLayoutAction(this).startExecution();
		}
	}

	@Override
	public boolean needTextPreview() {
		return isTextPreviewMode();
	}

	public String getOrigAssetLanguage() {
		return origAssetLanguage;
	}

	public String getTargetAssetLanguage() {
		if (this.isTrainingMode) {
			return trainingTargetAssetLanguage;
		}
		else {
			// Outside training mode, a selected text asset is required here.
			return getSelectedTextAssetRef().getAsset().getLanguage();
		}
	}
	
	public Locale createOrigLocale() {
		return getAssetTMLocale(getMaster());
	}

	public Locale createTargetLocale() {
		if (this.isTrainingMode) {
			return AppletUtil.createLocale(this.trainingTargetLocale);
		}
		else {
			return getAssetTMLocale(getSelectedTextAssetRef());
		}
	}

	/**
	 * Returns null when the asset has no language. Otherwise it looks up the `LanguageDef` in the
	 * session's cached tables and builds the locale from its TM locale.
	 */
	private Locale getAssetTMLocale(AssetRef assetRef) {
		String id = assetRef.getAsset().getLanguage();
		if (id == null) {
			return null;
		}
		LanguageDef langDef = appSession.getCachedTables().getEntry(LanguageDef.newPk(id));
		return AppletUtil.createLocale(langDef.getTmLocale());
	}

	@Override
	public void updateVariantRel(AssetRef assetRef) {
		logger.finer("updateVariantRel()");

		DataObjectIterable<ParentAssetRel> rels = assetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT);
		AssetRel<?> relation = rels.first();
		if (relation == null) {
			return;
		}
		int version = getMaster().getAsset().getVersion();
		relation.xml().setAttr("parent_content_version", version);
		relation.setModified(true);
	}

	@Override
	public void setTextAssetRefs(AssetRef[] textAssetRefs) {
		if(isTrainingMode) {
			super.setTextAssetRefs(textAssetRefs);
			return;
		}
		// filter assets to just contain variants
		List<AssetRef> textAssetRefList = new ArrayList<AssetRef>();
		for (AssetRef textAssetRef : textAssetRefs) {
			if (textAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists()) {
				textAssetRefList.add(textAssetRef);
			}			
		}
		super.setTextAssetRefs(textAssetRefList.toArray(new AssetRef[textAssetRefList.size()]));
	}

	@Override
	public boolean searchLayoutForText() {
		// The superclass decision is kept, except that plain text models never search.
		return super.searchLayoutForText() && !isPlainText;
	}
}
