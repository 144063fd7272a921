/*
 * Models a pagearea, a container on a page that also answers the box interface, reporting itself
 * as a pagearea box that never takes attributes, content or placements. Each instance holds a
 * preview reference and a copy-root flag, and the copy constructor used for cloning carries both
 * over. When state 1 is set, several behaviours depend on the copy-root flag: getCopyRoot walks up
 * through parent pageareas to the nearest flagged one, and preview painting, preview loading and
 * dragging are allowed only for flagged pageareas. The tooltip builds an HTML table from localized
 * labels plus uids, page position and, in admin mode, state and z-order.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Pagearea container of a page. A pagearea may be marked as copy root; its descendants
 * resolve their copy root by walking up the pagearea hierarchy.
 */
public final class Pagearea extends Container implements BoxInterface
{
    /**
     * Kept in an AtomicReference so each get and set of the preview is a single atomic read or
     * write; a clone gets the same preview object, not a copy of it.
     */
    private final AtomicReference<ComponentPreview> previewRef = new AtomicReference<>();

    /**
     * Read directly on ancestor pageareas by getCopyRoot, so setting it here changes the copy root
     * resolved by every descendant that has no closer flagged pagearea.
     */
    private boolean isCopyRoot;

    Pagearea(ComponentBuilder builder, Container parentComponent, final AssetRef assetRef, final AssetElement actualAssetElement, boolean isNew)
    {
        super(builder, parentComponent, assetRef, actualAssetElement, isNew);
    }

    private Pagearea(Pagearea other)
    {
        super(other);
        // The clone and the source then point at the same preview object until one of them calls
        // setPreview.
        previewRef.set(other.previewRef.get());
        isCopyRoot = other.isCopyRoot;
    }

    @Override
    DocumentComponent clonePhase1(Document newDocument)
    {
        return new Pagearea(this);
    }

    @Override
    public ComponentPreview getPreview()
    {
        return previewRef.get();
    }

    @Override
    public void setPreview(ComponentPreview ref)
    {
        this.previewRef.set(ref);
    }

    @Override
    public StorageItem getPreviewStorage()
    {
        // Outside state 1 there is no preview storage, and null is returned without touching the
        // asset element stub.
        if (!hasState(1))
        {
            return null;
        }
        AssetElement actualElement = assetElementStub.getAssetElement();
        return AssetPermissionManager.getPreviewStorage(actualElement);
    }

    @Override
    public boolean mustPaintPreview()
    {
        // A state-1 pagearea paints only if it is the copy root, while state 4 or state 7 forces
        // painting whatever the flag is.
        return (hasState(1) && isCopyRoot())
                || hasState(4)
                || hasState(7);
    }

    @Override
    public boolean mustLoadPreview()
    {
        // Loading needs a state-1 copy root and either state 0 on the page or no preview yet; for
        // example, a copy root whose preview is already set, on a page without state 0, yields
        // false.
        return hasState(1) && isCopyRoot() && (getPage().hasState(0) || getPreview() == null);
    }

    @Override
    public boolean canPlaceAttributes()
    {
        // This and the following placement queries are fixed answers: false, "none", -1, null or
        // an empty array, because a pagearea holds no placed asset.
        return false;
    }

    @Override
    public boolean canPlaceContent()
    {
        return false;
    }

    @Override
    public String getContentType()
    {
        return "none";
    }

    @Override
    public BoxInterface getFirstTextBox()
    {
        return this;
    }

    @Override
    public int getGroupId()
    {
        return -1;
    }

    @Override
    public AXml getMetadata()
    {
        return null;
    }

    @Override
    public String getPlacementCategory()
    {
        return null;
    }

    @Override
    public PlacementMethod getPlacementMethod()
    {
        return null;
    }

    @Override
    public String getTransformationKey()
    {
        return null;
    }

    @Override
    public int getPriority()
    {
        return -1;
    }

    @Override
    public boolean hasPreviousTextBox()
    {
        return false;
    }

    @Override
    public boolean isPictureBox()
    {
        return false;
    }

    @Override
    public boolean isTextBox()
    {
        return false;
    }

    @Override
    public boolean isPageareaBox()
    {
        return true;
    }

    @Override
    public boolean isMultiStateObject()
    {
        return false;
    }

    @Override
    public Pagearea getPagearea()
    {
        return this;
    }

    @Override
    public boolean isAutoFit()
    {
        return false;
    }

