package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button widget for deleting (or undeleting) its source, e.g. rows in for-each-row widgets.
 */
public class DeleteButtonWidget extends AbstractButtonWidget {
    /** Color used to display deleted values. */
    public static final Color DELETED_COLOR = new Color(200, 0, 0);

    /** Enclosing for-each-row widget, set when this button deletes the whole row. */
    private ForEachRowWidget forEachRowWidget;
    /** Confusingly the delete button represents two actions: one to delete and the other to undelete. This keeps track of the current action. */
    private boolean isDeleteState = true;

    public DeleteButtonWidget(final AXml widgetXml, final XMLEditor xmlEditor, final XMLDialogPart dialogPart, final WidgetModel model) {
        super("deletebutton", widgetXml, xmlEditor, dialogPart, model);
    }

    @Override
    protected String getDefaultSourceKey() {
        // The chain yields null whenever the widget XML configures its own source, action value,
        // action, xe:change or xe:delete; only a bare delete button falls back to the empty source
        // path, meaning the row itself.
        return widgetXml.getAttrObject("source") != null ? null : // if there is a source attribute, use it and do not use default value
            widgetXml.getAttrObject("action-value") != null ? null : // if action-value attribute present do not proceed
            widgetXml.getAttrObject("action") != null ? null : // if action attribute present do not proceed
            widgetXml.find("xe:change") != null ? null : // if there is a child element xe:change present, do not proceed
            widgetXml.find("xe:delete") != null ? null : // if there is a child element xe:delete present, do not proceed
            ""; // use '' as default source path
    }

    @Override
    protected String getIconKey() {
        String icon = widgetXml.getAttr("icon", null);
        // A caption without an icon attribute suppresses the default "delete" icon, so captioned
        // buttons show text only.
        if (icon == null && widgetXml.getAttr("caption", null) == null) {
            icon = "delete";
        }
        return icon;
    }

    @SuppressWarnings("null")
    public void coverWidget(final boolean doCover) {
        Icon icon = null;

        String iconKey = getIconKey();
        if (iconKey != null) {
            icon = xmlEditor.getIcon(iconKey);
            if (icon == null) {
                logger.warning("icon " + "\"" + iconKey + "\"" + " not found for widget " + toDebugString());
            }
        }

        // Covering forces read-only and swaps in an empty icon of the same size, so the layout
        // does not shift while the button is hidden.
        if (doCover) {
            setReadonlyForce(true);
            if (icon != null) {
                // EmptyIcon takes height first, then width, matching its constructor order.
                icon = new DragHandleWidget.EmptyIcon(icon.getIconHeight(), icon.getIconWidth());
            }
        } else {
            setReadonlyForce(false);
        }

        if (icon != null) {
            if (button != null) {
                button.setIcon(icon);
            }
        }

        // Reconfigure and refresh after the change so the forced read-only state and the new icon
        // take effect.
        configureButton(button);
        doUpdateContent();
    }

    /** Make sure button is not focusable. */
    @Override
    protected void configureButton(final JButton btn) {
        super.configureButton(btn);
        btn.setFocusable(false);
    }

    @Override
    protected void addedToContainer(final LayoutComponent parent) {
        // Only a button whose source is the empty path deletes the whole row, so only then is it
        // linked to the enclosing for-each row.
        if ("".equals(model.getSourceKey())) {
            forEachRowWidget = findParentWidget(ForEachRowWidget.class);
            if (forEachRowWidget != null) {
                forEachRowWidget.setDeleteButtonWidget(this);
            }
        }
    }

    /** If DeleteButtonWidget is inside ForEachRowWidget, the readonly attribute of the ForEachRowWidget has to be considered. */
    @Override
    public boolean checkIsWidgetReadonly(final boolean respectFilters) {
        // A forced read-only value from coverWidget wins over the row and the inherited rules.
        Boolean readonly = getReadonlyForce();
        if (readonly != null) {
            return readonly;
        }

        if (forEachRowWidget != null) {
            return forEachRowWidget.getForEachWidget().isReadonly();
        }

        return super.checkIsWidgetReadonly(respectFilters);
    }

