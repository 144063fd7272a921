package com.evtator.client.support.articleeditor;

import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.services.SaveAble;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.util.List;

/** Services for article editor */
public interface ArticleEditorService extends SaveAble, AppService {

    /**
     * Validates a xml-doclet and the corresponding content-doclets if they present on the form
     */
    boolean validateDocument(AssetRef xmlAssetRef) throws Exception;

    /**
     * Prepares the check-in of the managed asset. Must store all data related to the asset(s) please check {@link CheckInAssetListener#prepareCheckIn}
     *
     * @param assetTransaction outer transaction to perform work in
     * @param refs             managed assets to check in
     */
    void prepareCheckIn(AssetTransaction assetTransaction, List<AssetRef> refs) throws ValidationException, Exception;

    /**
     * Stores the check-in of the managed asset.  Must store all data related to the asset(s) please check {@link CheckInAssetListener#checkInData}
     *
     * @param assetTransaction outer transaction to perform work in
     * @param refs             managed assets to check in
     * @param isSave           whether it is just a save, or also check-in (lock release)
     */
    void checkInData(AssetTransaction assetTransaction, List<AssetRef> refs, boolean isSave) throws Exception;

    /**
     * Performs the pre-commit check-in of the managed asset. Must store all data related to the asset(s) please check {@link CheckInAssetListener#checkInPreCommit}
     *
     * @param assetTransaction outer transaction to perform work in
     * @param refs             managed assets to check in
     * @param isSave           whether it is just a save, or also check-in (lock release)
     */
    void checkInPreCommit(AssetTransaction assetTransaction, List<AssetRef> refs, boolean isSave);

    /**
     * Performs the post-commit check-in of the managed assets. Must store all data related to the asset(s) please check {@link CheckInAssetListener#checkInPostCommit}
     *
     * @param assetTransaction outer transaction to perform work in
     * @param refs             managed assets to check in
     * @param isSave           whether it is just a save, or also check-in lock release
     */
    void checkInPostCommit(AssetTransaction assetTransaction, List<AssetRef> refs, boolean isSave);

    /**
     * Performs the rollback of the pre or post commit for check-in of an asset.  Must store all data related to the asset(s) please check {@link CheckInAssetListener#checkInRollback}
     *
     * @param assetTransaction outer transaction to create inner transaction in
     * @param refs             assets to check in
     */
    void checkInRollback(AssetTransaction assetTransaction, List<AssetRef> refs);

    /**
     * Performs the rollback of the caught activities a check-out attempt for an asset.
     */
    void checkoutAbortRollback(AssetTransaction assetTransaction, List<AssetRef> refs);

    /**
     * Closes the window
     */
    void closeWindow(boolean force);

    /**
     * Get id of the root asset
     */
    long getRootAssetId();

    /**
     * performs save
     */
    void save() throws Exception;

    /**
     * performs save with error handling
     */
    void save(Component parent) throws Exception;

    /**
     * test whether this can be saved
     */
    @Override
    boolean canSave();

    /**
     * performs save with error handling
     */
    @Override
    void save(CallBack<Throwable> resultHandler);

    /**
     * access to the debugging interface
     */
    DebugInterface debugService();

    /**
     * Class for content.
     */
    interface ArticleEditorContent {

        /**
         * asset representing the content
         */
        AssetRef getAsset();

        /**
         * the content as avixml
         *
         * @return xml document
         */
        AXml getContent();

        /**
         * whether the content has been modified.
         *
         * @return true when modified
         */
        boolean isModified();

    }

    /**
     * Interface for debugging only
     */
    interface DebugInterface {

        /**
         * rebuilds the editors from current selection, only for debugging purpose
         */
        void rebuildEditor();

        /**
         * get all assets currently associated with all editors.
         *
         * @return the assets
         */
        Iterable<AssetRef> getEditorAssets();

        /**
         * get all registered assets
         */
        Iterable<AssetRef> getRegisteredAssets();

        /**
         * get all editor contents.
         *
         * @return the editor contents
         */
        Iterable<ArticleEditorContent> getContents();

    }

    /**
     * Thrown from prepareCheckIn so callers can tell invalid content apart from other errors.
     */
    class ValidationException extends Exception {

    }

}
