package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.javaclient.translationmemory.TranslationMemoryComponentModel.TableEntry;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.misc.ServerCommands;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Utility class for translation memory or terminology requests.
 * 
 */
@SuppressWarnings("serial")
public class TranslationMemoryUtil {

    protected static final String ATTR_SEGMENT = "@segment";
    private static final String ATTR_TERM = "@term";
    protected static final String ATTR_SEGMENT_ID = "@segment_id";
    protected static final String ATTR_TERM_ID = "@term_id";

    private static final String ATTR_OPERATOR = "@operator";
    protected static final String ATTR_TEXT = "@text";
    protected static final String ATTR_LOCALE = "@locale";
    private static final String ATTR_RELEVANCE = "@relevance";

    protected static final String ATTR_ID = "@id";
    private static final String ATTR_DOMAIN2 = "@domain2";
    private static final String ATTR_DOMAIN = "@domain";
    private static final String ATTR_TARGET = "@target";
    private static final String ATTR_LIMIT = "@limit";
    private static final String ATTR_MATCH_LIMIT = "@match-limit";

    protected static final String ATTR_LANGUAGE = "@language";

    private static final String ATTR_DELETE_SET = "@delete-set";

    private static final Logger logger = MiscUtil.getLogger();

    /** limit of number of results for queries */
    private static final int SEARCH_RESULT_LIMIT = 50;

    /** match limit: minimum relevance for results */
    private static final float DEFAULT_MATCH_LIMIT = 0.5f;

    /** Use the specified full text query to find matching translations. */
    private static final String CMD_QUERY = "translation.query";
    /** Returns the full information record, identified by the given (segment_)id. */
    private static final String CMD_GET_TRANSLATION = "translation.get-translation";
    /** Delete the specified translations from the database */
    private static final String CMD_DELETE_TRANSLATION = "translation.delete-translation";
    /** Update the specified translations */
    private static final String CMD_UPDATE_TRANSLATION = "translation.update-translation";

    public enum Target {
        TRANSLATION,
        TERMINOLOGY;

        /** Returns the display name, either translation memory or terminology. */
        public String getDisplayName() {
            return this == Target.TRANSLATION ? ApplicationSession.getSession().getLocalizedString(
                    "translation-memory") : ApplicationSession.getSession().getLocalizedString("terminology");
        }
    } /*-enum*/

    protected static final EnumMap<Target, String> idNamesMap = new EnumMap<Target, String>(Target.class);

    private static final EnumMap<Target, String> cmdTopNodeNamesMap = new EnumMap<Target, String>(Target.class);

    protected static final EnumMap<Target, String> newChildNodeNamesMap = new EnumMap<Target, String>(Target.class);

    protected static final EnumMap<Target, String> segmentNamesMap = new EnumMap<Target, String>(Target.class);

    static {

        idNamesMap.put(Target.TRANSLATION, ATTR_SEGMENT_ID);
        idNamesMap.put(Target.TERMINOLOGY, ATTR_TERM_ID);

        cmdTopNodeNamesMap.put(Target.TRANSLATION, "translation.translation");
        cmdTopNodeNamesMap.put(Target.TERMINOLOGY, "translation.dictionary");

        newChildNodeNamesMap.put(Target.TRANSLATION, "translation");
        newChildNodeNamesMap.put(Target.TERMINOLOGY, "dictionary");

        segmentNamesMap.put(Target.TRANSLATION, ATTR_SEGMENT);
        segmentNamesMap.put(Target.TERMINOLOGY, ATTR_TERM);
    } /*-static*/

    /**
     * Returns the corresponding TM/terminology entry for the given segment ID/term ID.
     * @param id the ID
     * @param tmLocale the TM locale
     * @return the corresponding AXml
     * @throws Exception if an error occurs
     */
    public static AXml get(long id, String tmLocale) throws Exception {

        AXml queryTranslationXml = new CXml("translation");
        queryTranslationXml.put(ATTR_ID, String.valueOf(id)); // either segment ID or term ID (depending on target)
        queryTranslationXml.put(ATTR_LOCALE, tmLocale);
        queryTranslationXml.put(ATTR_OPERATOR, "=");
        // The target is fixed to TRANSLATION here, so a term ID is looked up as a segment ID.
        queryTranslationXml.put(ATTR_TARGET, MiscUtil.toEnumString(Target.TRANSLATION));

        AXml resultXml = ServerCommands.execute(CMD_GET_TRANSLATION, queryTranslationXml, logger);

        // The lookup always uses the translation node name, whatever kind of ID is passed; a
        // missing node fails through Check.notNull rather than returning null.
        AXml translationEntryXml = resultXml.find(cmdTopNodeNamesMap.get(Target.TRANSLATION));
        Check.notNull(translationEntryXml, "translation entry was not found");

        return translationEntryXml;
    } //-get

