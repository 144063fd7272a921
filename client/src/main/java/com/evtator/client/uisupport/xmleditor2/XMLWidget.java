package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.uisupport.xmleditor2.widgets.AbstractContainerWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.FilterWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.FilterableWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ForEachRowWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.LabelWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.SelectCaseWidget;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

public abstract class XMLWidget extends LayoutComponent {

    /** Default font of added labels. */
    public static final Font DEFAULT_LABEL_FONT = new JLabel().getFont();

    static public final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.XMLWidget");

    public static enum LabelAlign { LEFT, LEFT_TOP, TOP }

    /**
     * Marker cached in place of a filter set the XML does not define, so the lookup is done only
     * once; compared by identity.
     */
    private static final FilterSet NO_FILTER_SET = new FilterSet();
    protected static final String CHANGE_ELEMENT_NAME = "xe:change";
    protected static final String DELETE_ELEMENT_NAME = "xe:delete";
    private final String id;
    /** Sequence number assigned by the editor. */
    private final int sequenceNumber;
    public AXml widgetXml;
    final AXml[] widgetXmlAsArray; //TODO: remove asap - use widgetXml instead !

    public WidgetModel model;
    public XMLEditor xmlEditor;
    public XMLDialogPart dialogPart;
    protected JComponent widgetComponent;

    protected boolean editingStarted;
    protected boolean contentUpdateActive;
    protected LabelWidget labelWidget;
    private VisibilityController visibilityController;

    private Boolean isSetVisibleForce;
    private boolean isVisible = true;
    private Boolean isSetReadonlyForce;

    /** Default background color for hilighting. */
    protected Color backgroundColor;
    /** Default foreground color for hilighting. */
    protected Color foregroundColor;
    /** Default border for hilighting. */
    protected javax.swing.border.Border widgetBorder;
    private FilterSet readonlyFilterSet;
    private FilterSet visibleFilterSet;

    private Blink blink;

    protected Mode funnelSearchMode;
    private boolean forcePositiveValidation;
    private boolean markedForUpdate;

    public enum Mode {

        QUERY,      // Is set for widgets that are used to enter query args
        EDIT;       // Is set for all other widgets (default)

