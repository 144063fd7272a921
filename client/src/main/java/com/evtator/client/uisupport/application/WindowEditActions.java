/*
 * Declares a window's edit commands as pairs: each doX performs the command and canX reports
 * whether it is available. The copy, duplicate, open, new, delete, save and edit commands may
 * throw.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;

public interface WindowEditActions extends AppService {
    // -- cut

    void doCut();

    boolean canCut();

    // -- copy

    void doCopy() throws Exception;

    boolean canCopy();

    // -- duplicate

    void doDuplicate() throws Exception;

    boolean canDuplicate();

    // -- paste

    void doPaste();

    boolean canPaste();

    // -- open

    void doOpen() throws Exception;

    boolean canOpen();

    // -- new

    void doNew() throws Exception;

    boolean canNew();

    // -- delete

    void doDelete() throws Exception;

    boolean canDelete();

    // -- save

    void doSave() throws Exception;

    boolean canSave();

    // -- edit

    void doEdit() throws Exception;

    boolean canEdit();

    // -- select all

    void selectAll();

    boolean canSelectAll();
}
