/*
 * Edits XML Schema date and time values through one of several Swing view variants: date-time,
 * date, time, year, month, day, year-month and month-day. The constructor reads the dialog XML's
 * "type", "widget-type" and display-format attributes, then fixes dateType and a View subclass for
 * the life of the widget. The View owns the components and listens for their focus, document and
 * validation events. Typing marks the view dirty. On focus loss or stop of editing, the widget
 * reads the view's raw strings and parses them through a chain of custom, localized and fixed
 * SimpleDateFormat patterns into a Date, then writes an XsDateTime into the model. Model values
 * flow back through updateContent, and the correctValueFlag set by each flush is what isValidValue
 * reports.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.uisupport.xmleditor2.Style;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorWidget;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.XMLWidgetFactory;
import com.evtator.client.uisupport.xmleditor2.validation.DocumentValidator;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDateTime.XsDateTimeType;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class DateWidget extends XMLWidget
{
    /**
     * Font of a freshly created JTextField, captured once when the class loads; getDefaultFont
     * returns it unless a view overrides that method.
     */
    private static final Font TEXTFIELD_DEFAULT_FONT = new JTextField().getFont();
    /**
     * Chosen once in the constructor from the type and widget-type attributes; component creation,
     * highlighting, enabling and focus handling all go through it.
     */
    private final View view;
    /**
     * Decides which extract method convertDateTime uses and which pattern getPattern returns.
     */
    private XsDateTime.XsDateTimeType dateType;
    //custom cue text
    protected final Object cueText;
    /**
     * False only after a flush where the view gave text but no pattern parsed it; starts true, so
     * a widget that was never flushed counts as valid.
     */
    private boolean correctValueFlag = true;

    //custom display formats
    private String dateFormat = null;
    /**
     * The date format applies to every type except TIME, including date-time and the partial
     * types; the time format applies only to TIME.
     */
    private String timeFormat = null;
    /**
     * Shared marker instance; isMultiValue compares by identity, so only this exact object counts,
     * never another instance with the same null fields.
     */
    private static final DateTimeValueObject MULTI_VALUE = new DateTimeValueObject();

    /**
	 * Factory for creating date widgets.
	 */
	public static class DateWidgetFactory implements XMLWidgetFactory
	{
        @Override
        public XMLWidget createWidget (AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
        {
            return new DateWidget(widgetXml, xmlEditor, dialogPart, model);
        }
	}

    /**
     * Create date widget from dialog xml.
     */
    public DateWidget (AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("date", widgetXml, xmlEditor, dialogPart, model, false);
        this.cueText = widgetXml.getAttrObject("cuetext");

        // Without a type attribute the widget edits a full date-time; widget-type has no default,
        // and for date-time a missing widget-type selects the calendar dialog view.
        String type = widgetXml.getAttr("type", "date-time");
        String widgetType = widgetXml.getAttr("widget-type", null);

        //getting format strings
        this.dateFormat = checkDateFormat(widgetXml.getAttr("display-date-format", null));
        // A missing or rejected pattern leaves the field null, so getPatternCustom yields null and
        // callers fall back to the locale's SHORT patterns.
        this.timeFormat = checkDateFormat(widgetXml.getAttr("display-time-format", null));

        if (widgetType != null)
        {
            // An unknown widget-type only logs a warning and construction goes on; the branches
            // below then treat it like "editfield", giving DateTimeView for date-time and DateView
            // for date.
            if (!"editfield".equals(widgetType) && !"calendar".equals(widgetType))
            {
                XMLEditor.logger.warning("Unknown widget type \"" + widgetType + "\". Only \"editfield\" or \"calendar\" supported.");
            }
        }

        if ("date-time".equals(type))
        {
            this.dateType = XsDateTimeType.DATE_TIME;
            // Date-time defaults to the calendar dialog, whereas plain date defaults to the
            // edit-field view unless "calendar" is requested explicitly.
            if (widgetType == null || "calendar".equals(widgetType))
                view = new DateWidgetViews.DateTimeDialogView(this);
            else
                view = new DateWidgetViews.DateTimeView(this);
        }
        else if ("date".equals(type))
        {
            this.dateType = XsDateTimeType.DATE;
            if ("calendar".equals(widgetType))
                view = new DateWidgetViews.DateDialogView(this);
            else
                view = new DateWidgetViews.DateView(this);
        }
        else if ("time".equals(type))
        {
            // Time, year, month, day and the two partial types ignore widget-type; each has
            // exactly one view.
            dateType = XsDateTimeType.TIME;
            view = new DateWidgetViews.TimeView(this);
        }
        else if ("year".equals(type))
        {
            dateType = XsDateTimeType.G_YEAR;
            view = new DateWidgetViews.YearView(this);
        }
        else if ("month".equals(type))
        {
            dateType = XsDateTimeType.G_MONTH;
            view = new DateWidgetViews.MonthView(this);
        }
        else if ("day".equals(type))
        {
            dateType = XsDateTimeType.G_DAY;
            view = new DateWidgetViews.DayView(this);
        }
        else if ("year-month".equals(type))
        {
            dateType = XsDateTimeType.G_YEAR_MONTH;
            view = new DateWidgetViews.YearMonthView(this);
        }
        else if ("month-day".equals(type))
        {
            dateType = XsDateTimeType.G_MONTH_DAY;
            view = new DateWidgetViews.MonthDayView(this);
        }
        else if ("duration".equals(type))
        {
            // TODO: implement duration type
            throw new UnsupportedOperationException("Not yet implemented: " + type);
        }
        else
        {
            // none of the supported types
            throw new IllegalArgumentException("Unknown date mode: " + type);
        }
    }

    //check date format string for correctness
    private String checkDateFormat(String format)
    {
        // A pattern counts as valid when SimpleDateFormat accepts it and can format the current
        // time; e.g. "yyyy-MM-dd" passes, while "qq" holds a letter the class does not know, so
        // the constructor throws and the method returns null.
        if (format == null)
            return null;
        try
        {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            // The formatted text is discarded; this call only proves the pattern works when used.
            simpleDateFormat.format(new Date());
        }
        catch (Exception e)
        {
            return null;

        }
        return format;
    }

    /**
     * Raw text read from a view: the date string and, for views with separate fields, the time
     * string. A null time string tells extractDateTime that date and time were typed into one
     * string.
     */
    static final class DateTimeValueObject
    {
        private String dateValue = null;
        private String timeValue = null;

        public String getDateValue()
        {
            return dateValue;
        }

       public String getTimeValue()
       {
           return timeValue;
       }

       DateTimeValueObject() {}
       DateTimeValueObject(String dateValue, String timeValue)
       {
           this.dateValue = dateValue;
           this.timeValue = timeValue;
       }

       public boolean isMultiValue()
       {
           return this == MULTI_VALUE;
       }
    }

    /**
     * Base of the view variants that build a date widget's Swing components. It is also the focus,
     * document and validation listener for those components and forwards events to the owning
     * widget. Subclasses supply the root component, the editable field components, the raw text
     * values and the rendering of a model value.
     */
    abstract static class View implements FocusListener, DocumentValidator.ValidationCallback, DocumentListener
    {
        protected final DateWidget widget;

        /**
         * Colors a subclass may set; while they are null, the getters below fall back to the
         * widget component's current colors.
         */
        protected Color foreground;
        protected Color background;
        // modified from original view before commit/stop editing
        protected boolean isDirty;

        protected View(DateWidget widget)
        {
            this.widget = widget;
        }

        //format of the widget's date type: custom if set, otherwise localized
        public String getDefaultFormat()
        {
            // Delegates to the widget so that custom and localized patterns resolve in one place,
            // using the widget's own dateType.
            return widget.getPattern();
        }

        //custom format, if null then localized format
        public String getFormat(XsDateTime.XsDateTimeType type)
        {
            // Same resolution as getDefaultFormat but for any type, so a date-time view can ask
            // for the DATE or TIME pattern of its sub-fields; with only display-date-format set,
            // TIME still gets the localized time pattern.
            String pattern = widget.getPatternCustom(type);
            if (pattern == null)
            {
                return widget.getPatternLocal(type);
            }
            return pattern;
        }



        /**
         * createComponents must return the root component the widget stores; getFieldComponents
         * lists the parts that get colors, enabling and blinking.
         */
        public abstract JComponent createComponents();
        public abstract Iterable<JComponent> getFieldComponents();
        public abstract DateTimeValueObject getCurrentValuesFromView();
        public abstract void updateContentInternal(XsDateTime value);

        public final void updateContent(XsDateTime value)
        {
            // Final wrapper, so every model-to-view update enters at one point and subclasses
            // implement only the internal step.
            updateContentInternal(value);
        }

        // override it, if anything in addition to flushing content into model is needed
        public void stopEditing()
        {
            // Flushes without force, so unparsable text is rejected and not replaced by a default
            // value.
            widget.flushContentIntoModel(false);
        }

        /** Override to return different default font. */
        public Font getDefaultFont()
        {
            return TEXTFIELD_DEFAULT_FONT;
        }

        // change foreground and background colors for widget highlighting; adapt to given color
        // NOTE: override it, for example, if special components used; don't forget to call setWidgetHighlightColor(JComponent component, Color backgroundColor);
        public void setWidgetHighlightColor(JComponent component, Color highlightColor)
        {
            widget.setWidgetHighlightColorOrg(component, highlightColor);
        }

        // change foreground and background colors for widget highlighting; adapt to given color
        public void setWidgetHighlightColor(Color highlightColor)
        {
            // The text color is picked for contrast, black on a bright highlight and white
            // otherwise; then every field component gets the highlight as its background.
            if (Colors.isBrightColor(highlightColor))
                for (JComponent component : getFieldComponents())
                    component.setForeground(Color.BLACK);
            else
                for (JComponent component : getFieldComponents())
                    component.setForeground(Color.WHITE);
            for (JComponent component : getFieldComponents())
                component.setBackground(highlightColor);
        }

        // enable/disable components
        // NOTE override for similar problem as with setWidgetHighlightColor()
        public void setEnabled(boolean enabled)
        {
            for (JComponent component : getFieldComponents())
                component.setEnabled(enabled);
        }

        public Color getBackgroundColor()
        {
            return background != null ? background : widget.component.getBackground();
        }

        public Color getForegroundColor()
        {
            return foreground != null ? foreground : widget.component.getForeground();
        }

        // override it if anything besides "just" beeping/blinking is needed
        public void beepAndBlink()
        {
            // Only the field holding focus blinks, and at most one; if no field has focus,
            // widget.beepAndBlink is not called at all.
            for (JComponent component : getFieldComponents())
            {
                if (component.hasFocus())
                {
                    widget.beepAndBlink(component, widget.xmlEditor.getInvalidColor());
                    // just once
                    break;
                }
            }
        }

        protected void applyTextFieldStyles(JComponent... components)
        {
            // Copies only the colors, font style and font from the widget style into a fresh
            // Style, so each sub-field gets those and nothing else; the widget's createComponents
            // applies borders once, to the root component.
            Style dstStyle = new Style();
            dstStyle.backgroundColor = widget.style.backgroundColor;
            dstStyle.foregroundColor = widget.style.foregroundColor;

            dstStyle.fontStyle = widget.style.fontStyle;
            dstStyle.font = widget.style.font;
            for (JComponent component : components)
            {
                widget.applyColorStyles(component, dstStyle);
                widget.applyFontStyle(component, dstStyle);
            }

        }

        protected void addDocumentListeners(DocumentListener listener, Document... docs)
        {
            for (Document doc : docs)
                doc.addDocumentListener(listener);
        }

        protected void addFocusListeners(FocusListener listener, JComponent... components)
        {
            for (JComponent component : components)
                component.addFocusListener(listener);
        }

        // override it if additional component separators are needed
        protected void addFieldSeparator(JComponent container)
        {
            // no default implementation
        }

        protected void setupTextComponents(JTextComponent... components)
        {
            for (JTextComponent component : components)
                CSSwingUtilities.setupTextComponentNavigationAdditions(component);
        }

        // FocusListener implementation

        @Override
        public void focusGained(FocusEvent e)
        {
            // Focus events that arrive after the widget is destroyed, or in a headless editor, are
            // dropped entirely, including the focus-change notification.
            if (widget.xmlEditor.isHeadless() || widget.isDestroyed())
                return;
            // don't select text if currently updating from model
            if (widget.isEditingStarted() && !widget.isContentUpdateActive()){
                // Selecting all text lets the user overwrite the whole field; only JTextField
                // sources are selected, and other components just report the focus change.
                if (e.getSource() instanceof JTextField){
                   final JTextField field = (JTextField)e.getSource();
                   field.selectAll();
                }
            }
            // Reported even when no text was selected, so the editor learns of every focus move
            // inside the widget.
            widget.changeFocus(widget, e);
        }

        /**
         * Leaving any field flushes the whole view; because flushContentIntoModel returns at once
         * while isDirty is false, moving between untouched fields writes nothing.
         */
        @Override
        public void focusLost(FocusEvent e)
        {
            // do nothing if currently updating from model
            if (widget.isEditingStarted() && !widget.isContentUpdateActive() && !widget.isDestroyed())
                widget.flushContentIntoModel(false);
        }

        // ValidationCallback implementation

        @Override
        public void insertedTextModified()
        {
            // Called when the document validator changed the typed text; the user is signalled the
            // same way as for a rejected insert.
            if (widget.isEditingStarted() && !widget.isDestroyed())
                beepAndBlink();
        }

        /**
         * Default implementation of rejected inserts.
         */
        @Override
        public void insertRejected()
        {
            if (widget.isEditingStarted() && !widget.isDestroyed())
                beepAndBlink();
        }

        // DocumentListener implementation

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            documentChanged(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            documentChanged(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            documentChanged(e);
        }

        /**
         * Changes made while the widget writes a model value into the fields (content update
         * active) do not count as user edits, so a refresh from the model never triggers a
         * write-back; changes outside an edit session are ignored too.
         */
        private void documentChanged (DocumentEvent e)
        {
            if (widget.isEditingStarted() && !widget.isDestroyed())
            {
                if (!widget.isContentUpdateActive())
                    isDirty = true;
            }
        }
    }

    /**
     * Headless editors get no components, which is why most other entry points also check
     * isHeadless. Colors are read from the view only after the component exists, because the view
     * falls back to the component's own colors.
     */
    @Override
	protected void createComponents()
	{
        if (xmlEditor.isHeadless())
            return;
        // create and initialize the component
        JComponent component = view.createComponents();

        assert component != null : "component not created by view";
        this.component = component;

        this.backgroundColor = view.getBackgroundColor();
        this.foregroundColor = view.getForegroundColor();
        applyBorderStyles(this.component, this.style);
	}


    /**
     * Custom pattern for the widget's own type, else the localized one; e.g. a G_YEAR widget with
     * display-date-format "dd.MM.yyyy" gets that full pattern, because the date format covers
     * every type except TIME.
     */
    private String getPattern()
    {
        String pattern = getPatternCustom(dateType);
        if (pattern == null)
        {
            return getPatternLocal(dateType);
        }
        return pattern;
    }

    //custom formats if exist, or null
    private String getPatternCustom(XsDateTime.XsDateTimeType dateType)
    {
        // A display-date-format is returned for all types but TIME, and a display-time-format only
        // for TIME; otherwise null.
        if (dateFormat != null && dateType != XsDateTimeType.TIME)
        {
            return dateFormat;
        }
        if (timeFormat != null && dateType == XsDateTimeType.TIME)
        {
            return timeFormat;
        }
        return null;
    }
    
    //system default
    public String getPatternLocal(XsDateTime.XsDateTimeType dateType)
    {
        // Date and date-time take the locale's SHORT pattern widened to a four-digit year, e.g.
        // "M/d/yy" becomes "M/d/yyyy"; time keeps the SHORT time pattern as is; the partial types
        // use fixed patterns whatever the locale; any other type gets the widened date pattern.
        switch (dateType)
        {
        case DATE_TIME:
            return convertPatternToYyyy(this.getLocalDateTimeFormat());
        case DATE:
            return convertPatternToYyyy(this.getLocalDateFormat());
        case TIME:
            return  getLocalTimeFormat();
        case G_YEAR_MONTH:
            return "yyyy/M";
        case G_MONTH_DAY:
            return "M/d";
        case G_YEAR:
            return "yyyy";
        case G_MONTH:
            return "MM";
        case G_DAY:
            return "dd";
        default:
        {
            // TODO: implement remaining types
            return convertPatternToYyyy(this.getLocalDateFormat());
        }
        }
    }

    @Override
    protected void updateContent(boolean force)
    {
        if (xmlEditor.isHeadless())
            return;
        final Value value = model.getSourceValue();
        // Multi-value and null source values leave the view untouched, so the fields keep whatever
        // they last showed.
        if (!value.isMultiValue() && !value.isNull())
        {
            // The model value is converted to an XsDateTime of this widget's type before the view
            // renders it.
            final XsDateTime dt = TypeConversion.toXsDateTime(dateType, value.toObject());
            view.updateContent(dt);
        }
    }

    /**
     * Writes nothing unless the user changed a field since editing started or since the last
     * flush, and never for read-only or headless widgets. With force, an unparsable entry becomes
     * getDateTimeDefault instead of being rejected.
     */
    void flushContentIntoModel(boolean force)
    {
        if (!view.isDirty || xmlEditor.isHeadless() || isReadonly())
            return;
        // actually add date to widget model
        final DateTimeValueObject value = view.getCurrentValuesFromView();
        final Date date = convertDateTime(value, dateType, force);
        XsDateTime xsDateTimeResult = null;
        
        if (date != null)
            xsDateTimeResult = XsDateTime.fromDateToLocalTz(dateType, date);
        // Accepted when the view returned no values object at all, which writes null, or when
        // parsing succeeded; text that parsed to nothing clears the flag, skips the model write
        // and calls validate while isValidValue reports false.
        correctValueFlag = (value == null || xsDateTimeResult != null);
        
        if (correctValueFlag)
        {
            // Writes the result, null included when the view supplied no values.
            model.setSourceValueWithCorrectContext(xsDateTimeResult);
            // do this again here, since flushContentIntoModel() is called from stopEditing() too
            view.isDirty = false;
            // isDirty is already cleared at this point, so a later focus loss does not write the
            // same text again before the view is refreshed.
            doUpdateContent();
        }
        else
            validate();
    }

    /**
     * Calendar pickers use this path: the chosen Calendar becomes the model value directly, with
     * no text parsing, and the value is marked valid. Other date types only log a warning.
     */
    void setCurrentValueFromCalendar(Calendar calendar)
    {
        if (xmlEditor.isHeadless() || isReadonly())
            return;
        // may only be called for date-time and date widgets
        if (dateType != XsDateTimeType.DATE_TIME && dateType != XsDateTimeType.DATE)
        {
            XMLEditorWidget.logger.warning("setCurrentValueFromCalendar called for date type " + dateType);
            return;
        }
        final XsDateTime xsDateTimeResult = XsDateTime.fromCalendar(dateType, calendar);
        model.setSourceValueWithCorrectContext(xsDateTimeResult);
        // do this again here, since flushContentIntoModel() is called from stopEditing() too
        view.isDirty = false;
        correctValueFlag = true;
        doUpdateContent();
    }

    // returns true if the int array contains at least one undefined element (Integer.MAX_VALUE)
    static boolean isAnyUndef(int... values)
    {
        // Integer.MAX_VALUE marks a field with no value; e.g. isAnyUndef(2021, Integer.MAX_VALUE)
        // is true, and countUndef of the same values gives 1.
        for (int i : values)
            if (i == Integer.MAX_VALUE)
                return true;
        return false;
    }

    // returns the number of undefined elements (Integer.MAX_VALUE) in the given int array
    static int countUndef(int... values)
    {
        // An empty argument list gives 0 here and false from isAnyUndef.
        int nundef = 0;
        for (int i : values)
            if (i == Integer.MAX_VALUE)
                ++nundef;
        return nundef;
    }


    @Override
    public Font getDefaultFont()
    {
        // Whatever the view reports, which is TEXTFIELD_DEFAULT_FONT unless the view overrides it.
        return view.getDefaultFont();
    }

    @Override
    protected void setWidgetHighlightColor(Color backgroundColor)
    {
        // Routed through the view because only it knows the individual field components to color.
        view.setWidgetHighlightColor(backgroundColor);
    }

    @Override
    protected void setWidgetHighlightColor(JComponent component, Color backgroundColor)
    {
        view.setWidgetHighlightColor(component, backgroundColor);
    }

    // needed by view.setWidgetHighlightColor(JComponent component, Color backgroundColor)
    protected void setWidgetHighlightColorOrg(JComponent component, Color backgroundColor)
    {
        // Reaches the XMLWidget implementation directly; calling setWidgetHighlightColor here
        // would loop back into the view.
        super.setWidgetHighlightColor(component, backgroundColor);
    }

    @Override
    protected void setWidgetComponentsEnabled(boolean enabled)
    {
        view.setEnabled(enabled);
    }

    @Override
    protected void startEditing()
    {
        // Starting an edit session resets the dirty mark, so only changes typed after this point
        // get flushed.
        view.isDirty = false;
    }

    @Override
    protected void stopEditing()
    {
        view.stopEditing();
    }

    /**
     * The value argument is ignored; validity reflects only whether the last flush or calendar
     * pick produced a usable result.
     */
    @Override
    protected boolean isValidValue(Value value)
    {
        // correctValueFlag is set when flushing content into model
        return correctValueFlag;
    }

    /**
     * Dispatches on the type; every extract method returns null on any parse failure. DATE_TIME
     * reads both strings, TIME reads only the time string, and all other types read only the date
     * string. With force, a null result is replaced by getDateTimeDefault.
     */
    public Date convertDateTime(DateTimeValueObject value, XsDateTime.XsDateTimeType dateType, boolean force)
    {
        if (value == null)
            return null;


        Date dt = null;
        switch (dateType)
        {
            case DATE_TIME:
                dt = extractDateTime(value);

                if (dt == null && force)
                    dt = getDateTimeDefault();
                break;

            case DATE:
                dt = extractDate(value.getDateValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();
                break;

            case TIME:
                dt = extractTime(value.getTimeValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();                                  

                break;
            case G_YEAR_MONTH:
                dt = extractYearMonth(value.getDateValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();

                break;
            case G_MONTH_DAY:
                dt = extractMonthDay(value.getDateValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();

                break;
            case G_YEAR:
                dt = extractYear(value.getDateValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();

                break;
            case G_MONTH:
                dt = extractMonth(value.getDateValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();

                break;
            case G_DAY:
                dt = extractDay(value.getDateValue());

                if (dt == null && force)
                    dt = getDateTimeDefault();
                break;
            default:
                break;
        }
        return dt;
    }

    private Date extractDay(String str)
    {
        if (str == null)
            return null;

        // Parses with getPattern, so a custom display-date-format applies here too; otherwise the
        // fixed "dd" pattern is used, and under strict parsing "15" parses while "32" fails.
        final DateFormat df = new SimpleDateFormat(getPattern());
        Date date = parceDateTimeString(str, df);

        return date;
    }

    private Date extractMonth(String str)
    {
        if (str == null)
            return null;

        // Same scheme as extractDay, with "MM" as the localized fallback.
        final DateFormat df = new SimpleDateFormat(getPattern());
        Date date = parceDateTimeString(str, df);

        return date;
    }

    private Date extractYear(String str)
    {
        if (str == null)
            return null;

        Date date;
        String pattern = getPattern();
        // With "yy", a two-digit entry such as "21" is placed by SimpleDateFormat's century window
        // around the current date; the "yyyy" form is tried only when that parse fails.
        DateFormat df = new SimpleDateFormat(convertPatternToYy(pattern));
        date = parceDateTimeString(str, df);
        if (date == null)
        {
            df = new SimpleDateFormat(convertPatternToYyyy(pattern));
            date = parceDateTimeString(str, df);
        }

        return date;
    }

    private Date extractMonthDay(String str)
    {
        if (str == null)
            return null;

        Date date = null;

        // Order of attempts: the custom pattern as is, then its month and day parts alone, then
        // the fixed "M/d". E.g. with display-date-format "dd.MM.yyyy", input "24.12" fails the
        // full pattern, and getPatternForMonthDay reduces it to "dd.MM", which parses.
        String pattern = getPatternCustom(dateType);
        if (pattern != null)
        {
            DateFormat df = new SimpleDateFormat(pattern);
            date = parceDateTimeString(str, df);

            if (date == null)
            {
                //try to use only the month and day parts of the pattern
                String longYearPattern = getPatternForMonthDay(pattern);
                df = new SimpleDateFormat(longYearPattern);
                date = parceDateTimeString(str, df);
            }

        }
        pattern = getPatternLocal(dateType);
        if (date == null)
        {
            final DateFormat df = new SimpleDateFormat(pattern);
            date = parceDateTimeString(str, df);
        }


        return date;
    }

    /**
     * Used by extractDate: after the custom pattern it falls back to the month and day parts of
     * the locale's SHORT date pattern instead of "M/d". The parsed date has no year of its own,
     * and extractDate replaces it.
     */
    private Date extractMonthDayForDate(String str)
    {
        if (str == null)
            return null;

        Date date = null;

        String pattern = getPatternCustom(dateType);
        if (pattern != null)
        {
            DateFormat df = new SimpleDateFormat(pattern);
            date = parceDateTimeString(str, df);

            if (date == null)
            {
                //try to use only the month and day parts of the pattern
                String longYearPattern = getPatternForMonthDay(pattern);
                df = new SimpleDateFormat(longYearPattern);
                date = parceDateTimeString(str, df);
            }

        }
        // E.g. a locale pattern "M/d/yy" splits into "M", "d" and "yy", and the M and d parts give
        // "M/d".
        pattern = getPatternForMonthDay(getLocalDateFormat());
        if (date == null)
        {
            final DateFormat df = new SimpleDateFormat(pattern);
            date = parceDateTimeString(str, df);
        }


        return date;
    }

    private Date extractYearMonth(String str)
    {
        if (str == null)
            return null;

        Date date = null;
        // Up to four attempts: the custom pattern with a two-digit and then a four-digit year,
        // then the fixed "yyyy/M" in the same two forms ("yy/M" first).
        String pattern = getPatternCustom(dateType);
        if (pattern != null)
        {
            DateFormat df = new SimpleDateFormat(convertPatternToYy(pattern));
            date = parceDateTimeString(str, df);

            if (date == null)
            {
                //try to use long year pattern
                df = new SimpleDateFormat(convertPatternToYyyy(pattern));
                date = parceDateTimeString(str, df);
            }

        }
        pattern = getPatternLocal(dateType);
        if (date == null)
        {
            final DateFormat df = new SimpleDateFormat(convertPatternToYy(pattern));
            date = parceDateTimeString(str, df);
        }
        if (date == null)
        {
            final DateFormat df = new SimpleDateFormat(convertPatternToYyyy(pattern));
            date = parceDateTimeString(str, df);
        }


        return date;
    }

    private Date extractTime(String str)
    {

        if (str == null)
            return null;

        // Tries patterns from strictest to loosest and keeps the first that parses: schema form
        // "HH:mm:ss", the custom time format, the locale's SHORT time pattern, "HH:mm", then
        // hour-only forms with an AM/PM marker, with and without a space.
        Date date = parceDateTimeString(str, new SimpleDateFormat("HH:mm:ss"));

        java.lang.String pattern = getPatternCustom(XsDateTime.XsDateTimeType.TIME);
        if (date == null && pattern != null)
            date = parceDateTimeString(str, new SimpleDateFormat(pattern));
        if (date == null)
            date = parceDateTimeString(str, new SimpleDateFormat(this.getLocalTimeFormat()));
        if (date == null)
            date = parceDateTimeString(str, new SimpleDateFormat("HH:mm"));
        if (date == null)
            date = parceDateTimeString(str, new SimpleDateFormat("hh a"));
        if (date == null)
            date = parceDateTimeString(str, new SimpleDateFormat("kk a"));
        if (date == null)
            date = parceDateTimeString(str, new SimpleDateFormat("hha"));
        if (date == null)
            date = parceDateTimeString(str, new SimpleDateFormat("kka"));
        // Bare digits: three digits not followed by a fourth are hour plus two-digit minutes, e.g.
        // "930" gives 9:30; otherwise "HH" comes first, so "9" gives 9:00, and "1430" fails "HH"
        // strictly (hour 1430) and then parses with "HHmm" as 14:30.
        if (date == null)
        {
            if (isThreeDigitsStart(str))
                date = parceDateTimeString(str, new SimpleDateFormat("Hmm"));
            else
            {
                date = parceDateTimeString(str, new SimpleDateFormat("HH"));
                if (date == null)
                    date = parceDateTimeString(str, new SimpleDateFormat("HHmm"));
            }
        }
        return date;
    }

    /**
     * True for "930" or "930x" but false for "9300", since a fourth digit leaves the input to the
     * "HH" and "HHmm" attempts.
     */
    private static boolean isThreeDigitsStart(String str)
    {
        if (str == null)
            return false;
        final int size = str.length();
        if (size < 3)
            return false;
        if (Character.isDigit(str.charAt(0)) && Character.isDigit(str.charAt(1)) && Character.isDigit(str.charAt(2)))
        {
            if (size == 3 || !Character.isDigit(str.charAt(3)))
                return true;
        }
        return false;
    }

    private Date extractDate(String strDate)
    {
        if (strDate == null)
            return null;

        Date date = null;

        // Full-date attempts first: the custom pattern with a two-digit and then a four-digit
        // year, then the locale's SHORT date pattern in both forms.
        String pattern = getPatternCustom(dateType);
        if (pattern != null)
        {
            date =  parceDateTimeString(strDate, new SimpleDateFormat(convertPatternToYy(pattern)));
            if (date == null)
                date =  parceDateTimeString(strDate, new SimpleDateFormat(convertPatternToYyyy(pattern)));
        }
        pattern = getLocalDateFormat();
        if (date == null)
            date =  parceDateTimeString(strDate, new SimpleDateFormat(convertPatternToYy(pattern)));

        if (date == null)
            date = parceDateTimeString(strDate, new SimpleDateFormat(convertPatternToYyyy(pattern)));


        // If no year was given, the month and day are parsed and the year is set to the current
        // one; e.g. "12/24" in a locale using "M/d/yy" becomes December 24 of this year.
        if (date == null)
        {
            //null but we can try month-day formats
            date = this.extractMonthDayForDate(strDate);

            if (date != null)
            {
                final Calendar cNow = Calendar.getInstance();
                cNow.setTime( new Date());

                final Calendar cDate = Calendar.getInstance();
                cDate.setTime(date);

                cDate.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
                date = cDate.getTime();
            }
        }
        // Last resort, for DATE widgets only and so not for the date part of a date-time: a bare
        // day number means that day of the current month and year. It is kept only if the day
        // survives the month change; e.g. "31" in a 30-day month rolls into the next month and is
        // rejected.
        if (date == null && dateType.equals(XsDateTimeType.DATE))
        {
            Date dateOfMonth = parceDateTimeString(strDate, new SimpleDateFormat ("dd"));
            if (dateOfMonth != null)
            {
                final Calendar cNow = Calendar.getInstance();
                cNow.setTime( new Date());

                final Calendar cDate = Calendar.getInstance();
                cDate.setTime(dateOfMonth);
                int dateOfMonthInt = cDate.get(Calendar.DAY_OF_MONTH);
 
                cDate.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
                cDate.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
                if (dateOfMonthInt == cDate.get(Calendar.DAY_OF_MONTH))
                    date = cDate.getTime();
            }
        }

        return date;
    }

    private Date extractDateTime(DateTimeValueObject value)
    {
        if (value == null)
            return null;

        Date date = null;

        // A null time string means one combined field, parsed with the custom pattern and then the
        // locale's SHORT date-time pattern, each with a two-digit and then a four-digit year.
        if (value.getTimeValue() == null)
        {
            // date and time are given in one string
            String pattern = getPatternCustom(dateType);
            if (pattern != null)
            {
                date =  parceDateTimeString(value.getDateValue(), new SimpleDateFormat(convertPatternToYy(pattern)));
                if (date == null)
                    date =  parceDateTimeString(value.getDateValue(), new SimpleDateFormat(convertPatternToYyyy(pattern)));
            }
            pattern = getLocalDateTimeFormat();
            if (date == null)
                date =  parceDateTimeString(value.getDateValue(), new SimpleDateFormat(convertPatternToYy(pattern)));

            if (date == null)
                date = parceDateTimeString(value.getDateValue(), new SimpleDateFormat(convertPatternToYyyy(pattern)));
            
            return date;

        }

        // Separate fields: both parts must parse, and the date part gets extractDate's month-day
        // and day-only fallbacks.
        Date datePart = extractDate(value.getDateValue());
        Date timePart = extractTime(value.getTimeValue());

        if ((timePart == null) || (datePart == null ))
        {
            return null; //one of components is incorrect
        }

        final Calendar c1 = Calendar.getInstance();
        c1.setTimeZone(TimeZone.getDefault());
        c1.setTime(datePart);

        final Calendar c2 = Calendar.getInstance();
        c2.setTimeZone(TimeZone.getDefault());

        c2.setTime(timePart);
        // The time part's hours and minutes are added onto the parsed date, which starts at
        // midnight; e.g. date 3/4/2021 and time "9:15" give 09:15 on that day.
        c1.add(Calendar.HOUR_OF_DAY, c2.get( Calendar.HOUR_OF_DAY));
        c1.add(Calendar.MINUTE, c2.get( Calendar.MINUTE));
        date = c1.getTime();

        return date;
    }
   
    
    /**
     * Value with every numeric component zero and the flag false; convertDateTime uses it when
     * force is set and parsing failed.
     */
    private XsDateTime getDateTimeDefault()
    {
        XsDateTime defTime = XsDateTime.createDateTime(0, 0, 0, 0, 0, 0, 0, false, 0 , 0);
        return defTime;
    }

    private Date parceDateTimeString(String str, DateFormat df)
    {
        Date date;
        try
        {
            // Strict parsing rejects out-of-range fields, e.g. "13/40/21" against "M/d/yy" fails
            // instead of rolling into a later month, which lets each chain fall through to its
            // next pattern. DateFormat.parse(String) does not need the whole string, so text after
            // a matching prefix is ignored.
            df.setLenient(false);
            date = df.parse(str);
        }
        catch (ParseException pe)
        {
            date = null;
        }

        return date;
    }
    
    
    private static String extractSeparator(String date)
    {
        // Checked in this order, so a pattern with both "/" and " " reports "/".
        final String[] separators = new String[] {"/", ".", "-", " "};

        for (int i = 0; i < separators.length; i++)
            if (date.contains(separators[i]))
                return separators[i];

        return null;
    }

    /**
     * Keeps the segments that start with M or d, joined by the first separator found, when exactly
     * two remain; e.g. "dd.MM.yyyy" gives "dd.MM". The "." is escaped because split takes a
     * regular expression; in all other cases the pattern is returned unchanged.
     */
    private String getPatternForMonthDay(String customPattern)
    {
       if (customPattern == null)
           return null;
        
       String separator = extractSeparator (customPattern);
       if (separator == null)
       {
          return customPattern;
       }

        String[] splitedDate;
        if (separator.equals("."))
        {
            splitedDate = customPattern.split("\\.");
        }
        else
        {
            splitedDate = customPattern.split(separator);
        }

        //just M and d parts
        List<String> arr = new ArrayList <String>();
        for (int i = 0; i < splitedDate.length; i++)
        {
            if (splitedDate[i].startsWith("M") || splitedDate[i].startsWith("d"))
            {
                arr.add(splitedDate[i]);
            }
        }

        
        if (arr.size() == 2) //two parts
            return arr.get(0).concat(separator).concat(arr.get(1));
        return customPattern;
    }

    private String getPatternForYearMonth(String customPattern)
    {
       if (customPattern == null)
           return null;
        
       String separator = extractSeparator (customPattern);
       if (separator == null)
       {
          return customPattern;
       }

        String[] splitedDate;
        if (separator.equals("."))
        {
            customPattern.split("\\.");
        }
        else
        {
            customPattern.split(separator);
        }

        //just y and M parts
        List<String> arr = new ArrayList <String>();
        splitedDate = customPattern.split(separator);
        for (int i = 0; i < splitedDate.length; i++)
        {
            if (splitedDate[i].startsWith("y") || splitedDate[i].startsWith("M"))
            {
                arr.add(splitedDate[i]);
            }
        }


        if (arr.size() == 2) //two parts
            return arr.get(0).concat(separator).concat(arr.get(1));
        return customPattern;
    }


    /**
     * Widens a two-letter year to four letters, e.g. "M/d/yy" becomes "M/d/yyyy"; a pattern
     * already holding "yyyy", or with no year, is returned as is.
     */
    private String convertPatternToYyyy(String pattern)
    {
        if (pattern == null)
            return null;
        if (pattern.contains("yyyy"))
            return pattern;
        if (pattern.contains("yy"))
            return pattern.replace("yy", "yyyy");

        return pattern;

    }

    /**
     * Narrows "yyyy" to "yy", e.g. "dd.MM.yyyy" becomes "dd.MM.yy"; patterns with only "yy" or no
     * year pass through.
     */
    private String convertPatternToYy(String pattern)
    {
        if (pattern == null)
            return null;
        if (pattern.contains("yyyy"))
            return pattern.replace("yyyy", "yy");

        return pattern;

    }


    //time
    private String getLocalTimeFormat()
    {
        // Reads the JVM default locale on each call, so the localized patterns follow any later
        // change of that default.
        final java.util.Locale loc = java.util.Locale.getDefault();

        final int  jlfmt  = java.text.DateFormat.SHORT;
        final SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(jlfmt, loc);

        return sdf.toPattern();
    }

    private String getLocalDateFormat()
    {
        java.util.Locale loc = java.util.Locale.getDefault();

        int jlfmt = java.text.DateFormat.SHORT;
        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance(jlfmt, loc);

        return sdf.toPattern();
    }

    private String getLocalDateTimeFormat()
    {
        java.util.Locale loc = java.util.Locale.getDefault();

        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, loc);

        return sdf.toPattern();
    }
}