    //------------------------------- translation memory query/update functions ----------------------------------

    /**
     * Query the translation memory on the server for a text query on the search field
     * @param searchText text to query
     * @param tmLocale the locale for the translation memory
     * @param target the target of the query: translation memory or terminology
     * @return list with search result table entries
     * @throws Exception if an error occurs
     */
    public static List<TableEntry> query(String searchText, String tmLocale, Target target) throws Exception {
        // use default match limit
        return query(searchText, tmLocale, target, DEFAULT_MATCH_LIMIT);
    }


    /**
     * Query the translation memory on the server for a text query on the search field
     * @param searchText text to query
     * @param tmLocale the locale for the translation memory
     * @param target the target of the query: translation memory or terminology
     * @param matchLimitRatioSpecified override match limit
     * @return list with search result table entries
     * @throws Exception if an error occurs
     */
    public static List<TableEntry> query(String searchText, String tmLocale, Target target, float matchLimitRatioSpecified) throws Exception {

        // Every result row costs two further server round trips, so this must run off the event
        // dispatch thread; the check throws if called on it.
        CSSwingUtilities.checkNotOnEDTEx();

        Check.notNull(tmLocale, "tmLocale not defined");
        Check.notNull(target, "target not defined");

        DomainAccess domainAccess = ApplicationSession.getSession().getDomainAccess();

        List<TableEntry> result = MiscUtil.newArrayList();

        /* query XML:
         * <query language="de" target="term">um</query>
         */
        AXml queryXml = new CXml("query");
        queryXml.put(ATTR_LANGUAGE, tmLocale);
        // The server returns at most 50 hits, and each hit expands into one primary row plus one
        // row per other locale.
        queryXml.put(ATTR_LIMIT, SEARCH_RESULT_LIMIT);
        // Relevance threshold as a ratio, 0.5 by default, meaning hits below about 50% are
        // dropped.
        queryXml.put(ATTR_MATCH_LIMIT, matchLimitRatioSpecified);
        queryXml.put(ATTR_TARGET, MiscUtil.toEnumString(target));
        queryXml.put(ATTR_DOMAIN, domainAccess.getDomainID());
        queryXml.put(ATTR_DOMAIN2, domainAccess.getDomain2ID());

        // add search text as text node
        queryXml.appendChild(CXml.createTextNode(searchText));

        AXml resultXml = ServerCommands.execute(CMD_QUERY, queryXml, logger);

        /* query result example:
         * <results>
         *   <result domain="1012" domain2="0" id="8" tm-id="10" relevance="89%"><text>The Mac OS X screen reflection</text></result>
         * </results>
         */
        //  get entries for display
        for (AXml xml: resultXml.findAll("results.result")) {
            AXml queryTranslationXml = new CXml("translation");
            queryTranslationXml.put(ATTR_ID, xml.get(ATTR_ID)); // either segment ID or term ID (depending on target)
            queryTranslationXml.put(ATTR_LOCALE, tmLocale);
            queryTranslationXml.put(ATTR_OPERATOR, "=");
            queryTranslationXml.put(ATTR_TARGET, MiscUtil.toEnumString(target));
            AXml entryResultXml = ServerCommands.execute(CMD_GET_TRANSLATION, queryTranslationXml, logger);
            // findEx is used because a hit without a matching entry node is treated as an error
            // rather than skipped.
            AXml entryXml = entryResultXml.findEx(cmdTopNodeNamesMap.get(target));

            // normalized ID, copied from the segment ID or term ID
            entryXml.put(ATTR_ID, entryXml.get(idNamesMap.get(target)));

            // Terminology hits carry no relevance, so the attribute is set to null instead of
            // keeping a stale value.
            entryXml.put(ATTR_RELEVANCE, target == Target.TRANSLATION ? xml.get(ATTR_RELEVANCE) : null); // relevance only for translation selected
            // primary TM/terminology entry of the query result
            TableEntry entry = new TableEntry(entryXml);
            // The primary row keeps the hit's markup as tagged text, while other locales are
            // flattened to plain text in setTextToTableEntry.
            entry.setText(getChildrenAsStringTagged(xml));
            // The query locale is shown in bold so the primary row stands out from the rows for
            // other locales listed beneath it.
            entry.setLanguage("<html><b>"
                            + languageDescrFromTmLocale(tmLocale)
                            + "</b></html>"); // highlighted language description
            result.add(entry);

            // Get all other existing translations for the given ID
            queryTranslationXml = new CXml("translation");
            queryTranslationXml.put(ATTR_ID, xml.get(ATTR_ID)); // either segment ID or term ID (depending on target)
            queryTranslationXml.put(ATTR_LOCALE, tmLocale);
            // The "!=" operator returns every locale of the same ID except tmLocale, so the
            // primary row is never duplicated.
            queryTranslationXml.put(ATTR_OPERATOR, "!="); // get all other translations
            queryTranslationXml.put(ATTR_TARGET, MiscUtil.toEnumString(target));
            entryResultXml = ServerCommands.execute(CMD_GET_TRANSLATION, queryTranslationXml, logger);

            for (AXml otherXml: entryResultXml.findAll(cmdTopNodeNamesMap.get(target))) {
                // normalized ID, copied from the segment ID or term ID
                otherXml.put(ATTR_ID, otherXml.get(idNamesMap.get(target)));
                // relevance of the query result only for target translation
                otherXml.put(ATTR_RELEVANCE, target == Target.TRANSLATION ? xml.get(ATTR_RELEVANCE) : null);
                TableEntry otherEntry = new TableEntry(otherXml);
                setTextToTableEntry(otherEntry, otherXml, target);
                otherEntry.setLanguage(languageDescrFromLangId(otherXml.get(ATTR_LOCALE)));
                result.add(otherEntry);
            } /*-for*/
        } /*-for*/

        return result;
    } //-query

