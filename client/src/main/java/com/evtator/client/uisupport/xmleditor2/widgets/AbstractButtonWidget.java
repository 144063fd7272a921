/*
 * Turns a button element of the dialog XML into a Swing JButton and runs its action when the
 * button is clicked. The constructor reads the action name and its numbered params, and
 * createComponents builds the button unless the editor is headless, registering this widget as the
 * button's action and focus listener. On a click, doAction either runs each command child
 * asynchronously or, when there are none, applies the standard actions: change items and the
 * action value inside one model update, then an action event to the editor, then a rebuild of an
 * enclosing for-each or select widget. A command's result is converted to XML, put into the
 * "command-result" slot and followed by the same standard actions on the event thread.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XMLSorter;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AbstractButtonWidget extends XMLWidget implements ActionListener, FocusListener {

    /**
     * Font of a freshly built JButton, taken once when the class loads and returned by
     * getDefaultFont.
     */
    protected static final Font DEFAULT_FONT = new JButton().getFont();

    protected JButton button;
    protected String action;
    protected Object actionValue;
    protected String[] actionParams;
    /**
     * Stays null when the editor is headless or when collectChangeItems returns null, and
     * applyStandardActions then skips both the model update step and the container rebuild.
     */
    private XMLEditor.ModelUpdateCommand updateCommand;


    public AbstractButtonWidget(String tagName, AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super(tagName, widgetXml, xmlEditor, dialogPart, model, false);

        this.action = widgetXml.getAttr("action");
        if(action != null) {
            // Always ten slots: attribute param1 lands at index 0 and param10 at index 9, so
            // param3, for example, ends up in actionParams[2].
            actionParams = new String[10];
            for(int i = 1; i <= actionParams.length; i++) {
                actionParams[i - 1] = widgetXml.getAttr("param" + i);
            }
        }
    }

    public void destroy(boolean inUpdateContent) {
        // The button is null when createComponents returned early because the editor is headless.
        if(button != null) {
            button.removeActionListener(this);
        }
        super.destroy(inUpdateContent);
    }

    protected void createComponents() {
        if(xmlEditor.isHeadless()) return;

        updateCommand = collectChangeItems(widgetXml);

        // The same JButton is kept as the generic component and as the typed button field.
        component = button = new JButton();
        button.addFocusListener(this);

        final String caption = widgetXml.getAttr("caption", null);
        if(caption != null) {
            button.setText(caption);
        }

        final String iconKey = getIconKey();
        if(iconKey != null) {
            final Icon icon = xmlEditor.getIcon(iconKey);
            if(icon != null) {
                button.setIcon(icon);
            }
            else {
                logger.warning("icon \"" + iconKey + "\" not found for widget " + toDebugString());
            }

        }

        actionValue = widgetXml.getAttrObject("action-value");
        // Must run after the caption is set, because configureButton picks icon-button or
        // text-button styling from whether the button has text.
        configureButton(button);
        button.addActionListener(this);
    }

    /**
     * Returns the key of an icon which should be used for initializing an icon for an AbstractButtonWidget.
     * @return The icon key. The default implementation returns the "icon" attribute or <code>null</code>.
     */
    protected String getIconKey() {
        return widgetXml.getAttr("icon", null);
    }

    protected void configureButton(JButton button) {
        configureButton(this, component, button);
    }

    /**
     * Applies the widget's styles to the component first, then treats a null or empty button text
     * as an icon-only button and any other text as a text button.
     */
    public static void configureButton(XMLWidget widget, JComponent component, JButton button) {
        widget.applyStyles(component);

        final String text = button.getText();
        if(text == null || text.length() == 0) {
            UIUtilities.initIconButton(button);
        }
        else {
            UIUtilities.initTextButton(button);
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Clicks that arrive before editing has started or after the widget is destroyed are
        // ignored.
        if(!editingStarted || isDestroyed()) {
            return;
        }
        // The slot context is set for the whole action and restored in the finally block even if
        // the action throws.
        final WidgetModel.SlotContext slotContext = model.setSlotContext();
        try {
            doAction();
        } finally {
            model.restoreSlotContext(slotContext);
        }
    }


    protected void doAction() {
        boolean haveCommands = false;
        // A cs:command child counts even when createCommand returns null for it, so standard
        // actions are then skipped. The callbacks may run off the event thread: a cancel schedules
        // a content refresh, a failure is only logged, and a finish hands a non-null result to
        // handleObjectCreated.
        for(AXml cmdXml : widgetXml.findAll("cs:command")) {
            haveCommands = true;

            final AsyncCommand command = xmlEditor.createCommand(cmdXml, this);
            if(command != null) {
                command.execute(new AsyncCommand.AsyncCommandCallback() {
                    @Override
                    public void commandCanceled(AsyncCommand command) {
                        logger.info("Command was canceled: " + command);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                doUpdateContent();
                            }
                        });
                    }

                    @Override
                    public void commandFailed(AsyncCommand command, Throwable error) {
                        logger.log(Level.SEVERE, "Command failed: " + command, error);
                    }

                    @Override
                    public void commandFinished(final AsyncCommand command) {
                        final Object result = command.getResult();
                        // With a null result the standard actions are not run at all for this
                        // command.
                        if(result == null) {
                            logger.info("Command returned no result");
                        } else {
                            handleObjectCreated(result);
                        }
                    }
                });
            }
        }

        if(!haveCommands) {
            applyStandardActions();
        }
    }

    private void applyStandardActions()
    {
        // The subclass hook runs before any model change is made.
        doActionSub();

        // The change items and the action value are applied between startModelUpdate and
        // endModelUpdate, and the finally block closes the update even when one of them throws.
        xmlEditor.startModelUpdate();
        try {
            if(updateCommand != null) {
                updateCommand.updateModel();
            }
            if(actionValue != null) {
                // The action value is evaluated again on each click, and its result becomes the
                // model's source value.
                model.setSourceValue(WidgetModel.evalExpr(actionValue));
            }
        } finally {
            xmlEditor.endModelUpdate();
        }

        if(action != null) {
            // The event is fired only after the model update has ended, and it carries the
            // widget's own actionParams array.
            final Event event = new Event(actionParams);
            xmlEditor.fireActionPerformed(this, action, event);
        }

        // The rebuild happens only when change items exist.
        if(updateCommand != null) {
            final XMLWidget rebuildContainer = findContainerToRebuild();
            if(rebuildContainer != null) {
                rebuildContainer.doUpdateContent();
            }
        }
    }

    private void handleObjectCreated(final Object object) {
        // A call from a worker thread re-posts itself to the event thread and returns, so the rest
        // of the method always runs on the Swing thread.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    handleObjectCreated(object);
                }
            });
            return;
        }

        AXml xmlResult = toXml(object);
        if(xmlResult == null) {
            logger.info("Don't know how to convert object into an XML: " + object);
        }

        // Even when the result cannot be converted, the standard actions still run under the slot
        // context, just without a "command-result" slot.
        final WidgetModel.SlotContext slotContext = model.setSlotContext();
        try {
            if(xmlResult != null) {
                logger.info("New object created: " + object);
                xmlEditor.putSlot("command-result", new AXml[]{xmlResult});
            }
            applyStandardActions();
        } finally {
            model.restoreSlotContext(slotContext);
        }
        // The content refresh is queued and runs after the slot context has been restored.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                doUpdateContent();
            }
        });
    }

    private AXml toXml(final Object object) {
        // AXml is returned as it is, DXml and XMLSorter.XmlObject are unwrapped to their XML, and
        // any other type yields null.
        if(object instanceof AXml) {
            return (AXml)object;
        } else if(object instanceof DXml) {
            return ((DXml)object).xml();
        } else if(object instanceof XMLSorter.XmlObject) {
            return ((XMLSorter.XmlObject)object).getXml();
        } else {
            return null;
        }
    }

    protected void doActionSub() {
    }

    /**
     * The walk goes all the way to the root without stopping, so the outermost match wins: a
     * select widget inside a for-each widget returns the for-each. It returns null when no
     * ancestor matches.
     */
    private XMLWidget findContainerToRebuild() {
        XMLWidget parent = getParentWidget();
        XMLWidget rebuildContainer = null;
        while(parent != null) {
            if(parent instanceof ForEachWidget || parent instanceof SelectWidget) {
                rebuildContainer = parent;
            }
            parent = parent.getParentWidget();
        }
        return rebuildContainer;
    }


    public final static class Event {
        public final String[] params;

        Event(String[] params) {
            this.params = params;
        }

    }

    public Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    public void focusGained(FocusEvent e) {
        // Focus events that arrive after the widget is destroyed are ignored.
        if(isDestroyed()) return;
        changeFocus(this, e);
    }

    public void focusLost(FocusEvent e) {
    }
}
