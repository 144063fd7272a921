/*
 * Holds one ScheduleCalendarViewItem per schedule asset reference and serves them to a calendar
 * view by index. The constructor builds every item up front, and each item gets this container as
 * its back reference. Selection is passed on to an optional Swing ListSelectionModel and is kept
 * to one index. In print mode, a formula from the user's calendar preferences is evaluated against
 * a schedule asset's XML to give extra text for that item.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.xml.AXml;

import java.awt.Graphics;
import java.util.Set;

import javax.swing.ListSelectionModel;

public class Calendar implements CalendarViewItemContainer {

    private AssetRef[] scheduleAssetRefs;

    private ListSelectionModel selectionModel;

    private boolean isPrintMode;

    private ScheduleCalendarViewItem[] viewItems;

	private ExprEvaluator exprEvaluator;

    private Expr auxInfoCellExpr;

    public Calendar(AssetRef[] scheduleAssetRefs, ApplicationSession appSession,
					boolean isDayModePref,
					ListSelectionModel selectionModel,
					Set<String> filterScheduleStepTypes,
					boolean isPrintMode,
					ExprParseErrorHandler exprParseErrorHandler,
					FilteredCachedTables filteredCachedTables) {
        this.scheduleAssetRefs = scheduleAssetRefs;
        this.selectionModel = selectionModel;
        this.isPrintMode = isPrintMode;

        exprEvaluator = new ExprEvaluator();
        
        AXml calendarPrefs = appSession.getUserPreferences().getXml().create("calendar");
        String auxInfoExprStr = calendarPrefs.get("@print-description-formula");
        if (auxInfoExprStr != null && auxInfoExprStr.length() > 0) {
            auxInfoCellExpr = ExprEvaluator.parseExpr(auxInfoExprStr, exprParseErrorHandler);        	
        }

        // Items are built in the same order as scheduleAssetRefs, so get(i) belongs to
        // scheduleAssetRefs[i], and the array length matches getItemCount.
        viewItems = new ScheduleCalendarViewItem[scheduleAssetRefs.length];
        for (int i = 0; i < viewItems.length; i++) {
            viewItems[i] = new ScheduleCalendarViewItem(appSession, isDayModePref,
					scheduleAssetRefs[i].getAsset(), filterScheduleStepTypes, this,
					filteredCachedTables);
        }
    }

    /**
     * Hands the same view to every item, so all rows draw against one view's layout.
     */
    public void setView(CalendarView view) {
        for (int i = 0; i < viewItems.length; i++) {
            viewItems[i].setView(view);
        }
    }

    public int getItemCount() {
        return scheduleAssetRefs.length;
    }

    public ScheduleCalendarViewItem get(int index) {
        return viewItems[index];
    }

    public boolean isSelected(int index) {
        // Without a selection model nothing counts as selected, and setSelected does nothing.
        if (selectionModel == null) return false;
        return selectionModel.isSelectedIndex(index);
    }

    public void setSelected(int index, boolean isSelected) {
        if (selectionModel == null) return;
        // Clearing first keeps at most one index selected; calling setSelected(i, false) clears
        // the whole selection, not only index i.
        selectionModel.clearSelection();
        if (isSelected) {
            selectionModel.setSelectionInterval(index, index);
        }
    }
    
    /**
     * Left empty, so no dependency lines are drawn between calendar items.
     */
    public void paintViewItemDependencies(Graphics g) {
    }
    
    public boolean isPrintMode() {
        return isPrintMode;
    }
    
    public ExprEvaluator getExprEvaluator() {
    	return exprEvaluator;
    }
    
    public String getAuxInfoText(CalendarViewItem viewItem) {
        // Text is produced only in print mode with a parsed formula, and only for schedule items;
        // every other case returns null.
        if (isPrintMode && auxInfoCellExpr != null) {
            if (!(viewItem instanceof ScheduleCalendarViewItem)) return null;
            // The item's asset XML is bound into the shared evaluator just before evaluation, so
            // the formula reads this item's asset.
            exprEvaluator.putXml("", ((ScheduleCalendarViewItem)viewItem).getScheduleAsset().xml());
            Object value = exprEvaluator.evalExpr(auxInfoCellExpr);
            if (value == null) return null;
        	// Concatenation turns any non-null result into text through its toString.
        	return "" + value;
        }
        return null;
    }
}
