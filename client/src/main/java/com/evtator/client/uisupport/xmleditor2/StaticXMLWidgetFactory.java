/*
 * Builds XMLWidget instances from a widget name taken from an XML definition. It looks the name up
 * first in a name-to-class map and then in a name-to-factory map, both static and shared by every
 * caller. A static initializer fills the class map with the built-in widgets and the factory map
 * with a single "date" entry, and registerWidget and registerWidgetFactory add or replace entries
 * afterwards. createWidget instantiates a mapped class by reflection through its four-argument
 * constructor or delegates to the mapped factory, and returns null for an unknown name.
 * createWidgetEx passes that result through Check.notNull, and isKnownWidget answers the lookup
 * without creating anything.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.uisupport.xmleditor2.widgets.AssetPreviewWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.AutoCompletionFieldWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.BoxWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ButtonWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.CheckBoxGroupWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.CheckBoxWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ColorPickerWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.DateWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.DeleteButtonWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.DisplayXmlWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.DragHandleWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.DraggableGroup;
import com.evtator.client.uisupport.xmleditor2.widgets.EditDateWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.EditFieldWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.EditQueryWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.EditTextWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ExpandGroup;
import com.evtator.client.uisupport.xmleditor2.widgets.FeatureValueSelectorWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.FileChooserWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.FilterWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ForEachLocaleWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ForEachWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.GroupWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.HtmlWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.IconWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ImageCropWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ImageWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.LabelWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.MapXMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.MovePrevOrNextWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.PasswordWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.PopupMenuTreeWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.PopupMenuWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.QueryFieldWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.QueryFilterWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.RadioButtonWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ScrollPaneWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.SelectCaseWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.SelectWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.SeparatorWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.SliceToolWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.StrutWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.SuggestBoxWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TableWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TabsWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TextDiffWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TreeSelectorEditWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TreeSelectorQueryWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.UIActionWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.VariableWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.WebBrowserWidget;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates XMLWidget instances for given XML definitions.
 * <p>
 * The factory maps widget names to the related widget class or widget factory. Each widget class must implement the
 * {@link XMLWidget} interface.
 */
public final class StaticXMLWidgetFactory {

    /**
     * Name-to-class map consulted before the factory map, so a class entry shadows a factory
     * registered under the same name. Each mapped class needs an accessible constructor declared
     * with exactly (AXml, XMLEditor, XMLDialogPart, WidgetModel).
     */
    private static Map<String, Class<? extends XMLWidget>> widgetRegistry = new HashMap<String, Class<? extends XMLWidget>>();
    /**
     * Fallback map for names built by a custom factory instead of the reflective constructor call;
     * a factory receives the same four arguments that createWidget was given.
     */
    private static Map<String, XMLWidgetFactory> widgetFactoryRegistry = new HashMap<String, XMLWidgetFactory>();

    static {
        widgetRegistry.put("xmleditor", XMLEditorWidget.class);
        widgetRegistry.put("group", BoxWidget.class);
        widgetRegistry.put("groupbox", GroupWidget.class);
        widgetRegistry.put("draggable", DraggableGroup.class);
        widgetRegistry.put("expandgroup", ExpandGroup.class);
        widgetRegistry.put("scrollpane", ScrollPaneWidget.class);
        widgetRegistry.put("selectcase", SelectCaseWidget.class);
        widgetRegistry.put("tabs", TabsWidget.class);
        widgetRegistry.put("label", LabelWidget.class);
        widgetRegistry.put("editfield", EditFieldWidget.class);
        widgetRegistry.put("auto-completion-field", AutoCompletionFieldWidget.class);
        widgetRegistry.put("suggestbox", SuggestBoxWidget.class);
        widgetRegistry.put("queryfield", QueryFieldWidget.class);
        widgetRegistry.put("password", PasswordWidget.class);        
        widgetRegistry.put("edittext", EditTextWidget.class);        
        widgetRegistry.put("checkbox", CheckBoxWidget.class);
        widgetRegistry.put("colorpicker", ColorPickerWidget.class);
        widgetRegistry.put("editdate", EditDateWidget.class);
        widgetRegistry.put("button", ButtonWidget.class);
        widgetRegistry.put("deletebutton", DeleteButtonWidget.class);
        widgetRegistry.put("uiaction", UIActionWidget.class);
        widgetRegistry.put("queryfilter", QueryFilterWidget.class);
        widgetRegistry.put("popupmenu", PopupMenuWidget.class);
        widgetRegistry.put("popupmenutree", PopupMenuTreeWidget.class);
        widgetRegistry.put("radio-button", RadioButtonWidget.class);
        widgetRegistry.put("foreach", ForEachWidget.class);
        widgetRegistry.put("foreach-locale", ForEachLocaleWidget.class);
        widgetRegistry.put("select", SelectWidget.class);
        widgetRegistry.put("xe-table", TableWidget.class);
        widgetRegistry.put("filechooser", FileChooserWidget.class);
        widgetRegistry.put("separator", SeparatorWidget.class);
        widgetRegistry.put("strut", StrutWidget.class);
        widgetRegistry.put("textdiff", TextDiffWidget.class);
        
        widgetRegistry.put("filterwidget", FilterWidget.class);
        widgetRegistry.put("displayxml", DisplayXmlWidget.class);
        widgetRegistry.put("icon", IconWidget.class);
        
        widgetRegistry.put("image", ImageWidget.class);
        widgetRegistry.put("image-crop", ImageCropWidget.class);
        widgetRegistry.put("slice-tool", SliceToolWidget.class);
        
        widgetRegistry.put("feature-value-selector", FeatureValueSelectorWidget.class);
        widgetRegistry.put("html", HtmlWidget.class);
        widgetRegistry.put("assetpreview", AssetPreviewWidget.class);
        widgetRegistry.put("checkboxgroup", CheckBoxGroupWidget.class);
        widgetRegistry.put("edit-query", EditQueryWidget.class);
        widgetRegistry.put("map", MapXMLWidget.class);
        // Both move names map to the same class and get the same constructor arguments, so
        // anything that tells them apart can only come from widgetXml or the other arguments.
        widgetRegistry.put("move-prev", MovePrevOrNextWidget.class);
        widgetRegistry.put("move-next", MovePrevOrNextWidget.class);
        widgetRegistry.put("drag-handle", DragHandleWidget.class);
        widgetRegistry.put("webbrowser", WebBrowserWidget.class);
        widgetRegistry.put("variable", VariableWidget.class);
        
        // The only factory registered by default; "date" has no entry in widgetRegistry, so
        // createWidget reaches this factory through its fallback branch.
        widgetFactoryRegistry.put("date", new DateWidget.DateWidgetFactory());
    }
    


