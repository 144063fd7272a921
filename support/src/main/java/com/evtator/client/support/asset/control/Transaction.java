/*
 * Handle that reaches a TransactionImpl only through a weak reference, so the handle does not keep
 * the implementation alive. Once the implementation is cleared or collected, the handle reports
 * itself inactive, returns no command and refuses to create one.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.rmi.RMIClientCommand;

import java.lang.ref.WeakReference;

public class Transaction {

    private volatile WeakReference<TransactionImpl> transactionImpl;

    public boolean isActive() {
        TransactionImpl transactionImpl = getImpl();
        return (transactionImpl != null) && transactionImpl.isActive();
    }

    public RMIClientCommand getRmiCommand() {
        TransactionImpl transactionImpl = getImpl();
        if (transactionImpl == null) return null;
        return transactionImpl.getRmiCommand();
    }

    public RMIClientCommand getOrCreateRmiCommand() throws Exception {
        TransactionImpl transactionImpl = getImpl();
        // Throws IllegalStateException both when the implementation is gone and when it reports
        // itself inactive.
        if ((transactionImpl == null) || !transactionImpl.isActive()) throw new IllegalStateException("getOrCreateRmiCommand() called on transaction, which is no longer active" + ": " + this);
        return transactionImpl.getOrCreateRmiCommand();
    }

    public void setImpl(TransactionImpl transactionImpl) {
        if (transactionImpl == null) {
            this.transactionImpl = null;
        } else {
            this.transactionImpl = new WeakReference<TransactionImpl>(transactionImpl);
        }
    }

    public TransactionImpl getImpl() {
        // Reads the volatile field once, so a concurrent setImpl(null) between the null check and
        // get cannot cause a NullPointerException.
        WeakReference<TransactionImpl> reference = transactionImpl;
        if (reference == null)
            return null;
        return reference.get();
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TA#" + hashCode() + "[" + getImpl() + "]";
    }


    public static interface TransactionImpl {

        boolean isActive();
        RMIClientCommand getRmiCommand();
        RMIClientCommand getOrCreateRmiCommand() throws Exception;
    }
}