    /**
     * Delete the given entries for the specified target from the translation memory/terminology.
     * @param entries the entries to delete
     * @param target the target to delete entries from
     * @throws Exception if an error occurs
     */
    public static void deleteEntries(List<TMEntryWithTextContents> entries, Target target) throws Exception {

        List<AXml> dataXmls = MiscUtil.newArrayList();
        for (TMEntryWithTextContents entry: entries) {
            AXml dataXml = new CXml("data");
            dataXmls.add(dataXml);
            // False asks the server to delete only the given locale entry, not its whole set.
            dataXml.put(ATTR_DELETE_SET, false);
            dataXml.put(ATTR_TARGET, MiscUtil.toEnumString(target));

            AXml translationXml = dataXml.appendNewChild(newChildNodeNamesMap.get(target));
            switch (target) {
                case TRANSLATION:
                    translationXml.put(ATTR_SEGMENT_ID, entry.id);
                    // A translation delete also sends the segment text; a terminology delete sends
                    // only the term ID.
                    translationXml.setTextValue(entry.getText());
                    break;
                case TERMINOLOGY:
                    translationXml.put(ATTR_TERM_ID, entry.id);
                    break;
            } /*-switch*/
            translationXml.put(ATTR_LOCALE, entry.tmLocale);
        } /*-for*/

        ServerCommands.execute(CMD_DELETE_TRANSLATION, "data", dataXmls, logger);
    } //-deleteEntries


    /**
     * Update the specified third level entry (<translation>, <dictionary> etc) with the given new entryXml
     * @param entryXmls the updated entry as specified after user edits in the UI
     * @param target the current target to update
     * @throws Exception if an error occurs
     */
    public static void updateEntries(List<AXml> entryXmls, Target target) throws Exception {

        AXml dataXml = new CXml("data");
        for (AXml entryXml: entryXmls) {
            // Deep clones are appended because appending would otherwise move the caller's nodes
            // out of their own tree.
            dataXml.appendChild(entryXml.cloneDeep());
        } /*-for*/
        ServerCommands.execute(CMD_UPDATE_TRANSLATION, dataXml, logger);
    } //-updateEntries

    //------------------------ private helper functions ----------------------

    /**
     * Returns the appropriate message for the delete confirmation dialog.
     * Uses the "@segment_id" or "@id" and "@locale" attributes from the tableEntry.
     * @param selected table entry
     * @return localized message
     */
    protected static String getConfirmDialogMessage(Object[] selected) {

        String msg;
        // Only a single selection names the entry and its language; any other count gets the
        // generic question.
        if (selected.length == 1) {
            TableEntry tableEntry = ((TableEntry)selected[0]);
            // A translation row has a segment ID; a terminology row does not and falls back to the
            // normalized ID that query copied from the term ID.
            Object id = tableEntry.get(ATTR_SEGMENT_ID); // segment ID or term ID (depending on target)
            if (id == null) {
                id = tableEntry.get(ATTR_ID); // fall back to the normalized ID
            } /*-if*/
            msg = ApplicationSession.getSession().getLocalizedString("translationmemory-delete-entry-question",
                            id,
                            languageDescrFromLangId(TypeConversion.toString(tableEntry.get(ATTR_LOCALE), "")));
        } else {
            msg = ApplicationSession.getSession().getLocalizedString("translationmemory-delete-entries-question");
        } /*-if*/
        return msg;
    } //-getConfirmDialogMessage


