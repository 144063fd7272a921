/*
 * Wraps another AssetAction and forwards every command and file copy to it, so the wrapped action
 * does the real work while this object still sits in the AbstractAssetAction hierarchy. The
 * constructor hands the session, application, asset ref, action ID and history function to the
 * superclass and keeps the wrapped action. The transaction and option setters write to the
 * superclass first and then to the wrapped action, so both hold the same transaction and options.
 * The template asset ref is the exception: it is given only to the wrapped action.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.support.io.FileBase;

import java.util.Map;

public class DelegateAssetAction extends AbstractAssetAction {

    /**
     * Receives every forwarded call and is never reassigned; the constructor does not check it, so
     * if it is null each forwarded call throws a NullPointerException.
     */
    protected final AssetAction delegate;
    
    public DelegateAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction historyFunction, AssetAction delegate) {
        super(appSession, assetApplication, assetRef, actionID, historyFunction);
        this.delegate = delegate;
    }

    @Override
    public void cmdCheckin(int cmdState) throws Exception {
        // Each cmd method passes cmdState through unchanged and does nothing else, so any
        // exception from the wrapped action reaches the caller as it is.
        delegate.cmdCheckin(cmdState);
    }

    @Override
    public void cmdCheckinNew(int cmdState) throws Exception {
        delegate.cmdCheckinNew(cmdState);
    }
    
    @Override
    public void cmdCheckout(int cmdState) throws Exception {
        delegate.cmdCheckout(cmdState);
    }

    @Override
    public void cmdCheckoutAbort(int cmdState) throws Exception {
        delegate.cmdCheckoutAbort(cmdState);
    }

    @Override
    public void cmdCheckoutLocal(int cmdState) throws Exception {
        delegate.cmdCheckoutLocal(cmdState);
    }

    @Override
    public void cmdCheckoutReadonly(int cmdState) throws Exception {
        delegate.cmdCheckoutReadonly(cmdState);
    }

    @Override
    public void cmdDelete(int cmdState) throws Exception {
        delegate.cmdDelete(cmdState);
    }

    @Override
    public void cmdDetach(int cmdState) throws Exception {
        delegate.cmdDetach(cmdState);
    }

    @Override
    public void cmdExchangeOPI(int cmdState) throws Exception {
        delegate.cmdExchangeOPI(cmdState);
    }

    @Override
    public void cmdRead(int cmdState) throws Exception {
        delegate.cmdRead(cmdState);
    }

    @Override
    public void cmdRemoveStorage(int cmdState) throws Exception {
        delegate.cmdRemoveStorage(cmdState);
    }

    @Override
    public void cmdReplaceStorage(int cmdState) throws Exception {
        delegate.cmdReplaceStorage(cmdState);
    }

    @Override
    public void cmdUpdate(int cmdState) throws Exception {
        delegate.cmdUpdate(cmdState);
    }

    @Override
    public void cmdUpdateContent(int cmdState) throws Exception {
        delegate.cmdUpdateContent(cmdState);
    }

    @Override
    public void cmdUpdateGeometry(int cmdState) throws Exception {
        delegate.cmdUpdateGeometry(cmdState);
    }

    @Override
    public void copyFilesFromServer() throws Exception {
        // File copies to and from the server happen only in the wrapped action, never in this
        // object.
        delegate.copyFilesFromServer();
    }

    @Override
    public void copyFilesToServer() throws Exception {
        delegate.copyFilesToServer();
    }

    @Override
    public void setTemplateAssetRef(AssetRef templateAssetRef) {
        // Unlike the setters below, this does not call super, so only the wrapped action receives
        // the template ref.
        delegate.setTemplateAssetRef(templateAssetRef);
    }

    @Override
    public void setAssetTransaction(AssetTransaction assetTransaction) {
        // The superclass is set first and then the wrapped action, so both take part in the same
        // transaction.
        super.setAssetTransaction(assetTransaction);
        delegate.setAssetTransaction(assetTransaction);
    }

    @Override
    public void setOption(int key, Object option) {
        // Each option setter follows the same order, writing to the superclass first and then to
        // the wrapped action with the same key and value.
        super.setOption(key, option);
        delegate.setOption(key, option);
    }

    @Override
    public void setOptionAssetElementRels(int key, AssetElementRel[] values) {
        super.setOptionAssetElementRels(key, values);
        delegate.setOptionAssetElementRels(key, values);
    }

    @Override
    public void setOptionAssetRef(int key, AssetRef value) {
        super.setOptionAssetRef(key, value);
        delegate.setOptionAssetRef(key, value);
    }

    @Override
    public void setOptionAssetRefs(int key, AssetRef[] values) {
        super.setOptionAssetRefs(key, values);
        delegate.setOptionAssetRefs(key, values);
    }

    @Override
    public void setOptionBoolean(int key, boolean value) {
        super.setOptionBoolean(key, value);
        delegate.setOptionBoolean(key, value);
    }

    @Override
    public void setOptionFile(int key, FileBase value) {
        super.setOptionFile(key, value);
        delegate.setOptionFile(key, value);
    }

    @Override
    public void setOptions(Map<Integer, ?> options) {
        // The same map object goes to both the superclass and the wrapped action.
        super.setOptions(options);
        delegate.setOptions(options);
    }

}
