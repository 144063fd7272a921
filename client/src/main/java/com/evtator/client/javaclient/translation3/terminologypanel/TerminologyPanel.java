/*
 * Shows a read-only table of terms for the selected source segment and keeps its counts current. A
 * change of selected segment on the window model rebuilds every row from that segment's source
 * term occurrences. A target-text change event from the translation service recomputes the target
 * counts on the existing rows and then notifies the table. A cell styler marks the target count
 * red whenever it differs from the source count. The table and both listeners share the one table
 * model held by TerminologyPanelModel, which TerminologyPanelUtil fills and updates.
 */
package com.evtator.client.javaclient.translation3.terminologypanel;

import com.evtator.client.javaclient.translation3.TerminologyDockableComponent;
import com.evtator.client.javaclient.translation3.Translation3Service;
import com.evtator.client.javaclient.translation3.segmenteditor.TargetTextChangedEvent;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.TerminologyTableEntry;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.uisupport.etable.CellStyler;
import com.evtator.client.uisupport.etable.ColumnDataProviderWrapper;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.StyledCell;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JTable;

public class TerminologyPanel extends TransparentPanel {

    private final ETable table;


    public TerminologyPanel(TranslationEnvironment env, final TerminologyDockableComponent dockableComponent,
            final TerminologyPanelModel model, AXml prefXml) {

        setLayout(new BorderLayout());

        // The same key selects the child preference element and is passed to ETable together with
        // the dialog definition XML.
        String tableKey = "table-translation-terminology";
        AXml prefElement = prefXml.create(tableKey);

        AXml dialogsXML = ApplicationSession.getSession().getDialogDefinitionXml();
        table = new ETable(
                model.tableModel,
                dialogsXML,
                tableKey, new ColumnDataProviderWrapper(new ColumnDataProviderImpl()),
                prefElement);
        table.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setShowGrid(false);

        // highlight the target count in red when it differs from the source count
        table.setCellStyler(new CellStyler() {
            @Override
            public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int rowIndex) {
                // The column's source value is the entry property it shows, the same key
                // ColumnDataProviderImpl reads, so only the target-count column is styled. Both
                // counts fall back to -1 when absent, so an entry whose target count has not been
                // set yet compares unequal; with source count 2 and target count 1 the cell turns
                // red.
                if (TerminologyTableEntry.PROP_TARGET_COUNT.name.equals(column.source.getValue())) {
                    TerminologyTableEntry entry = (TerminologyTableEntry) element;
                    int sourceCount = entry.getInt(TerminologyTableEntry.PROP_SOURCE_COUNT, -1);
                    int targetCount = entry.getInt(TerminologyTableEntry.PROP_TARGET_COUNT, -1);
                    if (sourceCount != targetCount) {
                        cell.setForeground(Color.RED);
                    }
                }
            }
        });

        EScrollPane scrollPane = new EScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        Translation3Service translationService = dockableComponent.getContext().getService(Translation3Service.class);
        // If the context has no translation service, target counts are never filled in and only
        // the selection listener below updates the table.
        if (translationService != null) {
            // on target text changed event, update the target count value of the related Terminology entry
            translationService.observable.addHandler(TargetTextChangedEvent.class, new Handler<TargetTextChangedEvent>() {
                @Override
                public void handle(TargetTextChangedEvent object) {
                    Translation3Model windowModel = dockableComponent.getWindow().getModel();
                    Translation3Model.SelectedSourceSegmentInfo selectedSourceSegmentInfo = windowModel.selectedSourceSegmentInfo.getValue();
                    // With no selected segment there are no occurrences to count against, so the
                    // event is ignored.
                    if (selectedSourceSegmentInfo != null) {
                        List<TermOccurrence> sourceTermOccurrences = (List) selectedSourceSegmentInfo.segment.properties.get(TranslationProperties.PROP_SOURCE_TERM_OCCURRENCES);
                        TerminologyPanelUtil.updateTableEntries(sourceTermOccurrences, object.newTargetText, model.tableModel);
                        // updateTableEntries only changes the entry objects in place, so this call
                        // is what makes the table pick up the new counts.
                        model.tableModel.elementsChanged();
                    }
                }
            });
        }

        // on change of selected segment, create entries (source term, target term, count etc.) to the table
        final Var<Translation3Model.SelectedSourceSegmentInfo> selectedSourceSegmentInfo = dockableComponent.getWindow().getModel().selectedSourceSegmentInfo;
        // Rebuilding replaces every element, so target counts computed earlier are gone until the
        // next target text change; a null selection leaves the table empty.
        selectedSourceSegmentInfo.addChangeListener(new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                Translation3Model.SelectedSourceSegmentInfo si = selectedSourceSegmentInfo.getValue();
                Segment segment = si != null ? si.segment : null;
                TerminologyPanelUtil.createTableEntries(segment, model.tableModel);
            }
        });
    }

    /**
     * Reads a cell by using the column's source value as the entry property key; the table does
     * not edit entries, so setValue throws.
     */
    private class ColumnDataProviderImpl extends ColumnDataProvider {

        @Override
        public Object getValue(Object element, ColumnDef column) {
            TerminologyTableEntry entry = (TerminologyTableEntry) element;
            return entry.get(column.source.getValue());
        }

        @Override
        public void setValue(Object value, Object element, ColumnDef column) {
            throw new UnsupportedOperationException();
        }

    }


}