    @Override
    protected void doActionSub() {
        // Pending edits are written into the model first so deletion acts on current content.
        xmlEditor.writeWidgetContent();

        String sourceKey = model.getSourceKey();
        if (sourceKey == null) {
            return;
        }

        // A configured action value is handled elsewhere; this button then does no delete.
        if (actionValue != null) {
            return;
        }

        // Every change below is grouped into one model update, and the finally block always ends
        // it, even when an exception is thrown.
        xmlEditor.startModelUpdate();

        try {
            // A source key containing '@' addresses an attribute, which is cleared by setting its
            // value to null instead of removing a node.
            if (sourceKey.indexOf('@') >= 0) {
                model.setSourceValue(null);
            } else {
                AXml[] contentXml = model.getSourceXmls();
                if (contentXml != null && contentXml.length > 0) {
                    if (isDeleteState && forEachRowWidget != null) {
                        forEachRowWidget.getForEachWidget().startRowDeletion();
                    }

                    // Stays true only when no found node still has a parent after the loop; a DXml
                    // delete may keep the node attached, marking it instead.
                    boolean isDeleted = true;

                    Object dataInterface = contentXml[0].getDataInterface();
                    // The first content node decides whether all nodes get DXml delete/undelete or
                    // plain removal.
                    boolean isDXml = (dataInterface instanceof DXml);

                    for (AXml xml : contentXml) {
                        // The empty source key means the content node itself is the target.
                        if (!"".equals(sourceKey)) {
                            xml = xml.find(sourceKey);
                        }

                        if (xml != null) {
                            if (isDXml) {
                                final DXml dxml = DXml.cast(xml);
                                if (isDeleteState) {
                                    dxml.delete();
                                } else { //undelete
                                    dxml.undelete();
                                }
                            } else {
                                // Plain XML has no undelete, so in undelete state nothing happens
                                // to it.
                                if (isDeleteState) {
                                    xml.remove();
                                }
                            }
                            if (xml.getParentNode() != null) {
                                isDeleted = false;
                            }
                        }
                    }

                    if (forEachRowWidget != null) {
                        ForEachWidget forEachWidget = forEachRowWidget.getForEachWidget();
                        forEachWidget.endRowDeletion(forEachRowWidget, isDeleted, isDeleteState);

                        if (forEachWidget.hasMovePrevOrNextWidgets()) {
                            forEachWidget.updateEnabledStateOfMovePrevOrNextWidgets();
                        }

                        if (forEachWidget.hasDragRowWidgets()) {
                            forEachWidget.updateEnabledStateOfDragRowWidgets();
                        }

                        forEachRowWidget.updateContentOfAllWidgets();
                    }
                }
            }
        } finally {
            xmlEditor.endModelUpdate();
        }
    }

    @Override
    protected void renderWidgetState(final Value value, final boolean reevaluateEnabledStates) {
        Color bg;
        if (value.isDeletedObject()) {
            // The delete/undelete mode follows the rendered value: a deleted value switches the
            // button to undelete and paints it red.
            isDeleteState = false;
            bg = DELETED_COLOR;
        } else {
            isDeleteState = true;
            bg = getBackgroundHighlightColor(value, backgroundColor);
        }
        if (bg != null) {
            widgetComponent.setBackground(bg);
        }

        boolean enabled;

        enabled = !isReadonly();
        // Outside a for-each row, undeleting is not offered for a missing source or an attribute
        // source.
        if (enabled && forEachRowWidget == null) {
            if (value.isDeletedObject()) {
                String sourceKey = model.getSourceKey();
                if (sourceKey == null // no source key
                || sourceKey.indexOf('@') != -1) { // an attribute
                    enabled = false;
                }
            }
        }
        if (enabled != component.isEnabled()) {
            component.setEnabled(enabled);
        }

        if (forEachRowWidget != null) {
            if (!forEachRowWidget.isEmptyRow()) {
                ForEachWidget forEachWidget = forEachRowWidget.getForEachWidget();
                if (forEachWidget != null) {
                    Integer minOccurs = forEachWidget.widgetXml.getAttrInt("min-occurs", 0);
                    if (minOccurs > 0) {
                        // Only when min-occurs is positive does the row count limit deletion;
                        // empty rows are not counted.
                        updateEnabledState(forEachWidget.countNonEmptyAndNonDeletedRows(), minOccurs);
                    }
                }
            }
        }
    }

    /**
     * The delete button is disabled (if the button is deleting) when the number of rows does not exceed min-occurs,
     * otherwise it is enabled unless the widget is read-only.
     *
     * @param size number of non-empty and non-deleted rows
     * @param minOccurs minimum number of rows
     */
    void updateEnabledState(final int size, final int minOccurs) {
        // At or below min-occurs only the delete action is blocked; an undelete button keeps its
        // current enabled state.
        if (size <= minOccurs) {
            if (isDeleteState) {
                button.setEnabled(false);
            }
        } else {
            button.setEnabled(!isReadonly());
        }
    }
}