    /**
    * Method getting a complete subtree node into a String.
    * @param xml the xml node
    * @return String String containing xmlFormat of subnode.
    */
   private static final String getChildrenAsStringTagged(AXml xml) {
       StringBuilder result = new StringBuilder();
       // Node type 6 is checked on the node and its children; a node of any other type yields
       // null, not an empty string.
       if (xml.getNodeType()==6) {
           for (AXml child = xml.getFirstChild(); child!= null; child = child.getNextSibling()) {
               // Text and CDATA are copied as values; other children are kept with their tags.
               if ((child.getNodeName().equals("#text")) || (child.getNodeName().equals("#cdata-section"))) {
                   if (child.getNodeValueObject() != null) {
                       result.append(child.getNodeValueObject().toString());
                   }
               } else {
                   // note: without the following comparison the html tag <b> became translated
                   // in <html><body><b> style
                   if (child.getNodeType()==6) {
                       result.append(child.toString());
                   }
               }
           }
       } else {
           return null;
       }
       return result.toString();
   } //-getChildrenAsStringTagged

    /**
     * Returns written out language definition for the given TM locale e.g. en-US
     * @param tmLocale the locale e.g. en-US
     * @return written out language definition with all according entries from language_def table where the tmLocale field is defined accordingly
     */
    public static String languageDescrFromTmLocale(String tmLocale) {
        List<String> languages = MiscUtil.newArrayList();
        if (tmLocale != null) {
            // Several language definitions may share one TM locale, so all matching names are
            // joined with ", ", and an unknown or null locale gives an empty string.
            for (LanguageDef ld: CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class)) {
                if (tmLocale.equals(ld.getTmLocale())) {
                    languages.add(ld.getName());
                } /*-if*/
            } /*-for*/
        } /*-if*/
        return MiscUtil.join(languages, ", ");
    } //-languageDescrFromTmLocale

    /**
     * Returns a displayable description of the language for the given database language ID string
     * @param languageId the language ID, e.g. "k"
     * @return description, empty if the language is not found
     */
    private static String languageDescrFromLangId(String languageId) {
        List<String> languages = MiscUtil.newArrayList();
        if (languageId != null) {
            // Returns an empty string for a null or unknown ID instead of failing.
            for (LanguageDef ld: CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class)) {
                if (languageId.equals(ld.getId())) {
                    languages.add(ld.getName());
                } /*-if*/
            } /*-for*/
        } /*-if*/
        return MiscUtil.join(languages, ", ");
    } //-languageDescrFromLangId


    /**
     * Reverse lookup of ISO language to internal TM locale
     * @param languageId the language, e.g. "en"
     * @return the tmLocale representation of this language, e.g. "en-EN", or an error text if none is found
     */
    public static String getTmLocaleForLangId(String languageId) {
        if (languageId != null) {
            // The first matching definition wins, and its TM locale may itself be null.
            for (LanguageDef ld: CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class)) {
                if (languageId.equals(ld.getId())) {
                    return ld.getTmLocale();
                } /*-if*/
            } /*-for*/
        } /*-if*/
        // Callers get a readable error text instead of null, so the result must not be used as a
        // locale unchecked.
        return "<< ERROR: no TM locale found for language ID " + languageId + " >>";
    } //-getTmLocaleForLangId


    /**
     * Sets the text for a given table entry
     * In case of translation memory the segment content is XML and
     * has to be parsed to get its text values.
     *
     * @param entry the table entry to be updated
     * @param xml the XML query result
     * @param target the target
     * @throws SAXException thrown in case of invalid XML found
     * @throws IOException if an IO exception occurs
     */
    private static void setTextToTableEntry(TableEntry entry, AXml xml, Target target) throws IOException, SAXException {
        // For translations the segment attribute holds XML markup; for terminology the term
        // attribute is plain text.
        String contextStr = xml.get(segmentNamesMap.get(target));
        if (target == Target.TERMINOLOGY) {
            entry.setText(contextStr);
            return;
        }
        // Invalid segment XML throws SAXException and aborts the whole query.
        CXml segmentContentXml = CXmlUtil.parse(contextStr);
        entry.setText(segmentContentXml.getAllTextValuesRec());
    } //-setTextToTableEntry


} //-class TranslationMemoryUtil