    /**
     * Registers a widget class for a given widget name.
     */
    public static void registerWidget(String widgetName, Class<? extends XMLWidget> widget) {
        // Replaces any class already mapped to widgetName, including a built-in one from the
        // static block. Registering "treeselector" does not change createWidget, which picks that
        // class itself without consulting this map.
        widgetRegistry.put(widgetName, widget);
    }

    /**
     * Adds or replaces the factory for widgetName; createWidget uses it only while widgetRegistry
     * has no class under the same name.
     */
    public static void registerWidgetFactory(String widgetName, XMLWidgetFactory factory) {
        widgetFactoryRegistry.put(widgetName, factory);
    }

    /**
     * Create an instance of an object implementing the XMLWidget based on the widget name and the class definition given in the widget registry.
     * @param widgetName widget name from the XML definition
     * @param widgetXml  the widget XML definition as AXml format.
     * @param xmlEditor the parent XMLEditor.
     * @param dialogPart into which the widget is to be placed..
     * @param model the WidgetModel this widget is to sit on
     * @return instance of the widget class implementing the XMLWidget interface. Null if neither a class nor a factory is registered for the name.
     */
    public static XMLWidget createWidget(String widgetName, AXml widgetXml, 
                                         XMLEditor xmlEditor,  XMLDialogPart dialogPart, WidgetModel model) {

        Class<? extends XMLWidget> widgetClass;
        // treeselector is resolved here instead of through the registry, and the widget XML's mode
        // attribute chooses the class, so widgetXml must be non-null for this name. Example:
        // mode="query" gives TreeSelectorQueryWidget, while a missing mode or any other value
        // gives TreeSelectorEditWidget.
        if ("treeselector".equals(widgetName)) {
            if ("query".equals(widgetXml.getAttr("mode"))) {
                widgetClass = TreeSelectorQueryWidget.class;
            } else {
                widgetClass = TreeSelectorEditWidget.class;
            }
        } else {
            widgetClass = widgetRegistry.get(widgetName);
        }

        // No class for the name: try the factory map, and fall through to return null when that
        // has no entry either.
        if (widgetClass == null) {
            XMLWidgetFactory factory = widgetFactoryRegistry.get(widgetName);
            if (factory != null) {
                return factory.createWidget(widgetXml, xmlEditor, dialogPart, model);
            }
        } else {
            try {
                // getDeclaredConstructor matches the exact parameter types, so a widget class
                // whose constructor declares other or narrower parameter types raises
                // NoSuchMethodException here instead of being instantiated.
                Constructor<? extends XMLWidget> constructor =
                    widgetClass.getDeclaredConstructor(
                            new Class[]{ AXml.class, XMLEditor.class, XMLDialogPart.class, WidgetModel.class });
                return constructor.newInstance(
                        new Object[]{ widgetXml,  xmlEditor,  dialogPart, model });
            } catch (NoSuchMethodException ex) {
                throw new RuntimeException("cannot create widget '"+widgetName+"'", ex);
            } catch (InstantiationException ex) {
                throw new RuntimeException("cannot create widget '"+widgetName+"'", ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException("cannot create widget '"+widgetName+"'", ex);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException("cannot create widget '"+widgetName+"'", ex);
            }
        }

        // Reached only when neither map knows the name, so callers of createWidget must handle a
        // null result.
        return null;

    }
    

    /**
     * Same creation path as createWidget, but the result goes to Check.notNull with the widget
     * name as the message argument, for callers that treat an unregistered name as an error rather
     * than a null.
     */
    public static XMLWidget createWidgetEx(String widgetName, AXml widgetXml, 
                                             XMLEditor xmlEditor,  XMLDialogPart dialogPart, WidgetModel model) {
            XMLWidget widget = createWidget(widgetName, widgetXml, xmlEditor, dialogPart, model);
            Check.notNull(widget, "unregistered widget \"{0}\"", new Object[]{widgetName});
            return widget;
    }
    
    /**
     * Checks both maps plus two names handled outside them: "treeselector", which createWidget
     * resolves by mode, and "feature", which neither default map contains, so createWidget yields
     * null for it unless it has been registered.
     */
    public static boolean isKnownWidget(String widgetName) {
    	return widgetRegistry.containsKey(widgetName) || widgetFactoryRegistry.containsKey(widgetName)
    			|| "feature".equals(widgetName) || "treeselector".equals(widgetName);
    }

}
