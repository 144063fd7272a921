package com.evtator.client.javaclient.calendar;

import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.javaclient.schedule.ScheduleAssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.schedule.Calendar;
import com.evtator.client.support.schedule.CalendarViewItemContainer;
import com.evtator.client.support.util.ExprParseErrorHandlerImpl;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.TypeConversion;

import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

/**
 * Component of the calendar window: the schedules of a calendar asset as items of the graphical
 * and tabular calendar views. Selected schedules can be moved up and down (the new order is saved
 * in the calendar) and opened.
 */
public class CalendarComponent extends AbstractCalendarScheduleComponent implements Observer, Refreshable {
    private static final Logger logger = Logger.getLogger(CalendarComponent.class.getName());

    /** Name of the preference element of the calendar. */
    public static final String COMPONENT_KEY = "calendar";

    private CalendarModel model;
    private Calendar calendar;
    private FilteredCachedTables filteredCachedTables;

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        AssetRef assetRef = (AssetRef) context.getProperty(PROPERTY_ROOT_ASSET_REF);
        isReadOnly = TypeConversion.toBoolean(context.getProperty(PROPERTY_READONLY));
        // The cached tables are limited to the domain access of the calendar asset.
        filteredCachedTables = appSession.getFilteredCachedTableGenerator(
            new DomainAccess[] {assetRef.getAsset().getDomainAccess()}, true, false);
        model = new CalendarModel(appSession, assetRef, isDayModePref, filteredCachedTables);
        // Observes the model so that reloads and reorders rebuild the views through update.
        model.addObserver(this);
        // The tabular view is set up before setup() hands it the calendar.
        tabularViewComponent.setup();
        setup();
        String title = appSession.getLocalizedString(isReadOnly ? "windowcalendar-title-readonly" : "windowcalendar-title",
            assetRef.getAsset().getName());
        getContext().setTitle(title);
        getContext().setWindowTitle(title);
    }

    public CalendarModel getModel() {
        return model;
    }

    /** Builds the view items from the schedules of the model and shows them. */
    @Override
    public void setup() {
        // Each setup builds a new Calendar from the current schedule order and replaces it in both
        // views.
        calendar = createCalendar(false);
        graphicalViewComponent.setup(calendar);
        tabularViewComponent.setup(calendar);
        stateChanged();
    }

    private Calendar createCalendar(boolean printMode) {
        // Print mode gets no selection model, so printed items show no selection.
        return new Calendar(model.getScheduleAssetRefs(), appSession, isDayModePref, printMode ? null : selectionModel,
            filterScheduleStepTypes, printMode, new ExprParseErrorHandlerImpl(new LogErrorHandler(logger)), filteredCachedTables);
    }

    /** The model reloads or reorders its schedules: the views follow after the update. */
    public void update(Observable o, Object event) {
        // Other events are ignored.
        if (CalendarModel.Event.UPDATE.equals(event)) {
            setup();
        }
    }

    @Override
    public AssetRef getAssetRef() {
        // Null before init has created the model.
        return model != null ? model.getAssetRef() : null;
    }

    @Override
    public CalendarViewItemContainer getViewItemContainer() {
        return calendar;
    }

    @Override
    public CalendarViewItemContainer getPrintViewItemContainer() {
        // Each print gets a new calendar, separate from the one shown.
        return createCalendar(true);
    }

    @Override
    protected void handleUserPrefsChanged() {
        setup();
    }

    /** Indices of the selected items, ascending. */
    public int[] getSelectedIndices() {
        return selectionModel.getSelectedIndices();
    }

    /** Moves the selected schedules one place up or down; they stay selected. */
    public void move(boolean up) {
        int[] selected = getSelectedIndices();
        // Nothing is moved in a read-only calendar or without a selection.
        if (isReadOnly || selected.length == 0) {
            return;
        }
        int last = calendar.getItemCount() - 1;
        // The selection moves as a block, so nothing moves if it touches the edge. Example: [0, 3]
        // moved up stays as it is.
        if (up ? selected[0] == 0 : selected[selected.length - 1] == last) {
            return;
        }
        model.move(selected, up);
        // The indices shift by one, so the selection is set again at the new places. Example: [2,
        // 5] moved up becomes [1, 4].
        selectionModel.clearSelection();
        for (int index : selected) {
            int moved = up ? index - 1 : index + 1;
            selectionModel.addSelectionInterval(moved, moved);
        }
    }

    /** Opens the selected schedules in schedule windows (read only in a read only calendar). */
    @Override
    public void openSelectedItems() {
        ScheduleAssetApplication scheduleApp = (ScheduleAssetApplication) AssetApplicationManager.getInstance()
            .getAssetApplication(ScheduleAssetApplication.APPLICATION_ID);
        AssetRef[] schedules = model.getScheduleAssetRefs();
        for (int index : getSelectedIndices()) {
            // Skips indices beyond the schedules of the model.
            if (index < schedules.length) {
                scheduleApp.checkout(schedules[index], null, true);
            }
        }
    }

    @Override
    public String getPreferenceElementName() {
        return COMPONENT_KEY;
    }

    @Override
    public Mode[] getViewModes() {
        return Mode.MODES;
    }

    public boolean isRefreshable() {
        return true;
    }

    public void refresh() {
        model.refresh(null);
    }

    @Override
    public void dispose() {
        // Stops model updates from setting up a disposed component again.
        model.deleteObserver(this);
        super.dispose();
    }
}
