/*
 * Provides an XML-editor widget that shows the model's options in a combo box and writes the
 * chosen option's value back to the model's source value. The constructor reads the widget XML
 * attributes. createComponents builds the Swing parts unless the editor is headless.
 * updateContentPrepare and updateContent install the option list, adding a multi-value or unknown
 * placeholder when needed. actionPerformed writes the selection back, or runs a command option
 * through OptionCommandExecuter, which stores the new object's key and schedules a content update.
 * The placeholder fields are shared between updateContent and actionPerformed, which removes the
 * placeholders again once a real option is chosen.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Option;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.swing.CueComboBox;
import com.evtator.client.uisupport.xmleditor2.Options;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XMLSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

public class PopupMenuWidget extends XMLWidget implements ActionListener, FocusListener, PopupMenuListener {

	/**
	 * Taken from a fresh JComboBox when the class loads, so getDefaultFont returns the
	 * look-and-feel's combo font rather than one read from widget XML.
	 */
	private static final Font DEFAULT_FONT = new JComboBox<Object>().getFont();

	/**
	 * Option that is inserted into the option list when the source value
	 * is "multivalue".
	 */
    private Option MULTIVALUE_OPTION;
    /** Option that is inserted when a value not found in the options shall be set. */
    private Option UNKNOWN_OPTION;

    /**
     * Stays null in a headless editor, because createComponents returns early there; methods that
     * touch it check for headless first.
     */
    private JComboBox comboBox;
    /**
     * Null when there is no sort attribute or the attribute is not recognised;
     * updateContentPrepare passes it to the option provider.
     */
    private Option.OptionSorter sorter = null;
    private boolean selectFirst = false;

    private final PopupRenderer renderer;

    private final int maxItems;

    private final Object cueText;

    /**
     * Reads the attributes once; each later method uses the values cached here instead of parsing
     * the XML again.
     */
    public PopupMenuWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("popupmenu", widgetXml, xmlEditor, dialogPart, model, false);
        MULTIVALUE_OPTION = new Option(xmlEditor.MULTIVALUE_TEXT, xmlEditor.MULTIVALUE_TEXT, null, false, true, false);

        String sortStr = widgetXml.getAttr("sort");
        if (sortStr != null) {
            // Only "ascending" and "descending" are recognised; any other value is logged, and
            // sorter stays null.
            if ("ascending".equals(sortStr)) {
                sorter = Option.getLabelSorter(true);
            } else if ("descending".equals(sortStr)) {
                sorter = Option.getLabelSorter(false);
            } else {
                logger.warning("unknown sort order: " + sortStr);
            }
        }
        // Takes effect in updateContent, and only while the source value is null.
        selectFirst = widgetXml.getAttrBoolean("select-first", false);

        maxItems = widgetXml.getAttrInt("max-items", Integer.MAX_VALUE);

        cueText = widgetXml.getAttrObject("cuetext");

        // The flag is read from the xe:options child, not from the widget element. When it is
        // false, renderer stays null and createComponents wraps the look-and-feel renderer
        // instead.
        boolean showOptionCounts = widgetXml.getBoolean("xe:options@show-counts", false);
        renderer = showOptionCounts ? new PopupRenderer() : null;
    }

    @Override
    protected void createComponents() {

        // A headless editor gets no component, so comboBox and component stay unset.
        if (xmlEditor.isHeadless()) { return; }

        comboBox = createComboBoxComponent();
        // Registering here lets popupMenuWillBecomeVisible refresh the options each time the list
        // opens.
        comboBox.addPopupMenuListener(this);
        comboBox.setFocusable(true);

        // Styles go to component, which is the wrapper panel on these platforms, while listeners
        // and renderers always go to the inner comboBox.
        if (AppEnvironment.isAqua() || AppEnvironment.isWindowsUI()) {
            /*
             * For the Aqua LAF and the Windows UI the combo box is wrapped in an opaque panel
             * painted with the panel background.
             */
            component = new JPanel(new BorderLayout());
            component.add(comboBox, BorderLayout.CENTER);
            component.setOpaque(true);
            component.setBackground(Colors.getPanelBackground());
            if (AppEnvironment.isWindowsUI()) {
                // Only the Windows UI also gets a 3-pixel border in the background colour around
                // the combo.
                component.setBorder(CSSwingUtilities.createBackgroundColorBorder(component, 3));
            }
        } else {
            component = comboBox;
        }

        if (renderer != null) {
            comboBox.setRenderer(renderer);
        } else {
	        /*
	         * Wrap the current renderer so that options are shown with their popup label.
	         */
	        final ListCellRenderer currentRenderer = comboBox.getRenderer();

	        comboBox.setRenderer(new ListCellRenderer() {

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Object valueToShow = value;
					if (value instanceof Option) {
						valueToShow = ((Option)value).getPopupLabel();
					}
					return currentRenderer.getListCellRendererComponent(list, valueToShow, index, isSelected, cellHasFocus);
				}

	        });
        }

        this.applyStyles(component);

        comboBox.addActionListener(this);
        comboBox.addFocusListener(this);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent noop) {
    	// NOP, only required for PopupMenuListener
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent noop) {
    	// NOP, only required for PopupMenuListener
    }

    /**
     * Starts an asynchronous refresh when the combo's model is an Options list. It then treats the
     * UI's first accessible child as the popup; when that child is not a ComboPopup or Container,
     * the widening step is skipped.
     */
    @Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
        // When the combo opens, update content.
        JComboBox cb = (JComboBox)pme.getSource();
        ComboBoxModel model = cb.getModel();
        if (model instanceof Options) {
			((Options)model).updateContentAsync(cb);
		}

        // Widen the popup's scroll pane to at least the preferred width of the list

		Object popup = cb.getUI().getAccessibleChild(cb, 0);
		int width = 0;
		if (popup instanceof ComboPopup) {
			width = ((ComboPopup)popup).getList().getPreferredSize().width;
		}
        if (width > 0 && popup instanceof Container) {
        	Component scrollPane = ((Container)popup).getComponent(0);
			if (scrollPane instanceof JScrollPane) {
				Dimension d = ((JComponent)scrollPane).getPreferredSize();
				// Example: a list preferred width of 200 and a scroll pane width of 150 give 215;
				// a wider scroll pane keeps its own width. Sizes are only set when the pane
				// already reports a positive height.
				d.width = Math.max(width + 15, d.width);
				if (d.height > 0) {
					((JComponent)scrollPane).setPreferredSize(d);
					((JComponent)scrollPane).setMaximumSize(d);
				}
			}
		}
    }

    @Override
    protected void setWidgetComponentsEnabled(boolean enabled) {
        // Headless widgets have no combo box. The comparison avoids calling setEnabled when the
        // state would not change.
        if (xmlEditor.isHeadless() || isHeadlessWidget()) return;

        if (enabled != comboBox.isEnabled()) {
            comboBox.setEnabled(enabled);
        }
    }

    protected JComboBox createComboBoxComponent() {
    	// The cue-text combo is used only when a cuetext attribute exists and CueComboBox reports
    	// support; otherwise a plain combo is returned and the cue text is not shown.
    	if (cueText != null && CueComboBox.isSupported()) {
    		final CueComboBox field = new CueComboBox();
        	field.getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, cueText));
        	return field;
    	} else {
    		return new JComboBox<Option>();
    	}
    }

    @Override
	public void destroy(boolean removeFromTree) {
        // Listeners are removed before the model is swapped, so any events the swap causes reach
        // none of this widget's handlers. The empty model leaves the combo holding no reference to
        // the options list.
        if (comboBox != null) {
            comboBox.removePopupMenuListener(this);
            comboBox.removeActionListener(this);
            comboBox.removeFocusListener(this);

            // replace the model with an empty one
            comboBox.setModel(new DefaultComboBoxModel<Option>());
        }
        super.destroy(removeFromTree);
    }

    @Override
    protected void updateContentPrepare() {

        // The sorter is set before getOptions is called, so the prefetched list already reflects
        // the configured order when updateContent asks for it again.
        if (xmlEditor.isHeadless()) { return; }

        // prefetch the options before the content update

        model.getOptionProvider()
	        .setSorter(sorter)
	        .getOptions();

    }

    @Override
    protected void updateContent(boolean force) {

        if (xmlEditor.isHeadless()) { return; }

        Options options = model.getOptionProvider().getOptions();

        // The selection stays null for a null source value, which leaves the combo empty unless
        // selectFirst applies.
        Option selectedOption = null;
        Value value = model.getSourceValue();

        // A multi-value source gets the placeholder at index 0, and the placeholder is selected;
        // no real option is written back.
        if (value.isMultiValue()) {
            options.insertElementAt(MULTIVALUE_OPTION, 0);
            selectedOption = MULTIVALUE_OPTION;
        } else if (value.toObject() != null) {
            selectedOption = options.getOptionForValue(value);
            // Example: a source value of 42 that matches no option gives a placeholder labelled
            // UNKNOWN_TEXT followed by " (42)" at index 0, and that placeholder is selected.
            if (selectedOption == null) {
                UNKNOWN_OPTION = new Option(xmlEditor.UNKNOWN_TEXT, xmlEditor.UNKNOWN_TEXT + " (" + value + ")", null, false, false, true);
                options.insertElementAt(UNKNOWN_OPTION, 0);
                selectedOption = UNKNOWN_OPTION;
            }
        }
        // With select-first set, a null value and at least one option, the first option is both
        // selected and written to the model. With an empty list nothing happens.
        if (selectFirst && (value.toObject() == null) && (options.getSize() > 0)) {
            selectedOption = options.getElementAt(0);
            model.setSourceValue(selectedOption.value);
        }
        // The selection is set on the options before the model is installed, so the combo shows it
        // as soon as it adopts the model.
        options.setSelectedItem(selectedOption);
        comboBox.setModel(options);

        if (cueText != null) {
        	// repaint so that the cue text is shown for the new model
        	comboBox.repaint();
        }
    }

    @Override
	protected boolean checkHideConditions() {
    	// Hiding applies only in QUERY mode with hide-empty-widget set. A list of 0 or 1 options
    	// counts as empty, so a single option also hides the widget.
    	if (funnelSearchMode == XMLWidget.Mode.QUERY) {
        	boolean hideEmptyWidget = widgetXml.getAttrBoolean("hide-empty-widget", false);
    		if (hideEmptyWidget) {
    		    return model.getOptionProvider().getOptions().getSize() <= 1;
    		}
    	}
    	return false;
    }

    @Override
    protected boolean checkReadonlyConditions() {
    	// In QUERY mode a list of 0 or 1 options makes the widget read-only whatever the
    	// attributes say; other modes are never made read-only here.
    	if (funnelSearchMode == XMLWidget.Mode.QUERY) {
    	    return model.getOptionProvider().getOptions().getSize() <= 1;
    	}
    	return false;
    }

    /**
     * Returns null when the combo is disabled, nothing is selected, or the selected item is not an
     * Option; the last case is also logged.
     */
    private Option getSelectedOption() {
        Option selectedOption = null;
        if (comboBox.isEnabled()) {
            Object item = comboBox.getSelectedItem();
            if (item instanceof Option) {
                selectedOption = (Option)item;
            } else if (item != null) {
                logger.warning(this + ": selected item is not of type Option: " + item + " (" + item.getClass().getName() + ")");
            }
        }
        return selectedOption;
    }

    public void actionPerformed(ActionEvent e) {
        if (xmlEditor.isHeadless()) { return; }

        // The contentUpdateActive guard keeps selection changes made by updateContent from being
        // written back as user edits. The other checks skip events before editing starts, after
        // destroy, or while the combo is disabled.
        if (editingStarted && !contentUpdateActive && ! isDestroyed() && comboBox.isEnabled()) {

            // Model writes happen inside the slot context, and the finally block restores the
            // previous context even if a write throws.
            WidgetModel.SlotContext slotContext = model.setSlotContext();
            try {
                Option selectedOption = getSelectedOption();
                if (selectedOption != null) {
                    // Command options start an asynchronous command and set no value here. The
                    // multi-value and unknown placeholders are never written to the model.
                    if (selectedOption.isCommand()) {
                        AsyncCommand command = selectedOption.createCommand();
                        if (command != null) {
                            new OptionCommandExecuter(this).executeCommand(command);
                        }
                    } else if(!selectedOption.isMultiValue() && !selectedOption.isUnknown()) {
                        model.setSourceValue(selectedOption.value);
                    }

                    // removeElement returns true only when the placeholder was present, so the
                    // combo is asked to remove it only in that case. Choosing any real option
                    // drops both placeholders.
                    if (!selectedOption.isMultiValue() && model.getOptionProvider().getOptions().removeElement(MULTIVALUE_OPTION)) {
                        comboBox.removeItem(MULTIVALUE_OPTION);
                    }
                    if (!selectedOption.isUnknown() && UNKNOWN_OPTION != null && model.getOptionProvider().getOptions().removeElement(UNKNOWN_OPTION)) {
                        comboBox.removeItem(UNKNOWN_OPTION);
                    }
                }
            } finally {
                model.restoreSlotContext(slotContext);
            }
            this.requestFocus(comboBox);
        }
    }

    /**
     * Runs the command that a command option creates. When the command finishes, it stores the new
     * object's key in the widget's model and refreshes the widget. The model and widget XML are
     * captured when it is constructed.
     */
    public static final class OptionCommandExecuter {

        private final XMLWidget xmlWidget;
        private final WidgetModel model;
        private final AXml widgetXml;

        public OptionCommandExecuter(XMLWidget xmlWidget) {
            this.xmlWidget = xmlWidget;
            this.model = xmlWidget.model;
            this.widgetXml = xmlWidget.widgetXml;
        }

        public void executeCommand(AsyncCommand command) {
            command.execute(new AsyncCommand.AsyncCommandCallback() {

                @Override
				public void commandCanceled(AsyncCommand command) {
                    // After a cancel, a content update is queued on the event thread so the combo
                    // shows the model's value again instead of the command entry.
                    XMLWidget.logger.info("Command was canceled: " + command);
                    SwingUtilities.invokeLater(new Runnable() { @Override
					public void run() { xmlWidget.doUpdateContent(); } });
                }

                @Override
				public void commandFailed(AsyncCommand command, Throwable error) {
                    // A failure is only logged; no content update is scheduled here.
                    XMLWidget.logger.log(Level.SEVERE, "Command failed: " + command, error);
                }

                @Override
				public void commandFinished(AsyncCommand command) {
                    Object result = command.getResult();
                    if (result == null) {
                        XMLWidget.logger.info("Command returned no result");
                    } else {
                        handleObjectCreated(result);
                    }
                }
            });
        }

        /**
         * The callback thread is not known, so the method re-posts itself to the event dispatch
         * thread before it touches the model.
         */
        private void handleObjectCreated(final Object object) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() { @Override
				public void run() { handleObjectCreated(object); } });
                return;
            }

            AXml xmlResult = toXml(object);

            if (xmlResult == null) {
                XMLWidget.logger.info("Don't know how to convert object into an XML: " + object);
            }

            if (xmlResult != null) {
                // set new value for the key defined by attribute 'value-key'
                WidgetModel.SlotContext slotContext = model.setSlotContext();
                try {
                    // Example: with value-key "id" and a result XML holding id 17, the source
                    // value becomes 17. A missing attribute or key is logged, and the value is
                    // left unchanged.
                    String valueKey = widgetXml.get("xe:options@value-key");
                    if (valueKey == null) {
                        XMLWidget.logger.warning("Cannot store key of newly created object into XML: Attribute \"value-key\" missing.");
                    } else {
                        Object key = xmlResult.getObject(valueKey);
                        if (key == null) {
                            XMLWidget.logger.warning("Cannot store key of newly created object into XML: Key \"" + valueKey + "\" not set in the object?");
                        } else {
                            XMLWidget.logger.info("New object created: " + object + ", key --> " + key);
                            model.setSourceValue(key);
                        }
                    }
                } finally {
                    model.restoreSlotContext(slotContext);
                }
            }
            // A refresh is queued even when conversion or key lookup failed, so the combo is
            // redrawn from the model in every case.
            SwingUtilities.invokeLater(new Runnable() { @Override
				public void run() { xmlWidget.doUpdateContent(); } });
        }

        /**
         * Only AXml, DXml and XMLSorter.XmlObject results can be converted; any other type gives
         * null, which the caller logs.
         */
        private AXml toXml(Object object) {
            if (object instanceof AXml) {
                return (AXml)object;
            }
            if (object instanceof DXml) {
                return ((DXml)object).xml();
            }
            if (object instanceof XMLSorter.XmlObject) {
                return ((XMLSorter.XmlObject)object).getXml();
            }

            return null;
        }

    }

    @Override
    public Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    @Override
	public void focusGained(FocusEvent e) {
        // Focus changes are forwarded to changeFocus unless the widget is already destroyed.
        if (!isDestroyed()) {
            changeFocus(PopupMenuWidget.this, e);
        }
    }

    @Override
	public void focusLost(FocusEvent e) {
    	// NOP, only required for FocusListener
    }

    /**
     * Index -1 is the closed box, which shows the plain popup label (made non-opaque under Aqua).
     * Rows in the open list are drawn by PopupListCellRenderer, which adds option counts.
     */
    static final class PopupRenderer implements ListCellRenderer {
    	private final PopupListCellRenderer listRenderer = new PopupListCellRenderer();
    	private final PopupBoxRenderer boxRenderer = new PopupBoxRenderer();

    	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    		// index -1 renders the selected value in the closed box
    		if (index == -1) {
    			Object valueToShow = value;
				if (value instanceof Option) {
					valueToShow = ((Option)value).getPopupLabel();
				}
				Component c = boxRenderer.getListCellRendererComponent(list, valueToShow, index, isSelected, cellHasFocus);
				if (c instanceof JComponent && AppEnvironment.isAqua()) {
					((JComponent) c).setOpaque(false);
				}
				return c;
    		} else {
        		return listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    		}
    	}
    }

    /**
     * Renderer for displaying selected value in closed box.
     */
    private static final class PopupBoxRenderer extends DefaultListCellRenderer {

        /**
         * The row height is taken from a label holding "Xg" in the same font, so both ascenders
         * and descenders fit. The null checks cover calls from a superclass constructor, which run
         * before this field is initialised.
         */
        private JLabel dummyLabel = new JLabel("Xg");

        @Override
        public void setFont(Font font) {
            if (dummyLabel != null) {
                dummyLabel.setFont(font);
            }
            super.setFont(font);
        }

        @Override
		public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            if (dummyLabel == null) {
                return dim;
            }
            // Only the height is overridden; the width still comes from the default renderer.
            dim.height = dummyLabel.getPreferredSize().height;
            return dim;
        }
    }

    /**
     * Draws each row itself: getListCellRendererComponent only stores the Option and the selection
     * state, then returns this component, and paint reads them. Every list value must be an
     * Option.
     */
    private static final class PopupListCellRenderer extends JComponent implements ListCellRenderer {
        private static final int COUNT_BORDER = 4;
        private static final int COUNT_GAP = 5;

        private JLabel dummyLabel = new JLabel("Xg");
        private boolean selected;
        private Color selectionBackground;
        private Option option;

        @Override
        public void setFont(Font font) {
            dummyLabel.setFont(font);
            super.setFont(font);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        	option = ((Option)value);
        	selected = isSelected;
        	if (isSelected) {
                // use a copy of the list's selection background color
                if (selectionBackground == null) {
                	// The list's selection background is copied once and cached, so later rows
                	// reuse that first colour.
                	selectionBackground = new Color(list.getSelectionBackground().getRGB());
                }
                this.setBackground(selectionBackground);
                this.setForeground(list.getSelectionForeground());
            } else {
            	this.setBackground(list.getBackground());
                this.setForeground(list.getForeground());
            }
            return this;
        }

        @Override
		public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            if (dummyLabel == null) {
                return dim;
            }
            dim.height = dummyLabel.getPreferredSize().height;
            return dim;
        }

        /**
         * The label is clipped to leave room for a rounded grey count badge on the right. Example:
         * width 200 and a count "12" measuring 14 px give avail 200-14-5-8 = 173. The badge starts
         * at x 178 and is 22 px wide, and the digits are drawn at x 182.
         */
        @Override
		public void paint(Graphics g) {
            DesktopRenderingHints.setHints(g);
            int width = getWidth();
            int height = getHeight();

            g.setColor(getBackground());
        	g.fillRect(0, 0, width, height);

        	String count = null;
        	// A negative count means no badge, and the label may then use the full width.
        	if (option != null && option.getCount() >= 0) {
        		count = String.valueOf(option.getCount());
        	}
            String text = option != null ? option.getPopupLabel() : "";

        	FontMetrics fm = g.getFontMetrics();
        	int baseline = fm.getAscent() + 1;

        	int countStringLength = 0;
        	if (count != null) {
        		countStringLength = (int)Math.round(fm.getStringBounds(count, g).getWidth());
        	}

        	g.setColor(getForeground());

        	int avail = width;
        	if (count != null) {
        		avail = width - countStringLength - COUNT_GAP - 2 * COUNT_BORDER;
        	}

			GraphicsUtil.drawStringFit(g, text, 0, baseline, avail);

        	if (count != null) {
        		g.setColor(Color.LIGHT_GRAY);
                int h = g.getFontMetrics().getAscent() + g.getFontMetrics().getDescent();
	        	g.fillRoundRect(width - countStringLength - 2 * COUNT_BORDER, 1, countStringLength + 2 * COUNT_BORDER, h, h, h);
	        	// White digits on selected rows and black otherwise keep the count readable on the
	        	// grey badge.
	        	g.setColor(selected ? Color.WHITE : Color.BLACK);
	        	g.drawString(count, width - countStringLength - COUNT_BORDER, baseline);
        	}

            super.paint(g);
        }

    }

}
