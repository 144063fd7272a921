package com.evtator.client.javaclient.schedule;

import com.evtator.client.support.schedule.ScheduleStepCalendarViewItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Specialized transferable used for drag n drop an schedule step items.
 * 
 */
public class ScheduleStepTransferable implements Transferable {

	/** DataFlavor representing a schedule step object. */
    public static final DataFlavor SCHEDULE_STEP_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ScheduleStep"); 
    /**
     * Shared array returned directly by getTransferDataFlavors, so callers must not change it.
     */
    private static final DataFlavor[] flavors = { SCHEDULE_STEP_FLAVOR };

    private ScheduleComponent scheduleComponent;
    private ScheduleStepCalendarViewItem scheduleStepItem;
	
	/**
	 * Instantiates a new object.
	 */
	public ScheduleStepTransferable(ScheduleComponent scheduleComponent, ScheduleStepCalendarViewItem scheduleStepItem) {
		this.scheduleComponent = scheduleComponent;
		this.scheduleStepItem = scheduleStepItem;
	}


	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
 	public boolean isDataFlavorSupported(DataFlavor flavor) {
 		// JVM-local flavor: the transfer only works within the same JVM.
 		return flavor.equals(SCHEDULE_STEP_FLAVOR);
 	}

 	@Override
 	public Object getTransferData(DataFlavor flavor) {
		// No special implementation needed here
 		return this;
 	}

	/**
	 * Gets the schedule component.
	 * @return the scheduleComponent.
	 */
	public ScheduleComponent getScheduleComponent() {
		return scheduleComponent;
	}

	/**
	 * Gets the schedule step item.
	 * @return the schedule step item.
	 */
	public ScheduleStepCalendarViewItem getScheduleStepItem() {
		return scheduleStepItem;
	}

}
