/*
 * Asks the user for an asset format and writes it to every page element of the checked-out
 * document asset. execute refuses read-only models, then holds the model lock with a timeout of 60
 * * 1000 while executeInternal runs, and releases it in a finally block, so a cancelled dialog or
 * a server error still unlocks. executeInternal first calls selectFormat, which pauses the action
 * to show an options dialog, then changes a temporary copy of the asset, sends it to the server
 * and finally rebuilds the document, marking the model dirty.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectKey;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Action which prompts a user for the asset format and sets this format on all pages.
 */
public class ChangeAssetFormatAction extends LayoutEditorAction {

    public ChangeAssetFormatAction(ApplicationSession appSession, LayoutEditorModel model) {
        super(appSession, model);

        // -2 is the checked-out version
        assert documentAssetRef.getCurrversion() == -2
                : "documentAssetRef must be the checkedout version";
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("layout-editor-action-change-asset-format");
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        if (model.isReadonly()) {
            throw new IllegalStateException(getClass().getName() + " called on readonly model");
        }

        // Locking before selectFormat means the model stays locked while the dialog waits for the
        // user.
        model.lockModel(this, 60 * 1000);
        try {
            executeInternal();
        } finally {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws Throwable {

        // Throws UserCancelledException on cancel or empty selection, which leaves the asset and
        // model unchanged.
        AssetFormat format = selectFormat();

        logger.info("changing asset format of document " + documentAssetRef.getDisplayName() + ": " + format);

        Document document = model.getDocument();
        // The format is set on the temporary copy, and only that copy is passed to
        // updateDocumentAssetOnServer.
        AssetRef tempDocumentAssetRef = documentAssetRef.createTempAssetRef();
        for (AssetElement pageElement : tempDocumentAssetRef.getAsset().struct().getActualChildSequenceIter()) {
            pageElement.setAssetFormat(format.getId());
        }

        updateDocumentAssetOnServer(tempDocumentAssetRef);

        // rebuild the document
        document = model.cloneDocument(document, model.getDocumentAssetRef());
        // The clone is built from the model's asset ref after the server update, so the rebuilt
        // pages carry the new format.
        model.setDocument(document);

        model.setDirty(true);
    }

    /**
     * Queries the user for the asset format.
     * @return the selected asset format
     * @throws UserCancelledException if the user cancels the dialog or selects nothing
     */
    private AssetFormat selectFormat() throws UserCancelledException {
        CachedTable<AssetFormat> formatTable = appSession.getCachedTablesEx().getTable(AssetFormat.class);
        // Copied into an ArrayList because the list is sorted in place below.
        ArrayList<AssetFormat> formats = new ArrayList<AssetFormat>(new IterableFj<>(formatTable.getRecords()).toList());

        // sort the formats
        final Collator collator = Collator.getInstance();

        // Uses the default locale's Collator so display names sort in the user's language order
        // rather than by raw character codes.
        Collections.sort(formats, new Comparator<AssetFormat>() {
            @Override
            public int compare(AssetFormat f1, AssetFormat f2) {
                return collator.compare(f1.getDisplayName(), f2.getDisplayName());
            }
        });

        // names is index-aligned with the sorted formats, so the dialog's selected index maps
        // straight back to formats.
        String[] names = new String[formats.size()];
        for (int i = 0; i < formats.size(); i++) {
            names[i] = formats.get(i).getDisplayName();
        }

        // find the format of the current pages
        AssetFormat currentFormat = null;
        // No break here: the last page with a non-null format decides, so pages with formats A,
        // none, B preselect B.
        for (Page page : model.getDocument().getPages()) {
            if (page.getAssetFormat() != null) {
                currentFormat = page.getAssetFormat();
            }
        }

        // preselect the current formatvalue
        int currentIndex = -1;
        // Formats are matched by primary key; if no page has a format or the key is not in the
        // table, currentIndex stays -1 and is passed as is to the dialog.
        if (currentFormat != null) {
            DataObjectKey<AssetFormat> key = currentFormat.getPrimaryKey();

            for (int i = 0; i < formats.size(); i++) {
                if (key.equals(formats.get(i).getPrimaryKey())) {
                    currentIndex = i;
                    break;
                }
            }
        }

        String title = appSession.getLocalizedString("layout-editor-select-asset-format-title");
        String message = appSession.getLocalizedString("layout-editor-select-asset-format-message");

        ActionData data = new ActionData();
        data.setOptionsDialog(title, message, names, currentIndex);

        // pauseAction returns the dialog's answer in a new ActionData, which replaces the one
        // built above.
        data = pauseAction(data);
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }

        int selectedIdx = data.getSelectedOptionIndex();
        // An index of -1 means nothing was chosen and is treated like a cancel.
        if (selectedIdx == -1) {
            throw new UserCancelledException();
        }

        return formats.get(selectedIdx);
    }


}
