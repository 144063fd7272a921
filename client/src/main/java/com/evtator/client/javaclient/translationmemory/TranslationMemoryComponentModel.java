package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.javaclient.translationmemory.TranslationMemoryUtil.Target;
import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ListItemOption.ItemList;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * The model for the translation memory component.
 */
public class TranslationMemoryComponentModel {
    private ETableModel tableModel;
    private ListItemOption<String> languageOption;
    private ListItemOption<Target> targetOption;

    TranslationMemoryComponentModel(String languageKey, String targetKey) {
        initLanguages(languageKey);
        initTargetOptions(targetKey);
        tableModel = new ETableModel();
    }

    /**
     * Returns the table model used by the table.
     *
     * @return The table model
     */
    public ETableModel getTableModel() {
        return tableModel;
    }

    /**
     * Returns a list option that holds the selected language (the language the translations are made from).
     * That is equal to the "tmLocale" value of the used dictionaries.
     * 
     * @return the list option
     */
    protected ListItemOption<String> getLanguageOption() {
        return languageOption;
    }

    /**
     * Returns a list option that holds the selected target.
     * 
     * @return the list option
     */
    protected ListItemOption<Target> getTargetOption() {
        return targetOption;
    }
    
    /**
     * Returns the count of available language entries
     * 
     * @return the number of languages in the language option
     */
    protected int languegesListSize(){
        return languageOption.getItems().size(); 
    }
    
    /**
     * Returns list of languages to that entry has already translations for original language  
     * @param id text id of the entry
     * @return {@link List} of languages 
     */
    protected List<String> existedLanguageTranslations(String id){
        // Returns an empty list for a null id; otherwise collects the "locale" of every row whose
        // "@id" matches, one entry per matching row, so duplicates are kept.
        List<String> localesList = new ArrayList<>();
        if (id == null)
            return localesList;
        
        for (Object obj : tableModel.getElements()) {
            TableEntry elem = (TableEntry) obj;
            if (id.equals(elem.xml.get("@id")))
                localesList.add(elem.xml.getAttr("locale"));
        }
        return localesList;
    }
    
    /**
     * Returns the row for the given id in the currently selected source language, or null when the
     * id is null or no row matches.
     */
    protected TableEntry getOriginalEntry(String id) {
        if(id == null) {
            return null;
        }
        // The language option must have a value here, since a null selection would fail on the
        // equals call below.
        String currentTmLocal = languageOption.getValue();       
        for (Object obj : tableModel.getElements()) {
            TableEntry elem = (TableEntry) obj;
            if (id.equals(elem.xml.get("@id"))
                    && currentTmLocal.equals(TranslationMemoryUtil.getTmLocaleForLangId(elem.xml.get("@locale")))) {
                return elem;
            }
        }        
        return null;
    }

    /**
     * Initializes the list option for the language selection.
     */
    private void initLanguages(String savedLocaleKey) {
        List<LanguageDef> languageDefs = CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class);

        ItemList<String> itemList = ItemList.create();

        LanguageDef initialSelectDef = null;
        List<String> savedList = new ArrayList<String>();
        for (LanguageDef l : languageDefs) {
            // Skips definitions without a tmLocale and any tmLocale already added, so several
            // language definitions sharing one tmLocale yield a single list item.
            if (l.getTmLocale() == null || savedList.contains(l.getTmLocale())) {
                continue;
            }
            itemList.addValue(l.getTmLocale(), TranslationMemoryUtil.languageDescrFromTmLocale(l.getTmLocale()));
            savedList.add(l.getTmLocale());
            // The saved key is compared with the definition id, not the tmLocale; the first
            // matching definition that adds a new tmLocale wins.
            if (MiscUtil.isEqual(savedLocaleKey, l.getId()))
                initialSelectDef = l;
        }

        languageOption = new ListItemOption<String>(itemList);
        // Without a matching saved key the option keeps whatever default ListItemOption chooses.
        if (initialSelectDef != null)
            languageOption.setValue(initialSelectDef.getTmLocale());
    }

    /**
     * Initializes the list option for the target selection.
     */
    private void initTargetOptions(String savedTargetKey) {
        ItemList<Target> itemList = ItemList.create();
        itemList.addValue(Target.TRANSLATION, Target.TRANSLATION.getDisplayName());
        itemList.addValue(Target.TERMINOLOGY, Target.TERMINOLOGY.getDisplayName());

        targetOption = new ListItemOption<Target>(itemList);
        // Only a saved TERMINOLOGY key changes the selection; any other or null key leaves the
        // default.
        if (MiscUtil.toEnumString(Target.TERMINOLOGY).equals(savedTargetKey))
            targetOption.setValue(Target.TERMINOLOGY);
    }

    /**
     * An element of the table model. It represents a translation element. 
     */
    public static class TableEntry implements IdentifiableElement{
        public final AXml xml;
        private String text;
        private String language;
        public TableEntry(AXml xml) {
            this.xml = xml;
        }

        public Object get(String key) {
            if ("@text".equals(key))
                return text;
            else if ("@language".equals(key))
                return language;
            else
                return xml.get(key);
        }
        
        /**
         * Sets the text representation of the translation element.
         * @param text The text representation
         */
        public void setText(String text) {
            this.text = text;
        }
        
        /**
         * Sets the language of the translation element.
         * @param language The language
         */
        public void setLanguage(String language) {
            this.language = language;
        }
        
        @Override
        public boolean isSameElement(Object otherElement){
            if (otherElement instanceof TableEntry){
                TableEntry other = (TableEntry)otherElement;
                return MiscUtil.isEqual(get("@id"), other.get("@id"))
                    && MiscUtil.isEqual(get("@locale"), other.get("@locale"));
            }
            return false;
        }
    }
}
