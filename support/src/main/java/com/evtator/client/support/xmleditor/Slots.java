package com.evtator.client.support.xmleditor;

/**
 * Constants (slot names) for use in the expression evaluator
 */
public interface Slots {
    /** default, nameless */
    String DEFAULT = "";
    /** named parameter */
    String PARAM = "param";
    /** any temporary nodes belonging to current element */
    String TEMP = "temp";
    /** system properties */
    String SYSTEM = "system";
    /** the associated asset or object ("active") */
    String CURRENT = "current";
    /** widgetdef xml */
    String WIDGET = "widgetdef";
    /** editor.xml definition */
    String EDITORDEF = "editordef";
    /** new content to set */
    String CONTENT = "content";
    /** tuple result of query */
    String ALTRESULTS = "altresults";
    /** input form description. may contain configuration data */
    String INPUTFORM = "inputform";
    /** user preferences and settings */
    String PREFERENCES = "preferences";
}