    @Override
    public AXml toDebugXml()
    {
        AXml xml = super.toDebugXml("pagearea");
        // State 4 is written out as is-moved; only copy roots add the source asset id and element
        // index of their asset element.
        if (hasState(4))
        {
            xml.setAttr("is-moved", true);
        }
        if (isCopyRoot)
        {
            xml.setAttr("is-copy-root", true);
            AssetElement element = getAssetElement();
            xml.setAttr("source-asset-id", element.getAssetId());
            xml.setAttr("source-element-index", element.getIdx());
        }
        return xml;
    }

    @Override
    public String toString()
    {
        return "pagearea[" + uid + "]";
    }

    @Override
    public boolean isDraggable()
    {
        // State 3 or a geometry lock on the document blocks dragging before any other rule is
        // checked.
        if (hasState(3) || getDocument().isGeometryLocked())
        {
            return false;
        }

        // In state 1 only the copy root may be dragged; in any other state the user needs the
        // pagearea geometry-change permission of the layout editor.
        if (hasState(1))
        {
            return isCopyRoot();
        }
        else
        {
            return hasLayoutEditorPermission("app_layout_editor_pageareas_geometry_change");
        }
    }

    /**
     * Get whether this pagearea is the copy root for text boxes.
     *
     * @return true if this pagearea is marked as copy root
     */
    public boolean isCopyRoot()
    {
        return isCopyRoot;
    }

    void setCopyRoot(boolean copyRoot)
    {
        isCopyRoot = copyRoot;
    }

    @Override
    public boolean hasToolTip()
    {
        return true;
    }

    @Override
    public String getToolTipText(Object key)
    {
        // A null key yields no tooltip even though hasToolTip always returns true.
        if (key == null)
        {
            return null;
        }
        StringBuilder buf = new StringBuilder("<html><table width=\"300\"><tr><td>");

        ApplicationSession appSession = AbstractApplication.getInstance().getSession();
        final boolean isAdminMode = AppEnvironment.isAdminMode();

        buf.append("<b>");
        // Localized labels are HTML-escaped before insertion; the uids and numbers appended after
        // them are written as they are.
        buf.append(MiscUtilities.escapeHtml(appSession.getLocalizedString("placeholder-planning-tooltip-label-pagearea")));
        buf.append(":").append("</b><br>");
        buf.append("<br>");
        buf.append(MiscUtilities.escapeHtml(appSession.getLocalizedString("placeholder-planning-tooltip-label-pagearea-id"))).append(": ").append(getUid());
        // The parent line appears only when a parent pagearea exists, so a top-level pagearea
        // shows just its own id and its page.
        Pagearea pa = getParentPagearea();
        if (pa != null)
        {
            buf.append("<br>");
            buf.append(MiscUtilities.escapeHtml(appSession.getLocalizedString("placeholder-planning-tooltip-label-parent-pagearea"))).append(": ").append(pa.getUid());
        }
        Page page = getPage();
        buf.append("<br>");
        // The page appears as its sequence index followed by its uid in parentheses, for example
        // "3 (uid)".
        buf.append(MiscUtilities.escapeHtml(appSession.getLocalizedString("placeholder-planning-tooltip-label-page"))).append(": ").append(page.getSequenceIndex()).append(" (").append(page.getUid()).append(")");
        // State string, z-order and level are added only in admin mode.
        if (isAdminMode)
        {
            buf.append("<br>");
            buf.append("State: ").append(getStateString());
            buf.append("<br>");
            buf.append("Z-Order: ").append(getZOrder()).append(" (Level ").append(getLevel()).append(")");
        }

        buf.append("</td></tr></table></html>");
        return buf.toString();
    }

    /**
     * Retrieve the copy root for this box object
     *
     * @return the copy root
     */
    @Override
    public Pagearea getCopyRoot()
    {
        // Outside state 1 there is no copy root, and the method returns null instead of walking
        // up.
        if (!hasState(1))
        {
            return null;
        }
        // The walk starts at this pagearea, so a flagged pagearea returns itself; otherwise the
        // nearest flagged ancestor wins.
        for (Pagearea pa = this; pa != null; pa = pa.getParentPagearea())
        {
            if (pa.isCopyRoot)
            {
                return pa;
            }
        }
        // In state 1 the chain up to the topmost pagearea must contain a flagged one; if none is
        // flagged, this exception is thrown.
        throw new IllegalStateException("copy root not found for pagearea " + this);
    }

    @Override
    public String[] getPlacableTextMimetypes()
    {
        return new String[0];
    }

    @Override
    public AssetPlacementKey getPlacementKey(final boolean versioned)
    {
        return null;
    }

    @Override
    public boolean hasPlacedAsset()
    {
        return false;
    }
}
