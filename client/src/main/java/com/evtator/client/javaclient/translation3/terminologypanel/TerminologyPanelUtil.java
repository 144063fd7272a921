/*
 * Fills and refreshes the terminology table model from a segment's source term occurrences.
 * createTableEntries replaces the model's elements, and updateTableEntries later writes target
 * counts into those same entry objects in place, leaving change notification to the caller.
 */
package com.evtator.client.javaclient.translation3.terminologypanel;

import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.translation3.ContentTranslationUtil;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.TerminologyTableEntry;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.uisupport.etable.ETableModel;

import java.util.List;
import java.util.Map;

class TerminologyPanelUtil {

    /**
     * Creates one table entry per distinct source term of the given segment, counting how often the term occurs,
     * and sets them as the elements of the table model.
     */
    public static void createTableEntries(Segment segmentOpt, ETableModel tableModel) {
        List<TerminologyTableEntry> entries = MiscUtil.newArrayList();
        if (segmentOpt != null) {
            List<TermOccurrence> sourceTermOccurrences = (List) segmentOpt.properties.get(TranslationProperties.PROP_SOURCE_TERM_OCCURRENCES);
            if (sourceTermOccurrences != null) {
                // Keyed by occurrence text, so occurrences with equal text merge into one entry
                // that keeps the translation of the first one seen. Example: occurrences "file",
                // "disk", "file" give two entries, "file" with source count 2 and "disk" with 1.
                Map<String, TerminologyTableEntry> entriesByText = MiscUtil.newHashMap();
                for (TermOccurrence to : sourceTermOccurrences) {
                    TerminologyTableEntry entry = entriesByText.get(to.text);
                    if (entry == null) {
                        entry = new TerminologyTableEntry();
                        entry.put(TerminologyTableEntry.PROP_SOURCE_TERM, to.text);
                        entry.put(TerminologyTableEntry.PROP_TARGET_TERM, to.translation);
                        entry.put(TerminologyTableEntry.PROP_SOURCE_COUNT, 1);
                        entriesByText.put(to.text, entry);
                        entries.add(entry);
                    } else {
                        entry.put(TerminologyTableEntry.PROP_SOURCE_COUNT, entry.getInt(TerminologyTableEntry.PROP_SOURCE_COUNT, 1) + 1);
                    }
                }
            }
        }
        // Runs even when the segment or its occurrence list is null, which clears the table.
        tableModel.setElements(entries);
    }


    public static void updateTableEntries(List<TermOccurrence> sourceTermOccurrences, String targetText, ETableModel tableModel) {
        if (sourceTermOccurrences == null) {
            return;
        }
        // For each occurrence, scans every row and sets the target count on rows whose source term
        // matches the occurrence text. A repeated term is recounted once per occurrence, so if
        // occurrences with equal text carry different translations, the last one decides the
        // count. The work grows with occurrences times rows.
        for (TermOccurrence to : sourceTermOccurrences) {
            for (int i = 0; i < tableModel.getSize(); i++) {
                TerminologyTableEntry entry = (TerminologyTableEntry) tableModel.getElement(i);
                if (MiscUtil.isEqual(entry.get(TerminologyTableEntry.PROP_SOURCE_TERM), to.text)) {
                    entry.put(TerminologyTableEntry.PROP_TARGET_COUNT, ContentTranslationUtil.countTermOccurrences(targetText, to.translation));
                }
            }
        }
    }

    
}
