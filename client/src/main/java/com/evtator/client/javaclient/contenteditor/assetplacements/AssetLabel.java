/*
 * A Swing label showing the asset referenced by the owner pane's structure node: its icon and
 * display name, plus the transformation name when one exists. Dropping exactly one asset replaces
 * that reference, and a popup menu offers the asset actions that are currently enabled. The
 * reference is held in an AutomaticAssetRef that has this label as its change handler: setup loads
 * it with setup2 as the callback, and the handle* methods react to later changes. setAssetRef and
 * handleAssetRemoved also write the reference back into the document node through AssetRelSupport.
 * While a drag is over an editable label, a cue rectangle is painted on top of it.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.javaclient.incopyeditor.AutomaticAssetRef;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * A label showing an asset representation (icon and text). Used by
 * {@link LinkPropertiesPane}
 */
class AssetLabel extends JLabel implements DropContainer, AutomaticAssetRef.AssetChangeHandler, AssetRefContentHandler.AssetRefComponentInterface {

    private final AssetRefContentHandler contentHandler;
    private final StructuredDocument document;
    private final LinkPropertiesPane owner;
    /**
     * When true, drops are refused and the drag cue is never shown.
     */
    private final boolean readOnly;
    /**
     * Toggled by handleDrag and read by paint.
     */
    private boolean showCueRectangle;
    private final AutomaticAssetRef automaticAssetRef = new AutomaticAssetRef(this);

    public AssetLabel(AssetRefContentHandler assetRefContentHandler, StructuredDocument document, LinkPropertiesPane owner, boolean readOnly) {
        this.document = document;
        this.owner = owner;
        this.readOnly = readOnly;
        this.contentHandler = assetRefContentHandler;

        // Adds 5 pixels of empty padding inside a light gray line border.
        Border b1 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border b2 = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        setBorder(BorderFactory.createCompoundBorder(b2, b1));

        init();
    }

    /**
     * setup popup menu.
     */
    private void init() {
        // popup menu
        CSSwingUtilities.addPopupMenuMouseListener(this, new Value<JPopupMenu>() {
            @Override
            public JPopupMenu get() {
                // The menu is rebuilt on every popup request from the current asset reference, so
                // the actions always match the latest asset. Each action is added only if it is
                // enabled.
                JMenu menu = new JMenu();
                AssetRef assetRef = automaticAssetRef.getAssetRef();

                AbstractAction openInContentEditorAction = new AssetRefContentHandler.OpenAssetInContentEditorAction(assetRef, AssetLabel.this, false);
                if (openInContentEditorAction.isEnabled()) {
                    menu.add(openInContentEditorAction);
                }

                // Differs from the previous action only in its final true argument.
                AbstractAction openInContentEditorReadonlyAction = new AssetRefContentHandler.OpenAssetInContentEditorAction(assetRef, AssetLabel.this, true);
                if (openInContentEditorReadonlyAction.isEnabled()) {
                    menu.add(openInContentEditorReadonlyAction);
                }

                AbstractAction showAssetAction = new AssetRefContentHandler.ShowAssetAction(assetRef, AssetLabel.this);
                if (showAssetAction.isEnabled()) {
                    menu.add(showAssetAction);
                }

                AbstractAction detachAssetAction = new AssetRefContentHandler.DetachAssetAction(document, owner.getStructureNode(), AssetLabel.this);
                if (detachAssetAction.isEnabled()) {
                    menu.add(detachAssetAction);
                }

                // With no enabled action the menu returns null instead of an empty menu.
                if (menu.getItemCount() == 0) {
                    return null;
                }
                return menu.getPopupMenu();
            }
        });
    }

    /**
     * Refresh the view.
     */
    public void setup() {
        // Reads the node's child asset info, turns it into a cache key and loads it; setup2 runs
        // as the load's completion callback.
        StructureNode structureNode = this.owner.getStructureNode();
        CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(document, structureNode);
        AssetCacheKey key = AssetRefContentHandler.assetCacheKey(cai);
        automaticAssetRef.load(key, new Runnable() {
            @Override
            public void run() {
                setup2();
            }
        });
    }

    /**
     * Text is the display name plus the transformation name in parentheses, so "Logo" with
     * "Thumbnail" gives "Logo (Thumbnail)". With no asset, the icon is cleared and a run of spaces
     * is shown as the text.
     */
    private void setup2() {
        // Icon and text
        AssetRef assetRef = automaticAssetRef.getAssetRef();
        if (assetRef != null) {
            setIcon(ApplicationSession.getSession().getAssetIcon(assetRef.getAsset()));
            String text = assetRef.getAsset().getDisplayName();
            CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(owner.getDocument(), owner.getStructureNode());
            String transformationName = contentHandler.getTransformationName(cai);
            if (transformationName != null) {
                text = text + " (" + transformationName + ")";
            }
            setText(text);
        } else {
            setIcon(null);
            setText("          ");
        }
    }

    @Override
    public void handleAssetChanged(AssetRef assetRef) {
        setup2();
    }

    /**
     * Clears the display, clears the node's reference, and then setAssetRef(null) stores the null
     * reference and re-renders.
     */
    @Override
    public void handleAssetRemoved(AssetRef assetRef) {
        setIcon(null);
        setText("          ");

        AssetRelSupport.setRefAssetId(document, owner.getStructureNode(), null);
        setAssetRef(null);
    }

    /**
     * The stored info carries only id and version, with null transformation key and format; a null
     * asset stores a null info.
     */
    public void setAssetRef(AssetRef assetRef) {
        automaticAssetRef.setAssetRef(assetRef);

        CustomContentHandler.ChildAssetInfo cai = null;
        if (assetRef != null) {
            cai = new CustomContentHandler.ChildAssetInfo(assetRef.getId(), assetRef.getVersion(), null, null);
        }
        AssetRelSupport.setRefAssetId(document, owner.getStructureNode(), cai);
        setup2();
    }

    @Override
    public void handleAssetDetached() {
        handleAssetRemoved(automaticAssetRef.getAssetRef());
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (showCueRectangle) {
            DnDUtil.drawComponentCueRectangle(this, g);
        }
    }

    private void setShowCueRectangle(boolean flag) {
        // Repaints only when the flag actually changes, avoiding a repaint on every drag motion
        // event.
        if (flag != showCueRectangle) {
            showCueRectangle = flag;
            repaint();
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
        // Null means no adjusted drop location is offered.
        return null;
    }

    @Override
    public void handleDrag(int x, int y) {
        // Negative coordinates are treated as the drag being outside the label, and a read-only
        // label never shows the cue.
        if ((x < 0) || (y < 0) || readOnly) {
            setShowCueRectangle(false);
        } else {
            setShowCueRectangle(true);
        }
    }

    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        if (readOnly) {
            return false;
        }
        AssetRef[] assetRefs = JavaClientFlavorUtil.getTransferAssets(transferable);
        // Exactly one asset is accepted; an empty, null or multi-asset transfer leaves the
        // reference unchanged and returns false.
        if ((assetRefs != null) && (assetRefs.length == 1)) {
            setAssetRef(assetRefs[0]);
            return true;
        }
        return false;
    }

}