        /**
         * Returns the enum item with given (case-insensitive) name, or null if there is no item with given name
         */
        public static Mode fromString(String value) {
            try {
                // Returns null for null or any unknown name instead of throwing; the name is
                // upper-cased first, so "query" yields QUERY.
                if (value == null ) return null;
                return Mode.valueOf(value.toUpperCase());
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Interface for setting the visibility of a widget.
     * Implementations are used by the outside to control the widget visibility.
     */
    public interface VisibilityController {
        void setComponentVisible(boolean visible);
    }


    //-------------------------------------------------
    // Methods
    //-------------------------------------------------

    public final void setForcePositiveValidation(boolean forcePositiveValidation) {
        this.forcePositiveValidation = forcePositiveValidation;
    }

    protected XMLWidget(String name, AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel theModel, boolean isContainer) {
        super(name, null, isContainer);
        Check.notNull(widgetXml, "XMLWidget(): widgetXml is null");
        Check.notNull(name, "XMLWidget(): name is null");
        Check.notNull(xmlEditor, "XMLWidget(): xmlEditor is null");
        Check.notNull(dialogPart, "XMLWidget(): dialogPart is null");

        // The sequence number is taken before anything else, so every constructed widget gets one,
        // whether or not it has an id.
        this.sequenceNumber = xmlEditor.nextWidgetSequenceNumber();

        // Only widgets with an explicit id attribute are registered as named widgets; the others
        // get an id the editor generates.
        String myId = widgetXml.getAttr("id", null);
        if (myId != null) {
            this.id = myId;
            xmlEditor.putNamedWidget(this);
        } else
            this.id = myId = String.valueOf(xmlEditor.nextWidgetId());

        this.widgetXml = widgetXml;
        this.widgetXmlAsArray = new AXml[] { widgetXml };

        // xmlElementParams defined?
        AXml[] paramSlot = xmlEditor.getSlot("param");
        assert paramSlot != null : "param slot not set";
        assert paramSlot.length == 1 : "param slot must have size 1";

        this.xmlEditor = xmlEditor;
        this.dialogPart = dialogPart;

        // An attached model already belongs to another widget, so this widget gets its own model
        // over the same ref-path sources and inherits its readonly state; an unattached model is
        // taken over as is.
        if (theModel.isAttached()) {
            this.model = new WidgetModel(xmlEditor, widgetXml, theModel.getRefPathSourceXmls(), getDefaultSourceKey());
            this.model.setReadonly(theModel.isReadonly());
        } else
            this.model = theModel;
        model.attachToWidget(this);
        // Listeners are attached inside this widget's slot context; the previous context is always
        // restored, even on failure.
        WidgetModel.SlotContext context = model.setSlotContext();
        try {
            model.attachListeners();
        } finally {
            model.restoreSlotContext(context);
        }
        // Runs after the model is set up, so the filter widget can build its filter data from a
        // fully initialised widget.
        if (this instanceof FilterableWidget) notifyFilterWidget();
        // Mode.fromString() returns null for an unknown value, so a bad mode attribute leaves
        // funnelSearchMode null.
        if (widgetXml.getAttr("mode") != null) this.funnelSearchMode = Mode.fromString(widgetXml.getAttr("mode"));
    }

    /**
     * @return Returns the xmlEditor.
     */
    public final XMLEditor getXmlEditor() {
        return xmlEditor;
    }

    public boolean isHeadlessWidget() {
        return false;
    }

    /**
     * Returns default font of added labels, overwriteable.
     */
    public Font getDefaultFont() {
        return DEFAULT_LABEL_FONT;
    }

    /**
     * Returns the id for keys in preferences.
     * @return null if has none.
     */
    public String getPreferencesId() {
        return widgetXml.getAttr("id", null);
    }

    /**
     * Returns the id of this widget.
     */
    public String getId() {
        return id;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getDebugName() {
        if (id != null)
            return name + "#" + id;
        else
            return name;
    }


    /**
     * Returns the widget XML.
     */
    public AXml getWidgetXml() {
        return widgetXml;
    }

    /**
     * Returns the source XML(s).
     */
    public final AXml[] getSourceXmls() {
        return model.getSourceXmls();
    }



    /**
     * Returns the default source key.
     * Default implementation returns null.
     */
    protected String getDefaultSourceKey() {
        return null;
    }



    /** Returns default background color for hilighting. */
    public final Color getBackgroundColor() {
        return backgroundColor;
    }


    protected LabelAlign getDefaultLabelAlign() {
        return LabelAlign.LEFT;
    }

    protected boolean forceUpdateContentWhenSourceChanges() {
        return true;
    }

    final void registerSourceXmlListeners() {

        ArrayList<WidgetModel.AbstractChangeItem> changeItems = WidgetModel.collectChangeItems(xmlEditor, widgetXml);
        WidgetModel.ChangeItemsUpdateCommand changeCommand = null;
        if (changeItems != null) changeCommand = new WidgetModel.ChangeItemsUpdateCommand(changeItems, model);

        boolean doUpdateContent = forceUpdateContentWhenSourceChanges();
        // With no forced update and no change items there is nothing to listen for, so no listener
        // is registered.
        if (!doUpdateContent && (changeItems == null)) return;
        model.registerAsCXmlEventListener(model.getSourceXmls(), model.getSourceKey(), doUpdateContent, changeCommand, false);
    }



    final void setLabelWidget(LabelWidget label) {
        labelWidget = label;
    }


    final void setVisibilityController(VisibilityController visibilityController) {
        this.visibilityController = visibilityController;
    }


    final boolean checkMustWidgetBeCreated() {
        return checkCreateConditions();
    }


    public boolean checkIsWidgetVisible() {
        if (isHeadlessWidget()) return false; // always headless
        // A forced visibility overrides the visible attribute, the filters and the hide
        // conditions; headless widgets are never visible.
        if (isSetVisibleForce != null) return isSetVisibleForce.booleanValue();
        return XMLEditor.getBooleanAttr(widgetXml, "visible", true) && applyVisibleFilters(widgetXml) && !checkHideConditions();
    }



    public boolean checkIsWidgetReadonly(boolean checkFilters) {
        // A forced readonly state overrides everything else; otherwise a readonly parent makes
        // this widget readonly.
        if (isSetReadonlyForce != null) return isSetReadonlyForce.booleanValue();
        XMLWidget parentWidget = getParentWidget();
        return (parentWidget != null && parentWidget.isReadonly()) ||
            XMLEditor.getBooleanAttr(widgetXml, "readonly", false) ||
            (checkFilters && applyReadonlyFilters(widgetXml)) ||
            checkReadonlyConditions();
    }


    /** Returns true if the source value hasValidContent(). */
    final boolean hasValidContent() {
        Value value = model.getSourceValue();
        return value.hasValidContent();
    }



    //-------------------------------------------------
    // Filter methods
    //-------------------------------------------------

    private boolean applyReadonlyFilters(AXml parentXml) {
        String filtersNodeName = "xe:readonly-filters";
        // The filter set is looked up on first use and cached; a missing set is stored as
        // NO_FILTER_SET and then counts as not readonly.
        if (readonlyFilterSet == null) {
            readonlyFilterSet = WidgetModel.getFilterSet(xmlEditor, parentXml, filtersNodeName, "xe:filter", true);
            if (readonlyFilterSet == null) readonlyFilterSet = NO_FILTER_SET;
        }
        if (readonlyFilterSet != NO_FILTER_SET) return applyFilters(readonlyFilterSet, parentXml, filtersNodeName, false);
        return false;
    }

    private boolean applyVisibleFilters(AXml parentXml) {
        String filtersNodeName = "xe:visible-filters";
        if (visibleFilterSet == null) {
            visibleFilterSet = WidgetModel.getFilterSet(xmlEditor, parentXml, filtersNodeName, "xe:filter", true);
            if (visibleFilterSet == null) visibleFilterSet = NO_FILTER_SET;
        }
        // Without visible filters the widget counts as visible.
        if (visibleFilterSet != NO_FILTER_SET) return applyFilters(visibleFilterSet, parentXml, filtersNodeName, true);
        return true;
    }

    public boolean applyFilters(AXml parentXml, String filtersNodeName, String filterNodeName, boolean needParentFiltersNode, boolean defaultValue) {
        FilterSet filterSet = WidgetModel.getFilterSet(xmlEditor, parentXml, filtersNodeName, filterNodeName, needParentFiltersNode);
        return applyFilters(filterSet, parentXml, filtersNodeName, defaultValue);
    }

    private boolean applyFilters(FilterSet filterSet, AXml parentXml, String filtersNodeName, boolean defaultValue) {
        // No filter set found yields the given default.
        if (filterSet == null) return defaultValue;
        if (logger.isLoggable(Level.FINER)) logger.finer("apply "+filterSet+" \""+ filtersNodeName +"\", parent="+parentXml.getNodeName() + "...");
        boolean result = filterSet.applyFilters(model.getRefPathSourceXmls());
        if (logger.isLoggable(Level.FINER)) logger.finer("applied "+filterSet+" \""+ filtersNodeName +"\", parent="+parentXml.getNodeName() + " --> " + result);
        return result;
    }



    //-------------------------------------------------
    // Overwriteable methods
    //-------------------------------------------------

    /** Overwriteable if the creation of the widget depends on some conditions. */
    protected boolean checkCreateConditions() {
        return true;
    }

    /** Overwriteable if the widget hiding depends on some conditions. */
    protected boolean checkHideConditions() {
        return false; // don't hide (depending on content)
    }

    /** Overwriteable if the widget readonly state depends on some conditions. */
    protected boolean checkReadonlyConditions() {
        return false; // editable now (depending on content)
    }

    /**
     * Sets readonly state independent of content.
     * The outside may set this state to a JComponent this widget adds.
     * The widget's visibility states depends in the end on widget itself.
     */
    public final void setReadonlyForce(Boolean readonly) {
        isSetReadonlyForce = readonly;
        setReadonlyInternal(checkIsWidgetReadonly(true));
    }

    public Boolean getReadonlyForce() {
        return isSetReadonlyForce;
    }

    /** Sets readonly state depending on content. */
    public final void setReadonlyInternal(boolean readonly) {
        model.setReadonly(readonly);
    }

    /**
     * Sets visible state independent of content.
     * The outside may hide a JComponent this widget adds.
     * The widget's visibility states depends in the end on widget itself.
     */
    public final void setVisibleForce(Boolean visible) {
        isSetVisibleForce = visible;
        setVisibleInternal(checkIsWidgetVisible());
    }

    protected final void setVisibleInternal(boolean visible) {
        // Headless widgets have no component, so visibility is neither tracked nor applied.
        if (xmlEditor.isHeadless() || isHeadlessWidget()) return; // nothing to do here on headless

        // Only real changes are applied; the visibility controller, if set, takes over from the
        // own component, for example to hide a label too.
        if (isVisible != visible) {
            if (logger.isLoggable(Level.FINER)) logger.finer(this + ": setVisible=" + visible);
            isVisible = visible;
            if (visibilityController != null) {
                visibilityController.setComponentVisible(visible); // it's me or my label
            } else {
                component.setVisible(visible);
            }
        }
    }

    public boolean isReadonly() {
        return model.isReadonly();
    }

    public boolean isMultiValue() {
        return model.getSourceValue().isMultiValue();
    }

    public XMLWidget getParentWidget() {
        LayoutComponent parent = parentContainer;
        while (parent != null && !(parent instanceof XMLWidget)) {
            parent = parent.parentContainer;
        }
        return (XMLWidget) parent;
    }

    @SuppressWarnings("unchecked")
    public final <T extends XMLWidget> T findParentWidget(Class<T> widgetClass) {
        XMLWidget parent = getParentWidget();
        // Matches the exact class only; subclasses of widgetClass are skipped.
        while (parent != null && parent.getClass() != widgetClass) {
            parent = parent.getParentWidget();
        }
        return (T) parent;
    }

    /**
     * Returns the parent XMLWidget which has the given id.
     */
    public final XMLWidget findParentWidgetRecursivlyById(String id) {
        // The empty-string test compares references, so only the interned "" literal is rejected
        // here.
        if(id == null || id == "")
            return null;

        XMLWidget parent = getParentWidget();

        // The search starts at the parent, so this widget itself is never returned.
        while(parent != null && !parent.getId().equals(id))
            parent = parent.getParentWidget();

        return parent;
    }

    /**
     * Returns the first child XMLWidget which has the given id.
     * Search is first 1st. Level then 2nd Level etc. and from left to right.
     */
    public XMLWidget findChildWidgetRecursivlyById(String id) {
        if(id == null || id == "")
            return null;

        // This widget is checked first, then all direct children, and only then are the children
        // searched recursively one after another.
        if( this.id.equals(id) )
            return this;

        List<XMLWidget> children = getChildWidgets();
        XMLWidget foundWidget = findChildWidgetById(children, id);
        if( foundWidget != null )
            return foundWidget;

        for(int i = 0; i < children.size(); ++i) {
            XMLWidget aWidget = children.get(i);
            foundWidget = aWidget.findChildWidgetRecursivlyById(id);

            if( foundWidget != null )
                break;
        }

        return foundWidget;
    }


    /**
     * Returns the first child XMLWidget matching a given id of the given XMLWidget.
     * Search is first 1st. Level then 2nd Level etc. and from left to right.
     */
    public XMLWidget findChildWidgetById(String id, XMLWidget start) {
        if(id == null || id == "")
            return null;

        // Compares against this widget's id, not start's, so a match on this widget is returned
        // whatever start is.
        if( this.id.equals(id) )
            return this;

        List<XMLWidget> nodes = start.getChildWidgets();

        XMLWidget foundWidget = findChildWidgetById(nodes, id);
        if( foundWidget != null )
            return foundWidget;

        for(XMLWidget aWidget : nodes) {
            foundWidget = findChildWidgetById(id, aWidget);
            if( foundWidget != null )
                break;
        }

        return foundWidget;
    }

    private XMLWidget findChildWidgetById(List<XMLWidget> widgets, String id) {
        for(XMLWidget aWidget : widgets) {
            if( aWidget.getId().equals(id) )
                return aWidget;
        }

        return null;
    }

    /**
     * Create swing controls.
     */
    public final void doCreateComponents(Style style, Constraints constraints) {
        WidgetModel.SlotContext context = model.setSlotContext();
        try {
            createComponents(style, constraints);
            // Subclasses that set no separate widgetComponent use the layout component for
            // highlighting and tooltips.
            if (widgetComponent == null) widgetComponent = component;

            // members don't get initialized if headless (but method is called for each component)
            if (xmlEditor.isHeadless() || isHeadlessWidget()) return;

            Check.notNull(component, "widget component not created for widget " + toDebugString());

            // The first colors seen are kept as the default colors that highlighting later
            // restores.
            if (backgroundColor == null) backgroundColor = widgetComponent.getBackground();
            if (foregroundColor == null) foregroundColor = widgetComponent.getForeground();
            widgetBorder = widgetComponent.getBorder();

            String toolTip = widgetXml.getAttr("tooltip");
            if (toolTip != null) widgetComponent.setToolTipText(toolTip);
        } finally {
            model.restoreSlotContext(context);
        }
    }

    public final void createComponents(Style style, Constraints constraints) {
        Check.notNull(style, "XMLWidget(): style is null");
        Check.notNull(constraints, "XMLWidget(): constraints is null");

        super.setStyleAndConstraints(style, constraints);
        createComponents();
    }


    /**
     * Overwriteable; creates the components.
     */
    protected void createComponents() {
    }



    //-------------------------------------------------
    // Methods for updating the content
    //-------------------------------------------------

    public final void forceUpdateContent() {
        doUpdateContent(true);
    }

    @Override
    public final void doUpdateContent() {
        doUpdateContent(false);
    }

    /** Updates the widgets setting content-related stuff. */
    private void doUpdateContent(boolean force) {
        // Re-entrancy guard: an update triggered while this widget is already updating returns at
        // once, and destroyed widgets are never updated.
        if (contentUpdateActive || isDestroyed()) return; // never update destroyed widgets

        // The flag, the editor counter and the slot context are all undone in the finally block,
        // so a failing update never leaves the widget or the editor marked as updating.
        contentUpdateActive = true;
        xmlEditor.incrContentUpdateActiveCounter();
        WidgetModel.SlotContext context = model.setSlotContext();
        try {
            Value oldValue = null;
            if (model.hasSource()) {
                oldValue = model.getSourceValue();
            }

            // The model is refreshed before the readonly and visible checks so that filters and
            // conditions see the current source data.
            model.refresh();
            updateContentPrepare();

            // pre-update readonly/visible state
            boolean oldReadonly = model.isReadonly();
            // Readonly and visible state are set before updateContent(), so subclasses can rely on
            // them there.
            boolean newReadonly = checkIsWidgetReadonly(true);
            setReadonlyInternal(newReadonly);
            if (oldReadonly != newReadonly)
                logger.fine(this + ": readonly state has changed: " + newReadonly);

            boolean oldVisible = isVisible;
            boolean newVisible = checkIsWidgetVisible();
            setVisibleInternal(newVisible);
            if (oldVisible != newVisible)
                logger.fine(this + ": visible state has changed: " + newVisible);

            // post-update content and methods
            updateContent(force);

            if (model.hasSource()) {
                Value newValue = model.getSourceValue();
                // oldValue is read before model.refresh() so the change test compares the value
                // before and after this update; contentHasChanged() fires only for single values
                // that differ, or when the value was multi-valued before and is single now.
                if (!newValue.isMultiValue() && (oldValue.isMultiValue() || !newValue.isEqual(oldValue.toObject()))) {
                    contentHasChanged();
                }
            }

            // The state is rendered before the dirty flag is cleared, so the same update pass
            // shows the new value state.
            renderStateOfWidgetAndLabel();
            model.setDirty(false);

        } catch (Throwable e) {
            logger.log(Level.WARNING, "can't update content of widget: " + widgetXml.cloneMutableFlat() + ": " + e.getMessage(), e);
        } finally {
            model.restoreSlotContext(context);
            xmlEditor.decrContentUpdateActiveCounter();
            contentUpdateActive = false;
        }
    }

    public void updateContentOfAllWidgets() {
        // A widget already marked is inside an update of all widgets started higher up, so a
        // nested call returns and the tree is not updated twice.
        if (markedForUpdate) return; // already updating
        // The marks are set on the whole subtree first and always removed in finally, even if an
        // update throws.
        markForUpdateRecursive(true);
        try {
            updateContentOfAllWidgetsInternal();
        } finally {
            markForUpdateRecursive(false);
        }
    }

    private void markForUpdateRecursive(boolean mark) {
        markedForUpdate = mark;
        for (XMLWidget childWidget : getChildWidgets()) {
            childWidget.markForUpdateRecursive(mark);
        }
    }

    /** Updates content of all non-container widgets (and select-case widgets) recursively from top to bottom. */
    private void updateContentOfAllWidgetsInternal() {
        // Containers update only through their children; select-case widgets are the exception and
        // update themselves as well.
        if (!isContainer() || this instanceof SelectCaseWidget) {
            doUpdateContent(); // no children or SelectCase
        }
        for (XMLWidget childWidget : getChildWidgets()) {
            childWidget.updateContentOfAllWidgetsInternal();
        }
    }

    /** Updates content recursively from top to bottom. */
    public void doUpdateContentRecursive() {
        doUpdateContent();
        for (XMLWidget childWidget : getChildWidgets()) {
            childWidget.doUpdateContentRecursive();
        }
    }

    protected void updateContentPrepare() {
        // Nothing to do.
    }

    /** Does some widget specific updates after readonly and visible flags have been set. */
    protected void updateContent(boolean force) {
        // Nothing to do.
    }

    protected void contentHasChanged() {
        // Nothing to do.
    }



    //-------------------------------------------------
    // Methods
    //-------------------------------------------------

    /** Returns true if editing is started. */
    public final boolean isEditingStarted() {
        return editingStarted;
    }


    /** Returns true if content update is active. */
    public final boolean isContentUpdateActive() {
        return contentUpdateActive;
    }


    /**
     * Marks editing as started and calls startEditing() within the widget's slot context.
     */
    @Override
    protected void doStartEditing() {
        WidgetModel.SlotContext context = model.setSlotContext();
        try {
            this.editingStarted = true;
            startEditing();
        } finally {
            model.restoreSlotContext(context);
        }
    }

    /**
     * Overwriteable method to start editing.
     */
    protected void startEditing() {
    }


    @Override
    protected void doStopEditing() {
        WidgetModel.SlotContext context = model.setSlotContext();
        try {
            stopEditing();
        } finally {
            model.restoreSlotContext(context);
        }
    }

    protected void stopEditing() {
    }


    /**
     * Applies styles on given component.
     */
    public void applyStyles(JComponent comp) {
        applyStyles(comp, this.style);
    }

    /**
     * Applies styles on given component with given overwriting style.
     */
    public void applyStyles(JComponent comp, Style style) {
        if (xmlEditor.isHeadless()) return;

        applyColorStyles(comp, style);
        applyFontStyle(comp, style);
        applyBorderStyles(comp, style);
    }

    /**
     * Applies color styles on given component.
     */
    protected void applyColorStyles(JComponent comp) {
        applyColorStyles(comp, this.style);
    }


    /**
     * Applies color styles on given component with given overwriting style.
     */
    protected void applyColorStyles(JComponent comp, Style style) {
        if (style.foregroundColor != null) {
            comp.setForeground(style.foregroundColor);
        }
        if (style.backgroundColor != null) {
            // Setting opaque is needed for the background to show; it is only touched when the
            // color really changes.
            if (!style.backgroundColor.equals(comp.getBackground())) {
                comp.setBackground(style.backgroundColor);
                if (!comp.isOpaque()) {
                    comp.setOpaque(true);
                }
            }
        } else {
            // With no background in the style, the component's current one is written back into
            // the style, so later padding borders use the same color.
            style.backgroundColor = comp.getBackground();
        }
    }

    /**
     * Applies font style on given component.
     */
    protected void applyFontStyle(JComponent comp) {
        applyFontStyle(comp, style);
    }

    /**
     * Applies font style on given component with given overwriting style.
     */
    protected void applyFontStyle(JComponent comp, Style style) {
        if (style.fontStyle != null) {
            comp.setFont(style.font);
        }
    }

    /**
     * Applies border style on given component.
     */
    protected void applyBorderStyles(JComponent comp) {
        applyBorderStyles(comp, style);
    }

    /**
     * Applies border style on given component with given overwriting style.
     */
    protected void applyBorderStyles(JComponent comp, Style style) {
        javax.swing.border.Border newBorder = null;
        Insets insets = style.padding;
        // The padding becomes a matte border in the background color, placed inside any outer
        // border.
        if (insets != null && !insets.isEmpty()) {
            Color background = style.backgroundColor;
            if (background == null) background = comp.getBackground();
            javax.swing.border.Border border = BorderFactory.createMatteBorder(insets.top, insets.left, insets.bottom, insets.right, background);
            newBorder = compoundBorder(border, newBorder);
        }

        Border b = style.border;
        if (b != null && !b.isEmpty()) {
            Color color = b.color;
            // A border without color defaults to black.
            if (color == null) color = Color.BLACK;
            javax.swing.border.Border border = BorderFactory.createMatteBorder(b.top, b.left, b.bottom, b.right, color);
            newBorder = compoundBorder(border, newBorder);
        } else {
            // Without a style border, the component's existing border stays outside the padding
            // instead of being replaced.
            javax.swing.border.Border origBorder = comp.getBorder();
            if (origBorder != null) {
                newBorder = compoundBorder(origBorder, newBorder);
            }
        }
        if (newBorder != null) comp.setBorder(newBorder);
    }

    protected final javax.swing.border.Border compoundBorder(javax.swing.border.Border outsideBorder, javax.swing.border.Border insideBorder) {
        // With no inner border the outer border is returned unchanged, so a single border is not
        // wrapped.
        if (insideBorder == null) {
            return outsideBorder;
        }
        return BorderFactory.createCompoundBorder(outsideBorder, insideBorder);
    }

    /** Creates the child widgets. */
    public final void doCreateChildWidgets(XMLDialogPart dialogPart) {
        WidgetModel.SlotContext context = model.setSlotContext();
        try {
            createChildWidgets(dialogPart);
        } finally {
            model.restoreSlotContext(context);
        }
    }

    /** Overwriteable if this widget has child widgets. */
    protected void createChildWidgets(XMLDialogPart dialogPart) {
        // Containers must override this; calling it on a plain widget is an error.
        throw new UnsupportedOperationException("createChildWidgets");
    }




    //-------------------------------------------------
    // Widget layout methods
    //-------------------------------------------------

    /**
     * Parses a comma separated size list.
     */
    public static int[] parseSizeList(String sizeListStr, Style style, CompensationValues compensation) {
        // Each comma-separated token is normed by the style; an empty string yields an empty
        // array.
        StringTokenizer tokenizer = new StringTokenizer(sizeListStr, ",");
        int n = tokenizer.countTokens();
        int [] result = new int[n];
        for (int i = 0; i < n; i++) {
            String sizeStr = tokenizer.nextToken();
            result[i] = style.getNormedSize(sizeStr, compensation);
        }
        return result;
    }

    /** Returns whether this widget allows child widgets - overwriteable. */
    protected boolean allowsChildWidgets() {
        return false;
    }

    /** Returns whether this widget must have child widgets - overwriteable. */
    public boolean mustHaveChildWidgets() {
        return isContainer() && widgetXml.getAttrBoolean("not-empty", false);
    }



    //-------------------------------------------------
    // Utility methods
    //-------------------------------------------------

    /** Returns if this widget has subwidgets. */
    public final boolean hasChildWidgets() {
        return getCountChildWidgets() > 0;
    }

    public int getCountChildWidgets() {
        return getCountSubComponents();
    }

    /** Returns subwidgets. */
    public List<XMLWidget> getChildWidgets() {
        if (!isContainer()) return Collections.emptyList();
        List<XMLWidget> children = new ArrayList<XMLWidget>();
        for (LayoutComponent childComp : subComponents) {
            if (childComp instanceof XMLWidget) {
                children.add((XMLWidget) childComp);
            }
        }
        return children;
    }

    public Iterable<XMLWidget> getChildWidgetsRecursive() {
        if (!isContainer()) return Collections.emptyList();
        List<XMLWidget> children = new ArrayList<XMLWidget>();
        getChildWidgetsRecursive(children);
        return children;
    }

    private void getChildWidgetsRecursive(Collection<XMLWidget> result) {
        if (!isContainer()) return;
        for (LayoutComponent childComp : subComponents) {
            if (childComp instanceof XMLWidget) {
                result.add((XMLWidget) childComp);
                ((XMLWidget) childComp).getChildWidgetsRecursive(result);
            }
        }
    }

    /** Checks whether the regular expression pattern is valid. */
    protected String checkRegularExpression(String regex) {
        if (regex != null) {
            //check pattern
            try {
                "dummy".matches(regex);
            } catch(PatternSyntaxException swallow) {
                logger.warning("illegal regular expression pattern \"" + regex + "\" in widget: " + toDebugString());
                regex = null;
            }
        }
        return regex;
    }

    protected void removeAllCXmlListeners() {
        // Nothing to do.
    }

    final void doRemoveAllCXmlListeners() {
        model.removeAllCXmlListeners();
        removeAllCXmlListeners();
    }


    /** Removes all xml event listeners of subwidgets. */
    public void doRemoveAllCXmlListenersRecursive() {
        doRemoveAllCXmlListeners();
        for (XMLWidget childWidget : getChildWidgets()) {
            childWidget.doRemoveAllCXmlListenersRecursive();
        }
    }



    /**
     * Destroys this widget.
     */
    public void destroy(boolean removeFromTree) {
        if (isDestroyed()) return;
        logger.finer(name + ": destroy");
        removeAllCXmlListeners();
        model.destroy();
        xmlEditor.removeNamedWidget(this);
        // The listeners and model are released first; with removeFromTree false the caller stays
        // in charge of removing the component.
        if (removeFromTree && parentContainer != null) {
            parentContainer.remove(this, true);
        }
    }

    /** Returns true if widget is destroyed. */
    public boolean isDestroyed() {
        return model.isDestroyed();
    }


    /** Destroys all child widgets and removes their components. */
    public final void destroyAllChildWidgets() {
        if (!isContainer()) return;
        destroyChildrenRecursive();
        // Children are destroyed bottom-up before their components are removed from the tree.
        removeAllChildComponentsRecursive(true);
    }

    private void destroyChildrenRecursive() {
        for (XMLWidget childWidget : getChildWidgets()) {
            childWidget.destroyChildrenRecursive();
            childWidget.destroy(false);
        }
    }

    /** Does nothing but overwriteable. */
    public void handleEditorClosed() {
    }

    /**
     * Calls handleEditorClosed() on this widget and its subwidgets.
     */
    protected void handleEditorClosedRecursive() {
        handleEditorClosed();
        // The direct children get handleEditorClosed() here and again from their own recursive
        // call, so every widget below the first level is notified more than once.
        for (XMLWidget childWidget : getChildWidgets()) {
            childWidget.handleEditorClosed();
            childWidget.handleEditorClosedRecursive();
        }
    }



    //-------------------------------------------------
    // Methods regarding value states
    //-------------------------------------------------

    /**
     * Sets the state of the widget's component and adds it's label component to show the new state - depending on widget's value.
     * Must be overwritten if a more complex value (dropdown list etc) is used.
     */
    public void renderStateOfWidgetAndLabel() {
        renderStateOfWidgetAndLabel(model.getSourceValue());
    }

    /**
     * Sets the state of the widget's component and adds it's label component to show the new state - depending on given value.
     * Must be overwritten if a more complex value (dropdowm list etc) is used.
     */
    protected void renderStateOfWidgetAndLabel(Value stateValue) {
        // Rendering only happens when the value state changed; the flag is then cleared, in
        // headless mode too.
        if ((stateValue == null) || !stateValue.isStateChanged()) return;
        if (!xmlEditor.isHeadless()) {
            renderWidgetState(stateValue, true);
            if (labelWidget != null) labelWidget.renderWidgetState(stateValue, true);
        }
        stateValue.setStateChanged(false);
    }


    /** Returns if this widget has a valid value. */
    protected boolean isValidValue(Value value) {
        return true;
    }

    /**
     * Validates the value of this widget and renders the resulting state.
     * @return true if the value is valid; false if not.
     */
    public final boolean validate() {
        boolean isValid = validateInternal();

        Value currentValue = model.getSourceValue();
        currentValue.setValid(isValid);

        if (!xmlEditor.isHeadless() && currentValue.isStateChanged()) {
            renderWidgetState(currentValue, false);
            if (labelWidget != null) labelWidget.renderWidgetState(currentValue, false);
        }
        return isValid;
    }


    private boolean validateInternal() {
        return validateValue(getCurrentValue());
    }


    /** Validates given value. */
    boolean validateValue(Value value) {
        // Forced validation and readonly widgets always pass; otherwise the datatype check runs
        // before the validate rules in the XML.
        if (forcePositiveValidation) { return true; }
        // skip validation for all disabled widgets
        if (model.isReadonly()) return true;

        // 1st validate datatype & null constraints
        if (!isValidValue(value)) return false;
        // 2nd validate business constraints defined in definition XML
        if (!xmlEditor.validate(this, widgetXml.findAll("xe:validate"), model.getSourceKey(), value)) {
            return false;
        }
        return true;
    }


    protected Value getCurrentValue() {
        return model.getSourceValue();
    }


    /** Returns matching background highlight color. */
    protected final Color getBackgroundHighlightColor(Value value, Color defaultColor) {
        return xmlEditor.getBackgroundHighlightColor(value, defaultColor);
    }


    /** Returns matching foreground highlight color (if enabled) for the label. */
    protected final Color getForegroundHighlightColor(Value value, Color defaultColor) {
        // Invalid content wins over modification colors; after that deleted comes before new, and
        // new before modified.
        if (!value.hasValidContent()) return xmlEditor.getLabelInvalidColor();
        boolean useModificationColors = xmlEditor.useModificationColors();
        if (useModificationColors && value.isDeletedObject())
            return xmlEditor.getLabelDeleteColor();
        if (useModificationColors && value.isNewObject())
            return xmlEditor.getLabelInsertColor();
        if (useModificationColors && value.isModified())
            return xmlEditor.getLabelUpdateColor();
        return defaultColor;
    }


    /**
     * Sets the highlight state of the component.
     * Must be overwritten if a more complex value (dropdowm list etc) is used.
     */
    protected void renderWidgetState(Value value, boolean checkEnabledStates) {
        if (xmlEditor.isHeadless() || isHeadlessWidget()) return;
        if (isContainer()) return;

        // A deleted but valid value gets its default background back instead of a highlight.
        if (value.isDeletedObject() && value.hasValidContent()) { // Always revive backgroundColor
            if (backgroundColor != null) setWidgetHighlightColor(backgroundColor);
        } else {
            Color highlightColor = getBackgroundHighlightColor(value, backgroundColor);
            if (highlightColor != null) {
                setWidgetHighlightColor(highlightColor);
            }
        }
        if (checkEnabledStates) renderEnabledAndReadonlyState(value);
    }


    protected void setWidgetHighlightColor(Color highlightColor) {
        setWidgetHighlightColor(widgetComponent, highlightColor);
    }


    protected void setWidgetHighlightColor(JComponent component, Color highlightColor) {
        // The text color is chosen for contrast: black on bright highlights, white on dark ones.
        if (Colors.isBrightColor(highlightColor)) {
            component.setForeground(Color.BLACK);
        } else {
            component.setForeground(Color.WHITE);
        }
        component.setBackground(highlightColor);
    }


    protected void renderEnabledAndReadonlyState(Value value) {
        if (xmlEditor.isHeadless()) return;
        boolean newEnabled = !value.isDeletedObject() && !isReadonly();
        setWidgetComponentsEnabled(newEnabled);
    }


    protected void setWidgetComponentsEnabled(boolean enabled) {
        if (xmlEditor.isHeadless() || isHeadlessWidget()) return;

        if (enabled != component.isEnabled())
            component.setEnabled(enabled);
    }


    /**
     * Notifies widget about having added or removed an XML element.
     */
    protected void childElementAdded(AXml element) {
    }

    protected void childElementRemoved(AXml element) {
    }


    /** Notifies widget about attributions changes on one of its elements. */
    protected void elementStateChanged(AXml observable, AXml element) {
        if (isContainer()) return;
        xmlEditor.startModelUpdate();
        xmlEditor.addDirtyWidget(this);
        xmlEditor.endModelUpdate();
    }

    /**
     * Returns a short String representation.
     */
    @Override
    public String toString() {
        return "[" + name + " #" + id + "]";
    }

    /** Returns String representation of this widget including widgetXml. */
    public String toDebugString() {
        return "[" + name + " #" + id + "] " + widgetXml.cloneMutableFlat().toString();
    }



    protected void notifyFilterWidget() {
        String filterWidgetID = widgetXml.getAttr("filter-widget");
        if (filterWidgetID == null) { return; }
        FilterWidget filterWidget = (FilterWidget) xmlEditor.getNamedWidget(filterWidgetID, false);
        if (filterWidget != null) {
            filterWidget.initFilterDataStage2();
        }
    }


    /**
     * @return The element in the preferences XML for this widget. Null if this widget has no
     *          id or the dialog part has no dialog key.
     */
    protected AXml getPreferenceXml(boolean create) {
        String widgetId = getPreferencesId();
        if (widgetId == null) {
            return null;
        }

        AppWindowBase appWindow = xmlEditor.getAppWindow();
        if (appWindow == null) {
            return null;
        }

        // Get the preference node
        AXml windowPrefXml = appWindow.getPreferenceElement(create);
        if (windowPrefXml == null) {
            return null;
        }

        // Widget preferences are kept per dialog part key; with create false nothing is added and
        // null is returned when an element is missing.
        if (this.dialogPart != null && this.dialogPart.getDialogKey() != null) {
            // Find/create the dialogpart preferences.
            String dialogKey = this.dialogPart.getDialogKey();
            AXml partPrefXml = windowPrefXml.find("xmleditor.dialogpart@key", dialogKey);
            if (partPrefXml == null) {
                if (!create) {
                    return null;
                }
                else {
                    partPrefXml = windowPrefXml.create("xmleditor.dialogpart<*>");
                    partPrefXml.setAttr("key", dialogKey);
                }
            }

            // Finally find the widget's preference element
            AXml widgetPrefXml = partPrefXml.find("widget@id", widgetId);
            if (widgetPrefXml == null) {
                if (!create) {
                    return null;
                }
                else {
                    widgetPrefXml = partPrefXml.create("widget<*>");
                    widgetPrefXml.setAttr("id", widgetId);
                }
            }
            return widgetPrefXml;
        }

        return null;
    }


    protected final void fireSelectionChanged() {
        xmlEditor.fireSelectionChanged(this);
    }


    protected void changeFocus(XMLWidget widget, FocusEvent e) {
        xmlEditor.changeFocus(widget, e);
    }


    public final void beepAndBlink(Color color) {
        if (!xmlEditor.isHeadless()) {
            Toolkit.getDefaultToolkit().beep();
            blink(widgetComponent, color);
        }
    }


    public final void beepAndBlink(JComponent component, Color color) {
        if (!xmlEditor.isHeadless()) {
            Toolkit.getDefaultToolkit().beep();
            if (component != null) {
                blink(component, color);
            }
        }
    }


    public void blink(JComponent component, Color color) {
        if (color == null || component == null) return;
        if (blink == null) blink = new Blink();
        blink.blink(component, color);
    }


    private final class Blink implements ActionListener {
        private JComponent currentComponent;
        private Color currentColor;
        private boolean active = false;
        void blink(final JComponent component, Color blinkColor) {
            // Only one blink runs at a time; further calls during the 100 ms flash are ignored.
            if (active) return;
            if (xmlEditor.isHeadless()) return;

            currentComponent = component;
            currentColor = component.getBackground();
            if (currentColor == null || blinkColor == null) return;

            // If the component already shows the blink color, the default background is flashed
            // instead so the blink stays visible.
            Color highlightColor = currentColor.equals(blinkColor) ? backgroundColor : blinkColor;
            if (highlightColor != null) {
                setWidgetHighlightColor(component, highlightColor);
                active = true;
                Timer timer = new Timer(100, this);
                timer.setRepeats(false);
                timer.start();
            }
        }


        @Override
        public void actionPerformed(ActionEvent ev) {
            // After 100 ms the saved background is restored, unless the widget was destroyed in
            // between.
            if (!isDestroyed()) {
                setWidgetHighlightColor(currentComponent, currentColor);
            }
            active = false;
        }

    }


    public void requestFocus() {
        xmlEditor.requestFocus(this, getFocusableSwingComponent());
    }

    protected void requestFocus(Component component) {
        xmlEditor.requestFocus(this, component);
    }


    public XMLEditor.ModelUpdateCommand collectChangeItems(AXml parentNode) {
        if (xmlEditor.isHeadless()) return null; // no listeners in headless

        ArrayList<WidgetModel.AbstractChangeItem> changeItems = WidgetModel.collectChangeItemsRecursive(xmlEditor, parentNode);
        if (changeItems == null) return null;
        XMLEditor.ModelUpdateCommand changeCmd = new WidgetModel.ChangeItemsUpdateCommand(changeItems, model);
        return changeCmd;
    }


     /** Returns relevant style. */
    public Style getStyle() {
        return style;
    }


    public Style getStyle(String styleName) {
        return getStyle(styleName, getDefaultFont());
    }

    public Style getStyle(String styleName, Font defaultFont) {
        if (styleName == null) return null;
        StyleDef styleDef = xmlEditor.getDialogPart().getStyleDef(styleName);
        if (styleDef == null) {
            logger.warning("Style with name \"" + styleName + "\" not found");
            return null;
        }
        return styleDef.createStyle(defaultFont, xmlEditor.getDialogPart().getCompensationValues());
    }



    protected void deleteSourceValue(boolean deleteSourceNode) {
        xmlEditor.startModelUpdate();
        try {
            // The return inside try still runs endModelUpdate() in finally.
            if (model.getSourceKey() == null) return;

            if (!deleteSourceNode) {
                model.setSourceValue(null);
            } else {
                AXml[] sourceXmls = model.getSourceXmls();
                if (sourceXmls == null || sourceXmls.length <= 0) return;

                boolean isDXml = sourceXmls[0].getDataInterface() instanceof DXml;

                // rowRemoved becomes false if any deleted node still has a parent, which happens
                // when deletion only marks it; the surrounding for-each widget is told either way.
                boolean rowRemoved = true;
                ForEachRowWidget forEachRowWidget = findParentWidget(ForEachRowWidget.class);
                if (forEachRowWidget != null) {
                    forEachRowWidget.getForEachWidget().startRowDeletion();
                }

                for (AXml xml : sourceXmls) {
                    // An empty source key deletes the source XML itself; otherwise the node found
                    // under the source node key is deleted.
                    if ("".equals(model.getSourceKey()) || (xml = xml.find(model.getSourceNodeKey())) != null) {
                        if (isDXml) {
                            DXml.cast(xml).delete();
                        } else {
                            xml.remove();
                        }
                        if (xml.getParentNode() != null) rowRemoved = false;
                    }
                }

                if (forEachRowWidget != null) {
                    forEachRowWidget.getForEachWidget().endRowDeletion(forEachRowWidget, rowRemoved);
                }
            }
        } finally {
            xmlEditor.endModelUpdate();
        }
    }


    /** Collects widgets recursively based on widgetClass. */
    public void getWidgetsRecursive(Class<? extends XMLWidget> widgetClass, Collection<? super XMLWidget> result) {
        if (widgetClass.isAssignableFrom(getClass())) {
            result.add(this);
        }
        for (XMLWidget child : getChildWidgets()) {
            child.getWidgetsRecursive(widgetClass, result);
        }
    }


    /**
     * Does nothing but overwriteable.
     */
    public void hasBecomeVisible() {
        // Nothing to do.
    }


    /** Make this widget visible. */
    public void showWidget() {
        if (isHeadlessWidget() || xmlEditor.isHeadless()) return;
        // Hidden widgets are not shown; focus is cleared first so the request fetches it again,
        // then every container ancestor reveals this widget.
        if (!isVisible) return;

        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner(); // so that focus is (re-)fetched
        requestFocus();

        for (XMLWidget parent = getParentWidget(); parent != null; parent = parent.getParentWidget()) {
            if (parent instanceof AbstractContainerWidget) {
                ((AbstractContainerWidget)parent).makeDescendantWidgetVisible(this);
            }
        }
    }
}
