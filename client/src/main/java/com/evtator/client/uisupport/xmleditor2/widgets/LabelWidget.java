/*
 * Displays text in a JLabel, taken either from the static value attribute or from the model's
 * source value. The text can be formatted as a date and wrapped as HTML for word wrap.
 * createComponents fills the label from the static text, and updateContent refreshes it from the
 * static text or the model. Along the way it applies the xe:format child element and skips the
 * Swing update when the text is unchanged. currentText keeps the last unwrapped text, so
 * comparisons ignore the HTML wrapping. renderWidgetState colours the label and disables it for
 * deleted objects.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Simple text label, optionally with static text and date formatting.
 */
public class LabelWidget extends XMLWidget
{
    /**
     * Static text; when non-null it replaces the model value and setText is refused.
     */
    private Object labelText;
    private JLabel label;
    private boolean isWordWrap;
    /**
     * Text before HTML wrapping, never null; updateContent compares against it.
     */
    private String currentText = "";

    public LabelWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("label", widgetXml, xmlEditor, dialogPart, model, false);
        labelText = widgetXml.getAttrObject("value");
        isWordWrap = XMLEditor.getBooleanAttr(widgetXml, "wordwrap", false);
    }

    /** Enables/disables word wrap, re-applies the current text if the label exists. */
    public void setWordWrap(boolean wordWrap)
    {
        if (wordWrap != isWordWrap)
        {
            // The text is read before the flag changes so it is rendered again in the new mode;
            // without a label only the flag is stored, and createComponents applies it.
            if (label != null)
            {
                String text = getTextInternal();
                isWordWrap = wordWrap;
                setTextInternal(text);
            }
            else
            {
                isWordWrap = wordWrap;
            }
        }
    }

    /** Set displayed text. */
    public final void setLabelText(String label)
    {
        // Shown by the next createComponents or updateContent, not immediately.
        this.labelText = label;
    }

    private String getTextInternal()
    {
        return currentText;
    }

    private void setTextInternal(String text)
    {
        if (text == null)
        {
            text = "";
        }

        // Text that already starts with <html> is used as is; other text is escaped and wrapped so
        // the JLabel breaks lines.
        if (isWordWrap && !text.startsWith("<html>"))
        {
            label.setText(MiscUtilities.escapeHtml("<html>", text, "</html>"));
        }
        else
        {
            label.setText(text);
        }
        currentText = text;
    }

    @Override
    protected void createComponents()
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }

        String text = labelText != null ? labelText.toString() : "";
        label = new JLabel();
        component = MacUIUtilities.createWrappedFormComponent(label);

        widgetComponent = label;

        setTextInternal(text); // text setting after html check

        String iconKey = widgetXml.getAttr("icon", null);
        if (iconKey != null)
        {
            Icon icon = xmlEditor.getIcon(iconKey);
            if (icon != null)
            {
                label.setIcon(icon);
            }
            else
            {
                logger.warning("icon \"" + iconKey + "\" not found for widget " + toDebugString());
            }
        }

        label.setHorizontalAlignment(style.getTextAlign());

        applyStyles(label);
    }

    @Override
    protected void updateContent(boolean force)
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }

        // Static text wins over the model value, and either one then goes through format.
        String newText = labelText != null ? labelText.toString() : model.getSourceValue().toDialog();
        newText = format(newText);

        if (newText == null)
        {
            newText = "";
        }

        // Equal text leaves the label untouched.
        if (!newText.equals(getTextInternal()))
        {
            setTextInternal(newText);
        }
    }

    private String format(String text)
    {
        // Only the type staticdate is handled; a missing or other type is logged and the text
        // comes back unchanged.
        AXml formatNd = widgetXml.find("xe:format");
        if (formatNd != null)
        {
            String format = formatNd.getAttr("type");
            if (format == null)
            {
                logger.warning("type attribute missing in format element: " + formatNd);
            }
            else
            {
                if ("staticdate".equals(format))
                {
                    return formatDate(text, formatNd);
                }
                logger.warning("unknown type '" + format + "' in format element: " + formatNd);
            }
        }
        // if nothing handled return unchanged text
        return text;
    }

    private String formatDate(String text, AXml formatNd)
    {
        // Text that does not convert to a date is shown unchanged.
        Date date = TypeConversion.toDate(text);
        if (date == null)
        {
            return text;
        }
        String mode = formatNd.getAttr("mode");
        String dateFormat = formatNd.getAttr("date-format", "short");
        String timeFormat = formatNd.getAttr("time-format", "short");

        // Mode offset (any case) uses formatOffset; otherwise the date-format and time-format
        // attributes apply, each defaulting to short.
        if ("offset".equalsIgnoreCase(mode))
        {
            return DateFormatUtil.formatOffset(date);
        }
        else
        {
            return DateFormatUtil.format(date, dateFormat, timeFormat);
        }
    }

    /** Explicitly sets text, note that setting on widget with static text label will raise an exception. */
    public void setText(String newText)
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }

        if (labelText != null)
        {
            throw new IllegalStateException("setText called on label with static text");
        }

        setTextInternal(newText);
    }

    @Override
    public void renderWidgetState(Value value, boolean checkEnabledStates)
    {
        // The foreground is set only when a highlight colour is returned; otherwise the previous
        // colour stays.
        Color highlightColor = getForegroundHighlightColor(value, foregroundColor);
        if (highlightColor != null)
        {
            label.setForeground(highlightColor);
        }
        // Deleted objects are shown disabled, and setEnabled is called only when the state
        // changes.
        boolean newEnabled = !value.isDeletedObject();
        if (newEnabled != component.isEnabled())
        {
            component.setEnabled(newEnabled);
        }
    }

}
