/*
 * Shows a hierarchical option tree as a horizontal row of combo boxes, one per tree level, where
 * choosing an option at one level rebuilds the levels below it. updateContentPrepare reads the
 * model's source value as a dot-separated path and asks the option tree for one option list per
 * level. It then adds popups as needed, fills each level down to a leaf, and clears and hides the
 * rest. actionPerformed turns the user's choice into a new path built from the selected options up
 * to the changed level, writes it into the model's condition nodes and triggers a content update.
 * The comboBoxes and selectedOptions lists stay parallel, one entry per level, and locked and
 * contentUpdateLocked keep these two paths from re-entering each other.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Option;
import com.evtator.client.uisupport.swing.CueComboBox;
import com.evtator.client.uisupport.xmleditor2.OptionTree;
import com.evtator.client.uisupport.xmleditor2.Style;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PopupMenuTreeWidget
extends XMLWidget
implements ActionListener, FocusListener
{
    /**
     * Taken once per class from a fresh JComboBox and returned by getDefaultFont.
     */
    private final static Font DEFAULT_FONT = new JComboBox().getFont();
    /**
     * Put at the head of the first visible level when the source value is multi-valued;
     * actionPerformed ignores a selection of it.
     */
    private Option MULTIVALUE_OPTION;

    private JComponent panel;
    /**
     * Index is the tree level; createNextPopup appends to this list and selectedOptions together,
     * and destroy clears both.
     */
    private ArrayList<WrappedComboBox> comboBoxes = new ArrayList<WrappedComboBox>();
    private ArrayList<Option> selectedOptions = new ArrayList<Option>();
    /**
     * When true, the level 0 popup is still created but never added to the panel, so the first
     * visible popup has index 1.
     */
    private boolean hideRootPopup;
    private Style popupStyle;
    /**
     * Column widths of the various popups; the width for the root popup is not
     * specified if {@code hideRootPopup} is {@code true}.
     */
    private int[] popupWidth;
    /**
     * Set while a user selection is applied, so action events fired by repopulating the popups in
     * the meantime return early.
     */
    private boolean locked = false; // allow only one change at a time
    /**
     * True only while model.setSourceValues runs, so refreshes triggered by writing the value skip
     * rebuilding popups that already show the user's choice.
     */
    private boolean contentUpdateLocked = false; // suppress content update if a new value is currently set programatically
    /**
     * Copied from the last option tree result; while false, reselecting the same option is still
     * written back.
     */
    private boolean isValid;
    private Option.OptionSorter sorter;
    private final PopupMenuWidget.PopupRenderer renderer;
    /**
     * True only in query mode when the partial-load-tree attribute is not false; condition nodes
     * then also get expanded-nodes hints.
     */
    private final boolean partialLoadTree;
    private final Object cueText;

    public PopupMenuTreeWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("popupmenutree", widgetXml, xmlEditor, dialogPart, model, false);

        MULTIVALUE_OPTION = new Option(xmlEditor.MULTIVALUE_TEXT, xmlEditor.MULTIVALUE_TEXT, null, false, true, false);
        hideRootPopup = widgetXml.getAttrBoolean("hide-root-popup", true);
        cueText = widgetXml.getAttrObject("cuetext");
        boolean showOptionCounts = widgetXml.getBoolean("xe:treeoptions@show-counts", false);
        // A null renderer leaves each combo box with its default renderer.
        renderer = showOptionCounts ? new PopupMenuWidget.PopupRenderer() : null;
        String sortStr = widgetXml.getAttr("sort");
        // Without a sort attribute, or with an unknown value (which is only logged), sorter stays
        // null; it is handed to the option provider on every update.
        if (sortStr != null)
        {
            if ("ascending".equals(sortStr))
                sorter = Option.getLabelSorter(true);
            else if ("descending".equals(sortStr))
                sorter = Option.getLabelSorter(false);
            else
                logger.warning("unknown sort order: " + sortStr);
        }
        partialLoadTree = this.funnelSearchMode == Mode.QUERY &&
                XMLEditor.getBooleanAttr(widgetXml, "partial-load-tree", true);
    }

    /**
     * Reads column-width-list, falling back to column-width; returns null when neither is set or
     * the list parses to nothing, so getColumnWidth then reports -1.
     */
    private int[] parseColumnWidthList()
    {
        String widthListStr = widgetXml.getAttr("column-width-list");
        if (widthListStr == null)
            widthListStr = widgetXml.getAttr("column-width");
        if (widthListStr == null)
            return null;
        int[] sizes = parseSizeList(widthListStr, style, xmlEditor.getCompensationValues());
        if (sizes.length == 0)
            return null;
        return sizes;
    }

    @Override
    protected void createComponents()
    {
        // Headless editors get no Swing components; updateContentPrepare and actionPerformed also
        // return early in that case.
        if (xmlEditor.isHeadless())
            return;

        component = panel = new TransparentPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // Create popup style for levels 1..n from widget style.
        popupStyle = new Style();
        popupStyle.backgroundColor = style.backgroundColor;
        popupStyle.foregroundColor = style.foregroundColor;
        popupStyle.fontStyle = style.fontStyle;
        popupStyle.font = style.font;

        popupWidth = parseColumnWidthList();

        // Create first 1 or 2 levels of popups.
        final int n = hideRootPopup ? 2 : 1;
        for (int i = 0; i < n; i++)
        {
            createNextPopup(popupStyle);
        }

        applyBorderStyles(panel);
    }

    private void createNextPopup(Style popupStyle)
    {
        // The new popup's index equals the current list size, which keeps it aligned with its
        // selectedOptions entry.
        final int index = comboBoxes.size();
        final WrappedComboBox wrappedComboBox = createComboBox(index, popupStyle);
        wrappedComboBox.comboBox.addFocusListener(this);
        wrappedComboBox.comboBox.addActionListener(this);

        // The hidden root popup gets listeners but is never placed in the panel.
        if (index > 0 || !hideRootPopup)
            panel.add(wrappedComboBox.component);

        comboBoxes.add(wrappedComboBox);
        selectedOptions.add(Option.NULL);

        if (index == 0)         // Update background/foreground colors from first level
        {
            // Read even from a hidden root popup; renderWidgetState uses it as the base for
            // highlighting and for the disabled state.
            backgroundColor = wrappedComboBox.component.getBackground();
            foregroundColor = wrappedComboBox.comboBox.getForeground();
        }

        // A width of -1 keeps the natural size; otherwise preferred and minimum sizes get the
        // configured width with the natural height.
        int width = getColumnWidth(index);
        if (width > 0)
        {
            Dimension dim = wrappedComboBox.component.getPreferredSize();
            dim = new Dimension(width, dim.height);
            wrappedComboBox.component.setPreferredSize(dim);
            wrappedComboBox.component.setMinimumSize(dim);
        }
    }

    @Override
    public void destroy(boolean removeFromTree)
    {
        // Listeners are removed first so emptying the combo boxes cannot call back into
        // actionPerformed.
        for (WrappedComboBox wrappedComboBox : comboBoxes)
        {
            wrappedComboBox.comboBox.removeActionListener(this);
            wrappedComboBox.comboBox.removeFocusListener(this);
            wrappedComboBox.comboBox.removeAllItems();
            wrappedComboBox.comboBox.setModel(new DefaultComboBoxModel());
        }

        comboBoxes.clear();
        selectedOptions.clear();

        super.destroy(removeFromTree);
    }

    private WrappedComboBox createComboBox(int index, Style style)
    {
        final int firstIndex = hideRootPopup ? 1 : 0;
        final JComboBox comboBox;
        // The cue text goes only on the first visible popup, and only when cuetext is set and
        // CueComboBox supports it.
        if (index == firstIndex && cueText != null && CueComboBox.isSupported())
        {
            CueComboBox f = new CueComboBox();
            f.getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, cueText));
            comboBox = f;
        }
        else
        {
            comboBox = new JComboBox();
        }

        comboBox.setFocusable(true);
        applyColorStyles(comboBox, style);
        applyFontStyle(comboBox, style);
        if (renderer != null)
            comboBox.setRenderer(renderer);

        return new WrappedComboBox(comboBox);
    }

    private JComboBox getPopup(int level)
    {
        // Throws IndexOutOfBoundsException for a level that has no popup yet.
        return comboBoxes.get(level).comboBox;
    }

    /**
     * Hidden in query mode if hide-empty-widget is set and the first
     * visible popup offers no selectable option.
     */
    @Override
    protected boolean checkHideConditions()
    {
        if (funnelSearchMode == Mode.QUERY && widgetXml.getAttrBoolean("hide-empty-widget", false))
        {
            final JComboBox popup = getPopup(hideRootPopup ? 1 : 0);
            for (int i = 0; i < popup.getItemCount(); i++)
            {
                final Option option = (Option) popup.getItemAt(i);
                // An option counts as selectable unless it is NULL, multi-value, unknown or the
                // joker; the first such option keeps the widget visible.
                if (!option.isNull() && !option.isMultiValue() && !option.isUnknown() && !option.equals(Option.JOKER))
                    return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected boolean checkReadonlyConditions()
    {
        // Same selectable-option test as checkHideConditions, but without needing the
        // hide-empty-widget attribute.
        if (funnelSearchMode == Mode.QUERY)
        {
            // Readonly if the first visible popup offers no selectable option.
            final JComboBox popup = getPopup(hideRootPopup ? 1 : 0);
            for (int i = 0; i < popup.getItemCount(); i++)
            {
                final Option option = (Option) popup.getItemAt(i);
                if (!option.isNull() && !option.isMultiValue() && !option.isUnknown() && !option.equals(Option.JOKER))
                    return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected void updateContentPrepare()
    {
        // Do not update content in edit state: only local user input will update.
        if (contentUpdateLocked || xmlEditor.isHeadless())
            return;

        // The sorter is set on the provider before every fetch, so each rebuild uses this widget's
        // sort order.
        OptionTree optionTree = model.getOptionProvider().setSorter(sorter).getOptionTree();

        Value value = model.getSourceValue();
        // With a hidden root, an empty value is replaced by "root." so the hidden level has a
        // selection and the visible levels start below it.
        if (hideRootPopup && value.isEmpty())
            value.setValue("root.");

        if (partialLoadTree)
        {
            String sourceKey = model.getSourceKey();
            AXml[] sourceXmls = model.getRefPathSourceXmls();
            // For each referenced source XML, a node at the key without its attribute part is
            // marked for partial loading and given the path's prefixes; for "root.a.b" these are
            // "root." and "root.a.".
            if (sourceKey != null && sourceXmls != null && sourceXmls.length > 0)
            {
                String path = value.toString();
                List<String> expandedOptions = getExpandedOptions(path);

                for (final AXml sourceXml : sourceXmls)
                {
                    AXml conditionNd = sourceXml.create(CXmlUtil.stripAttributeFromKey(sourceKey));
                    conditionNd.setAttr("partial-load-tree", true);
                    setExpandedNodes(conditionNd, expandedOptions);
                }
            }
        }

        // Build popups from current popup path.
        OptionTree.GetOptionsResult optionsResult = optionTree.getOptions(value, model);

        if (value.isMultiValue())
        {
            // With a hidden root, the multi-value entry is added only when a second level exists.
            if (!hideRootPopup)
                optionsResult.options.get(0).add(0, MULTIVALUE_OPTION);
            else if (optionsResult.options.size() > 1)
                optionsResult.options.get(1).add(0, MULTIVALUE_OPTION);
        }

        isValid = optionsResult.isValid;

        // Create new level of popups.
        int level = 0;
        final int size = optionsResult.options.size();
        // Popups are only ever added, never removed; surplus levels are emptied and hidden below.
        if (size > comboBoxes.size())
        {
            for (int i = comboBoxes.size(); i < size; i++)
                createNextPopup(popupStyle);
        }

        // Then fill all relevant levels for the currently selected path.
        for (; level < size; level++)
        {
            final List<Option> optionList = optionsResult.options.get(level);
            // Reached the leaf?
            if (optionList.isEmpty() || optionList.size() == 1 && optionList.get(0) == Option.NULL)
                break;
            fillPopup(level, optionList);
        }

        // Now remove all other levels of popups.
        if (value.isMultiValue())
        {
            // For a multi-valued value, every level below the first visible one is cleared,
            // whatever was filled above.
            level = hideRootPopup ? 2 : 1;
        }
        for (; level < comboBoxes.size(); level++)
        {
            final JComboBox popup = getPopup(level);
            popup.removeAllItems();
            popup.setVisible(false);
            // Resetting to NULL keeps a stale selection from matching in actionPerformed's
            // comparison.
            selectedOptions.set(level, Option.NULL);
        }

        final JComboBox popup = getPopup(hideRootPopup ? 1 : 0);
        // The first visible popup is shown even when its list was empty.
        popup.setVisible(true);
    }

    @Override
    protected void updateContent(boolean force)
    {
        if (contentUpdateLocked)
            return;

        // Skipped while a user selection is being written back, like updateContentPrepare.
        validateTree();

        if (cueText != null)
            getPopup(hideRootPopup ? 1 : 0).repaint();
    }

    private void fillPopup(int level, List<Option> optionList)
    {
        final JComboBox popup = getPopup(level);
        popup.removeAllItems();
        Option selectedOption = null;
        for (final Option o : optionList)
        {
            popup.addItem(o);
            // When several options qualify, the last selected or multi-value one wins; with none,
            // the popup is left without a selection and NULL is recorded.
            if (o.isSelected() || o.isMultiValue())
                selectedOption = o;
        }
        popup.setVisible(true);
        popup.setSelectedItem(selectedOption);
        if (selectedOption == null)
            selectedOption = Option.NULL;
        selectedOptions.set(level, selectedOption);
    }

    private int getColumnWidth(int popupIndex)
    {
        // Widths start at the first visible popup; for example, with a hidden root and widths
        // [100, 80], popup 0 gets -1, popup 1 gets 100, and popups 2 and later get 80.
        if (hideRootPopup)
            popupIndex--;
        if (popupIndex < 0 || popupWidth == null || popupWidth.length == 0)
            return -1;

        if (popupIndex < popupWidth.length)
            return popupWidth[popupIndex];

        return popupWidth[popupWidth.length - 1];
    }

    private int indexOfPopup(JComboBox comboBox)
    {
        // Matches by identity; a combo box not in the list throws IllegalStateException.
        for (int i = 0; i < comboBoxes.size(); i++)
        {
            if (comboBox == comboBoxes.get(i).comboBox)
                return i;
        }

        throw new IllegalStateException("Popup not found in list: " + comboBox);
    }

    /**
     * Invoked when an action occurs.
     */
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e)
    {
        // Ignored when headless, while a previous selection is still being applied, before editing
        // starts, during a content update or after destroy.
        if (xmlEditor.isHeadless() || locked || !editingStarted || contentUpdateActive || isDestroyed())
            return;
        this.locked = true;
        // The slot context is restored in the finally block even when applying the value fails.
        WidgetModel.SlotContext slotCtxt = model.setSlotContext();
        JComboBox popup = (JComboBox) e.getSource();
        try
        {
            final int level = indexOfPopup(popup);
            Option newOption = getSelectedOption(level);
            // The selection is applied only when it is non-null, not multi-value, and either a
            // different object than the recorded one or the tree is invalid.
            if (newOption != null && !newOption.isMultiValue() && // ignore multivalue
                    (newOption != this.selectedOptions.get(level) || !this.isValid))
            {
                boolean isAddJoker = model.getOptionProvider().getOptionTree().isAddJoker();
                String newPath = getPath(level, isAddJoker);

                // When the tree adds jokers and the path does not already end with the joker's
                // label, the joker's value is appended after a selected option that has a value.
                if (isAddJoker && newPath != null && !newPath.endsWith(Option.JOKER.getLabel()))
                {
                    Option selectedOption = getSelectedOption(level);
                    if (selectedOption != null && selectedOption.value != null)
                        newPath += Option.JOKER.getValue();
                }

                // Computed before the write so the anonymous handler can reuse the same prefixes
                // for every condition node.
                final List<String> expandedOptions = getExpandedOptions(newPath);

                final String sourceValue = newPath;
                // The lock is released in finally; doUpdateContent then rebuilds the popups from
                // the value just written.
                this.contentUpdateLocked = true;
                try
                {
                    model.setSourceValues(new WidgetModel.SourceHandler()
                    {
                        @Override
                        public void handle(String key, AXml[] conditionNds)
                        {
                            for (final AXml conditionNd : conditionNds)
                            {
                                // Each condition node gets the full path under the key; with
                                // partial loading it also gets the expanded-node prefixes under
                                // the key without its attribute part.
                                conditionNd.put(key, sourceValue);
                                if (partialLoadTree)
                                {
                                    AXml n = conditionNd.create(CXmlUtil.stripAttributeFromKey(key));
                                    n.setAttr("partial-load-tree", true);
                                    setExpandedNodes(n, expandedOptions);
                                }
                            }
                        }
                    });
                }
                finally
                {
                    this.contentUpdateLocked = false;
                }

                doUpdateContent();
            }
        }
        finally
        {
            model.restoreSlotContext(slotCtxt);
        }
        // Focus goes back to the popup whose event triggered the change.
        this.locked = false;
        requestFocus(popup);
    }

    /**
     * Collects every prefix ending in a dot; "root.a.b" gives "root." and "root.a.", while a null
     * path or one without dots gives an empty list.
     */
    private List<String> getExpandedOptions(String path)
    {
        List<String> result = new ArrayList<String>();
        for (int fromIndex = 0; path != null; fromIndex++)
        {
            int dotIndex = path.indexOf('.', fromIndex);
            if (dotIndex == -1)
                break;
            final String expandedOption = path.substring(0, dotIndex + 1);
            result.add(expandedOption);
            fromIndex = dotIndex;
        }
        return result;
    }

    private void setExpandedNodes(AXml conditionNd, Collection<String> expandedOptions)
    {
        // An empty prefix list clears the expanded-nodes attribute by setting it to null instead
        // of writing an empty string.
        if (expandedOptions.isEmpty())
        {
            conditionNd.setAttr("expanded-nodes", null);
        }
        else
        {
            // Prefixes are joined with '|', for example "root.|root.a.".
            StringBuilder buf = new StringBuilder();
            for (final String option : expandedOptions)
            {
                if (buf.length() > 0)
                    buf.append('|');
                buf.append(option);
            }
            conditionNd.setAttr("expanded-nodes", buf.toString());
        }
    }

    private String getPath(final int level, boolean isAddJoker)
    {
        // Joins the selected values of levels 0 to level, each followed by a dot; with values
        // root, a and b at level 2 the result is "root.a.b.". The dot after the last level is left
        // out when it is the joker and jokers are added. Building stops at the first level without
        // a selection or value, and an empty result gives null.
        final StringBuilder path = new StringBuilder();
        for (int i = 0; i <= level; i++)
        {
            final Option option = getSelectedOption(i);
            if (option == null || option.value == null)
                break;
            path.append(option.value);
            if (i < level || (!(isAddJoker && option.equals(Option.JOKER))))
            {
                path.append('.');
            }
        }
        if (path.length() == 0)
            return null;
        return path.toString();
    }

    private Option getSelectedOption(int level)
    {
        final JComboBox comboBox = getPopup(level);
        // The hidden root popup's own selection is not used; the root is found by matching the
        // text before the value's first dot, so "root.a." matches an option whose value is "root".
        // The first item is the fallback.
        if (hideRootPopup && level == 0)
        {
            final Value value = model.getSourceValue();
            if (!value.isEmpty())
            {
                final String path = value.toString();
                final String shortName = path.substring(0, path.indexOf('.'));
                for (int i = 0, n = comboBox.getItemCount(); i < n; i++)
                {
                    final Option option = (Option) comboBox.getItemAt(i);
                    if (option.value != null && option.value.equals(shortName))
                    {
                        return option;
                    }
                }
            }
            return (Option) comboBox.getItemAt(0);
        }
        else
        {
            return (Option) comboBox.getSelectedItem();
        }
    }

    @Override
    protected void renderWidgetState(Value value, boolean checkEnabledStates)
    {
        // Disabled when the value is a deleted object or the widget is readonly; disabled popups
        // keep the plain background.
        final boolean newEnabled = !value.isDeletedObject() && !isReadonly();
        final Color highlightColor;
        if (!newEnabled)
            highlightColor = backgroundColor;
        else
            highlightColor = getBackgroundHighlightColor(value, backgroundColor);

        for (final WrappedComboBox wrappedComboBox : comboBoxes)
        {
            if (highlightColor != null)
            {
                // The foreground is adjusted only when the combo box is painted directly: black on
                // bright highlights, white on dark ones.
                if (wrappedComboBox.component == wrappedComboBox.comboBox)
                {
                    if (Colors.isBrightColor(highlightColor))
                        wrappedComboBox.comboBox.setForeground(Color.BLACK);
                    else
                        wrappedComboBox.comboBox.setForeground(Color.WHITE);
                }

                wrappedComboBox.component.setBackground(highlightColor);
            }
            // setEnabled is called only when the state actually changes.
            if (wrappedComboBox.comboBox.isEnabled() != newEnabled)
                wrappedComboBox.comboBox.setEnabled(newEnabled);
        }
    }

    @Override
    public Font getDefaultFont()
    {
        return DEFAULT_FONT;
    }

    public void focusGained(FocusEvent e)
    {
        if (isDestroyed())
            return;
        // Only focus gains are reported to changeFocus; focusLost does nothing.
        changeFocus(this, e);
    }

    public void focusLost(FocusEvent e)
    {
    }

    /**
     * Pairs the combo box, which gets items and listeners, with the component that is placed in
     * the panel and colored.
     */
    private static class WrappedComboBox
    {
        public final JComboBox comboBox;
        public final JComponent component;

        public WrappedComboBox(JComboBox comboBox)
        {
            this.comboBox = comboBox;

            // On Macintosh combo boxes can't be painted with a custom colour, so we need
            // a wrapper panel.
            if (AppEnvironment.isAqua() || AppEnvironment.isWindowsUI())
            {
                component = new JPanel(new BorderLayout());
                component.add(comboBox, BorderLayout.CENTER);
                component.setOpaque(true);
                component.setBackground(Colors.getPanelBackground());
                // Only the Windows look gets a 3-pixel background-color border around the wrapper
                // panel.
                if (AppEnvironment.isWindowsUI())
                {
                    component.setBorder(CSSwingUtilities.createBackgroundColorBorder(component, 3));
                }
            }
            else
            {
                // On other looks the combo box itself is placed and colored.
                component = comboBox;
            }
        }
    }
}
