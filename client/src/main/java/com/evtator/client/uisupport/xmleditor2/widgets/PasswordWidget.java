/*
 * Edits a password in a JPasswordField bound to the widget model, using a CuePasswordField when a
 * cue text is given. updateContent copies the model value into the field when it differs. The
 * field's text goes back into the model on focus loss and in stopEditing, and an empty password is
 * stored as null. renderWidgetState enables the field unless the object is deleted and makes it
 * read-only when the widget is.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.swing.CuePasswordField;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;

public class PasswordWidget extends XMLWidget implements FocusListener
{
    /**
     * Created once when the class loads and returned by getDefaultFont.
     */
    private static final Font DEFAULT_FONT = new JPasswordField().getFont();
    private JPasswordField textField;
    private final Object cueText; // optional cue text

    public PasswordWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("editfield", widgetXml, xmlEditor, dialogPart, model, false);

        cueText = widgetXml.getAttrObject("cuetext");
    }

    @Override
    protected void createComponents()
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }
        // create password field
        component = textField = createPasswordField();
        applyStyles(component);
        textField.addFocusListener(this);
    }

    protected JPasswordField createPasswordField()
    {
        // The cue-capable field is used only when a cuetext attribute is present.
        if (cueText != null)
        {
            CuePasswordField field = new CuePasswordField();
            field.getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, cueText));
            return field;
        }
        else
        {
            return new JPasswordField();
        }
    }

    /* @see com.evtator.client.uisupport.xmleditor2.XMLWidget#destroy(boolean) */
    @Override
    public void destroy(boolean removeFromTree)
    {
        // The listener is removed before super.destroy; textField is null in headless mode.
        if (textField != null)
        {
            textField.removeFocusListener(this);
        }
        super.destroy(removeFromTree);
    }

    /* @see com.evtator.client.uisupport.xmleditor2.XMLWidget#renderWidgetState(com.evtator.client.uisupport.xmleditor2.Value, boolean) */
    @Override
    protected void renderWidgetState(Value value, boolean checkEnabledStates)
    {
        // The base rendering runs without enabled checks, and enabled and editable are then set
        // here.
        super.renderWidgetState(value, false);
        boolean widgetEnabled = !value.isDeletedObject();
        if (widgetEnabled != textField.isEnabled())
        {
            textField.setEnabled(widgetEnabled);
        }
        textField.setEditable(!isReadonly());
    }

    @Override
    protected void updateContent(boolean force)
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }

        String newText = model.getSourceValue().toDialog();
        // The field is rewritten only when its text differs from the model value.
        if (!newText.equals(getPassword()))
        {
            textField.setText(newText);
        }
        if (cueText != null)
        {
            textField.repaint(); // for cueText
        }
    }

    @Override
    protected void stopEditing()
    {
        flushContentIntoModel();
    }

    private String getPassword()
    {
        return new String(textField.getPassword());
    }

    private void flushContentIntoModel()
    {
        if (!xmlEditor.isHeadless() && !isReadonly())
        {
            // Disabled fields of deleted objects and read-only widgets are never written back to
            // the model.
            if (textField.isEnabled())
            {
                String text = getPassword();
                // An empty password is stored as null.
                if ("".equals(text)) text = null;
                model.setSourceValueWithCorrectContext(text);
                textField.setCaretPosition(0);
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // Selects all only once editing has started and not while a content update is running.
        if (editingStarted && !contentUpdateActive)
        {
            if (!isDestroyed())
            {
                // select all text on focus when in editing mode only
                textField.selectAll();
            }
        }
        if (!isDestroyed())
        {
            changeFocus(this, e);
        }
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // Writes back only while editing and outside a content update.
        if (editingStarted)
        {
            if (!contentUpdateActive && !isDestroyed())
            {
                flushContentIntoModel();
            }
        }
    }

    @Override
    public Font getDefaultFont()
    {
        return DEFAULT_FONT;
    }

}
