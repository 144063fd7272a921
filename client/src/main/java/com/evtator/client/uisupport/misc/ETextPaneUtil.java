/*
 * Sets up an ETextPane with undo/redo, edit operations, find/replace, font choice, line wrapping,
 * auto-indent, special-character display and line moving. It then adds a gutter and a
 * MimeTypeHandler chosen by the given mime type. The supports read the given preferences node or
 * child nodes of it, so it must not be null. The scroll pane is optional: without one, the gutter
 * is built but never attached, and no error-marker scroll pane exists.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.textediting.AutoIndentSupport;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.ETextPaneShowSpecialCharsSupport;
import com.evtator.client.support.applet.textediting.ETextPaneUndoRedoSupport;
import com.evtator.client.support.applet.textediting.EditOperationsSupport;
import com.evtator.client.support.applet.textediting.ErrorMarkerScrollPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.textediting.LineWrappingPolicySupport;
import com.evtator.client.support.applet.textediting.MoveLinesActionSupport;
import com.evtator.client.uisupport.util.UIUtilities;

public class ETextPaneUtil {

    /**
     * Do all regular setup of an ETextPane.
     * This includes all basic functions and MimeTypeHandler.
     */
    public static void setupForMimetype(ETextPane textPane, EScrollPane scrollPaneOpt,
            PrefsNode settingsPrefsNode, String mimeType) {

        // basic setup
        ETextPaneUndoRedoSupport undoRedoManager = new ETextPaneUndoRedoSupport(textPane);
        // The undo manager is created before the other supports because MoveLinesActionSupport,
        // installed last, shares its undo/redo buffer. Line moves therefore land in the same undo
        // history as typing.
        textPane.install(undoRedoManager);
        textPane.install(new EditOperationsSupport(textPane));
        // Find/replace and font selection get their own child preference nodes, "find-dialog" and
        // "font". The other supports receive the whole node.
        textPane.install(new FindReplaceSupport(textPane, settingsPrefsNode.getChildNode("find-dialog")));
        textPane.install(new FontSelectionSupport(textPane, UIUtilities.getMonospacedFont(),
                settingsPrefsNode.getChildNode("font")));
        // Line wrapping is off by default for panes set up here.
        textPane.install(new LineWrappingPolicySupport(textPane, /*defaultLineWrap*/ false, settingsPrefsNode));
        textPane.install(new AutoIndentSupport(textPane, settingsPrefsNode));
        textPane.install(new ETextPaneShowSpecialCharsSupport(textPane, null, settingsPrefsNode));
        textPane.install(new MoveLinesActionSupport(textPane, undoRedoManager.getUndoRedoBuffer()));

        // Stays null when no scroll pane is given. MimeTypeHandler checks for null before
        // repainting it.
        ErrorMarkerScrollPane markerScrollPane = null;
        Gutter gutter = new Gutter(textPane);
        if (scrollPaneOpt != null) {
            scrollPaneOpt.setRowHeaderView(gutter);
            markerScrollPane = new ErrorMarkerScrollPane(scrollPaneOpt, textPane);
        }

        // Created after the gutter because the handler adds its line-number and error-marker
        // components to this gutter when installed.
        MimeTypeHandler mth = new MimeTypeHandler(markerScrollPane, textPane, gutter, mimeType, settingsPrefsNode);
        textPane.install(mth);

        textPane.setupTabs(2);
    }
}
