/*
 * Collects the ICML element names, attribute names and attribute values that the rich text editor
 * reads and writes as string constants. Several names come in two spellings, such as RIGHT_ALIGN
 * and RIGHT_ALIGN_ALT, and a few values are style references rather than names. The code shown
 * uses POSITION as the attribute that holds "Subscript", "Superscript" or "Normal", and
 * CHARACTER_STYLE_RANGE as the element name of new config nodes for modified styles.
 */
package com.evtator.client.support.applet.richtexteditor;

public class ICMLConstants {
    /**
     * Names used for tracked changes: the change type, its indicator colour and the inserted,
     * deleted and moved text kinds.
     */
    public static final String CHANGE_TYPE = "ChangeType";
    public static final String TRACK_CHANGES = "TrackChanges";
    public static final String INDICATOR_COLOR = "IndicatorColor";
    public static final String CHANGE = "Change";
    public static final String MOVED_TEXT = "MovedText";
    public static final String INSERTED_TEXT = "InsertedText";
    public static final String DELETED_TEXT = "DeletedText";
    public static final String FOOTNOTE = "Footnote";
    /**
     * Character formatting attributes, read next to POSITION and BASELINESHIFT when character
     * attributes are configured.
     */
    public static final String STRIKE_THRU = "StrikeThru";
    public static final String FONT_STYLE = "FontStyle";
    public static final String POINT_SIZE = "PointSize";
    public static final String APPLIED_FONT = "AppliedFont";
    /**
     * Alignment values appear twice, once with spaces and once in camel case, and both spellings
     * are kept as constants.
     */
    public static final String RIGHT_ALIGN = "right align";
    public static final String RIGHT_ALIGN_ALT = "RightAlign";
    public static final String CENTER_ALIGN = "center align";
    public static final String CENTER_ALIGN_ALT = "CenterAlign";
    public static final String NO_LIST = "NoList";
    public static final String BULLETS_AND_NUMBERING_LIST_TYPE = "BulletsAndNumberingListType";
    public static final String LABEL = "Label";
    public static final String CAPITALIZATION = "Capitalization";
    public static final String APPLIED_LANGUAGE = "AppliedLanguage";
    /**
     * All lower case, unlike the other element names, so code that compares these names must use
     * this exact spelling.
     */
    public static final String NORMSTORY = "normstory";
    public static final String CONTENT_ALT = "Contents";
    public static final String BASELINESHIFT = "BaselineShift";
    /**
     * The Position attribute values "Subscript", "Superscript" and "Normal" are written as
     * literals in CharacterStyleActions, not as constants here.
     */
    public static final String POSITION = "Position";
    public static final String SPACE_BEFORE = "SpaceBefore";
    public static final String SPACE_AFTER = "SpaceAfter";
    public static final String INSERTION_POINT = "InsertionPoint";
    public static final String SPECIAL = "Special";
    public static final String APPLIED_CONDITIONS = "AppliedConditions";
    public static final String NEXT_STYLE = "NextStyle";
    /**
     * Style attributes that refer to another style by name, for the style a style builds on and
     * the style that follows.
     */
    public static final String BASED_ON = "BasedOn";
    public static final String LEFT_INDENT = "LeftIndent";
    public static final String RIGHT_INDENT = "RightIndent";
    public static final String PARENT_STORY = "ParentStory";
    /**
     * Attributes on a range element that name the paragraph or character style applied to it.
     */
    public static final String APPLIED_PARAGRAPH_STYLE = "AppliedParagraphStyle";
    public static final String APPLIED_CHARACTER_STYLE = "AppliedCharacterStyle";
    public static final String TEXT_FRAME_PREFERENCE = "TextFramePreference";
    public static final String TEXT_COLUMN_FIXED_WIDTH = "TextColumnFixedWidth";
    public static final String SINGLE_COLUMN_WIDTH = "SingleColumnWidth";
    public static final String JUSTIFICATION = "Justification";
    public static final String PARAGRAPH_STYLE_GROUP = "ParagraphStyleGroup";
    public static final String ROOT_PARAGRAPH_STYLE_GROUP = "RootParagraphStyleGroup";
    public static final String CHARACTER_STYLE_GROUP = "CharacterStyleGroup";
    public static final String ROOT_CHARACTER_STYLE_GROUP = "RootCharacterStyleGroup";
    /**
     * CharacterStyleActions uses this as the element name of the config node it creates for each
     * Position change.
     */
    public static final String CHARACTER_STYLE_RANGE = "CharacterStyleRange";
    public static final String PARAGRAPH_STYLE_RANGE = "ParagraphStyleRange";
    public static final String PARAGRAPH_STYLE = "ParagraphStyle";
    public static final String CHARACTER_STYLE = "CharacterStyle";
    public static final String CONTENT = "Content";
    public static final String BR = "Br";
    public static final String TEXT_FRAME = "TextFrame";
    public static final String APPLIED_DOCUMENT_USER = "AppliedDocumentUser";
    public static final String CELL = "Cell";
    public static final String ROW = "Row";
    public static final String TABLE = "Table";
    public static final String USER_COLOR = "UserColor";
    public static final String USER_NAME = "UserName";
    public static final String DOCUMENT_USER = "DocumentUser";
    public static final String DATE = "Date";
    public static final String CONDITION = "Condition";
    public static final String PROPERTIES = "Properties";
    public static final String VALUE = "Value";
    public static final String NAME = "Name";
    public static final String SELF = "Self";
    public static final String PARAGRAPH_BREAK_TYPE = "ParagraphBreakType";
    public static final String COLUMN = "Column";
    public static final String ROW_SPAN = "RowSpan";
    public static final String COLUMN_SPAN = "ColumnSpan";
    public static final String STORY = "Story";
    /**
     * Reference values with the $ID/ prefix, used as the names of built-in styles instead of
     * element or attribute names.
     */
    public static final String ID_NORMAL_PARAGRAPH_STYLE = "$ID/NormalParagraphStyle";
    public static final String ID_NO_PARAGRAPH_STYLE = "$ID/[No paragraph style]";
    public static final String ID_NO_CHARACTER_STYLE = "$ID/[No character style]";
    public static final String TEXT_VARIABLE = "TextVariable";
    public static final String TEXT_VARIABLE_INSTANCE = "TextVariableInstance";
    /**
     * Lower case like NORMSTORY, and is the only other constant here that does not follow the
     * camel-case pattern.
     */
    public static final String TYPE = "type";
    public static final String XMLELEMENT = "XMLElement";
    public static final String XMLATTRIBUTE = "XMLAttribute";
    public static final String XMLTAG = "XMLTag";
    public static final String MARKUP_TAG = "MarkupTag";
    public static final String SNIPPET_ROOT = "SnippetRoot";
    public static final String DOCUMENT = "Document";
}
