/*
 * Keeps the ordered list of schedule assets that are USER-relation children of a calendar asset,
 * registers them and the calendar with this object as owner, and tells observers when the list
 * changes. The constructor loads the children, sorts them by their stored sorting value or else by
 * name, registers everything and subscribes to asset events. A change event for the calendar or
 * any current schedule starts a RefreshAction, which reloads and then swaps in a new list through
 * SwingUtilities.invokeLater. Each swap or reorder is wrapped by PREPARE_FOR_UPDATE and UPDATE
 * events. move writes new sorting values back through an asset transaction, and removing the last
 * observer unregisters all assets and drops the listener.
 */
package com.evtator.client.javaclient.calendar;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ProgressWindow;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ScheduleStep;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class CalendarModel extends Observable implements AssetOwner {

	private static Logger logger = Logger.getLogger(CalendarModel.class.getName());

	/**
	 * Selects which start/end date pair of a step getMinimumStartDate and getMaximumEndDate read:
	 * actual, calculated deadline or calculated target.
	 */
	public enum DateType {
		TARGET_DATE, DEADLINE_DATE, ACTUAL_DATE
	}

	/**
	 * Arguments passed to observers; UPDATE is always sent from a finally block, so it follows
	 * PREPARE_FOR_UPDATE even when the change in between throws.
	 */
	public enum Event {
		PREPARE_FOR_UPDATE, UPDATE
	}

	private ApplicationSession appSession;
	private AssetRef assetRef;
	private boolean isDayModePref;
	/**
	 * Schedule children in display order; replaced wholesale by RefreshAction and reordered in
	 * place by move.
	 */
	private AssetRef[] scheduleAssetRefs;
	/**
	 * Non-null while subscribed to the asset manager; disable sets it to null so that addObserver
	 * can subscribe again.
	 */
	private AssetEventListener assetEventListener;
	private UpdateManager updateManager;
	private FilteredCachedTables filteredCachedTables;

	public CalendarModel(ApplicationSession appSession, AssetRef assetRef, boolean isDayModePref, FilteredCachedTables filteredCachedTables) {
		this.appSession = appSession;
		this.assetRef = assetRef;
		this.isDayModePref = isDayModePref;
		this.filteredCachedTables = filteredCachedTables;

		updateManager = new UpdateManager();
		scheduleAssetRefs = readChildAssetRefs();
		// Sorting reads each child's relation on the calendar asset, so the children must be
		// loaded before this call.
		scheduleAssetRefs = sortChildAssetRefs(scheduleAssetRefs);

		// register calendar asset
		assetRef.ensureRegistered(this, true);

		// register child schedule assets
		for (int i = 0; i < scheduleAssetRefs.length; i++) {
			scheduleAssetRefs[i].ensureRegistered(this, true);
		}

		// subscribe to asset events
		assetEventListener = new AssetEventListenerImpl();
		// Because the field is set here, addObserver does not add a second listener for the first
		// observer.
		JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);
	}

	public AssetRef getAssetRef() {
		return assetRef;
	}

	public AssetRef[] getScheduleAssetRefs() {
		return scheduleAssetRefs;
	}

	/**
	 * Reloads the calendar at its current ID and version through a synchronous LoadAssetsAction.
	 * When the result holds anything other than exactly one ref, or the action throws, the error
	 * is logged and the old reference is kept.
	 */
	private void readAssetRef() {
		long assetID = assetRef.getAsset().getId();
		int assetVersion = assetRef.getAsset().getVersion();
		AssetCacheKey primKey = new AssetCacheKey(assetID, assetVersion, -1);

		LoadAssetsAction action = new LoadAssetsAction(appSession, new AssetCacheKey[] { primKey });
		try {
			action.startExecution();
			AssetRef[] resultAssetRefs = action.getResultAssetRefs();
			if (resultAssetRefs.length == 1) {
				// The ref returned by ensureRegistered replaces assetRef, so later reads of child
				// relations use the newly loaded calendar.
				assetRef = resultAssetRefs[0].ensureRegistered(this, true);
			} else {
				logger.severe("Could not load calendar asset");
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Could not load calendar asset", t);
		}
	}
	
	/**
	 * Builds one cache key per USER child relation, loads all of them in one action and keeps only
	 * non-null results whose type has SCHEDULE as its main type. A load failure is logged and
	 * yields an empty array instead of an exception. The result keeps the loader's order; sorting
	 * is done separately by sortChildAssetRefs.
	 */
	public AssetRef[] readChildAssetRefs() {
		AssetRegistry assetRegistry = AssetRegistry.getInstance(appSession.getDatabaseName());

		List<AssetCacheKey> keyList = new ArrayList<>();
		for (ChildAssetRel assetRel : assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.USER)) {
			long childId = assetRel.getChildAsset();
			int childCurrVersion = assetRel.getChildCurrversion();
			if (childCurrVersion == -1) {
				childCurrVersion = 0;
			}
			keyList.add(new AssetCacheKey(childId, 0, childCurrVersion));
		}
		AssetCacheKey[] keys = keyList.toArray(new AssetCacheKey[keyList.size()]);
		LoadAssetsAction action = new LoadAssetsAction(appSession, keys);
		AssetRef[] childTempAssetRefs = null;
		try {
			action.startExecution();
			childTempAssetRefs = action.getResultAssetRefs();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Could not load child assets", t);
			childTempAssetRefs = new AssetRef[0];
		}

		List<AssetRef> childScheduleAssetRefList = new ArrayList<>();
		for (AssetRef assetRef : childTempAssetRefs) {
			if (assetRef != null) {
				if (Asset.AssetType.SCHEDULE.hasMainType(assetRef.getAsset().getType())) {
					childScheduleAssetRefList.add(assetRef);
				}
			}
		}
		
		AssetRef[] assetRefs = childScheduleAssetRefList.toArray(new AssetRef[childScheduleAssetRefList.size()]);
		for (int i = 0; i < assetRefs.length; i++) {
			// Only refs not yet registered to this owner are passed to register, and the ref that
			// register returns replaces the array entry.
			if (!assetRegistry.isRegistered(this, assetRefs[i])) {
				assetRefs[i] = assetRefs[i].register(this, true);
			}
		}

		return assetRefs;
	}

	/**
	 * If any child has a sorting value of zero or more, children are ordered by that value through
	 * a stable sort of their positions, so equal values, including negative ones, keep their
	 * loaded order. For example, sortings [2, -1, 0] give the order [1, 2, 0]. Otherwise children
	 * are sorted by name with the default-locale Collator. The name sort reorders the given array
	 * in place, while the value sort returns a new array.
	 */
	private AssetRef[] sortChildAssetRefs(AssetRef[] childAssetRefs) {
		boolean sortingSet = false;
		final int[] sorting = new int[childAssetRefs.length];
		for (int i = 0; i < childAssetRefs.length; i++) {
			ChildAssetRel childRel = getScheduleAssetRel(assetRef, childAssetRefs[i]);
			int s = childRel.getSorting();
			sorting[i] = s;
			if (s >= 0) {
				sortingSet = true;
			}
		}
		if (sortingSet) {
			final Integer[] scheduleIndices = new Integer[childAssetRefs.length];
			for (int i = 0; i < childAssetRefs.length; i++) {
				scheduleIndices[i] = i;
			}
			Arrays.sort(scheduleIndices, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					int s1 = sorting[o1.intValue()];
					int s2 = sorting[o2.intValue()];
					if (s1 < s2) {
						return -1;
					} else if (s1 > s2) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			AssetRef[] newScheduleAssetRefs = new AssetRef[childAssetRefs.length];
			for (int i = 0; i < newScheduleAssetRefs.length; i++) {
				newScheduleAssetRefs[i] = childAssetRefs[scheduleIndices[i]];
			}
			childAssetRefs = newScheduleAssetRefs;
		} else {
			// set default sorting by asset name
			final Collator collator = Collator.getInstance();
			Arrays.sort(childAssetRefs, new Comparator<AssetRef>() {
				@Override
				public int compare(AssetRef o1, AssetRef o2) {
					String name1 = o1.getAsset().getName();
					String name2 = o2.getAsset().getName();
					return collator.compare(name1, name2);
				}
			});		
		}
		return childAssetRefs;
	}

	/**
	 * Finds the USER relation from the calendar to the schedule. move calls it on the live
	 * calendar ref to read sorting and on a temporary ref to write it.
	 */
	private ChildAssetRel getScheduleAssetRel(AssetRef calendarAssetRef, AssetRef scheduleAssetRef) {
		return calendarAssetRef.getAsset().struct().getChildAssetRel(scheduleAssetRef.getAsset(), AssetTyping.AssetRelType.USER);
	}

	/**
	 * Returns null when there are no schedule steps. Steps without a start date are skipped.
	 */
	public Date getMinimumStartDate(DateType type) {
		Date minimumStartDate = null;
		for (int i = 0; i < scheduleAssetRefs.length; i++) {
			AssetRef childAssetRef = scheduleAssetRefs[i];
			for (ScheduleStep step : childAssetRef.getAsset().getAll(ScheduleStep.class)) {
				Date startDate = getStartDate(step, type);
				// The earliest non-null start across all schedules wins, whatever the schedule
				// order.
				if (startDate != null && (minimumStartDate == null || startDate.before(minimumStartDate))) {
					minimumStartDate = startDate;
				}
			}
		}
		return minimumStartDate;
	}

	/**
	 * Keeps the latest end date over every step of every schedule, each first passed through
	 * ScheduleUtil.getCorrectScheduleDate with the day-mode preference. Returns null when no step
	 * yields an end date.
	 */
	public Date getMaximumEndDate(DateType type) {
		Date maximumEndDate = null;
		for (int i = 0; i < scheduleAssetRefs.length; i++) {
			AssetRef childAssetRef = scheduleAssetRefs[i];
			for (ScheduleStep step : childAssetRef.getAsset().getAll(ScheduleStep.class)) {
				Date endDate = getEndDate(step, type);
				if (maximumEndDate == null || (endDate != null && maximumEndDate.before(endDate))) {
					maximumEndDate = endDate;
				}
			}
		}
		return maximumEndDate;
	}

	/**
	 * Start dates are returned as stored, unlike end dates. The default branch is reached only if
	 * a DateType constant has no case here.
	 */
	private Date getStartDate(ScheduleStep step, DateType type) {
		switch (type) {
			case ACTUAL_DATE:
				return step.getActualDateStart();
			case DEADLINE_DATE:
				return step.getDeadlineDateCalcStart();
			case TARGET_DATE:
				return step.getTargetDateCalcStart();
			default:
				throw new AssertionError("Unreachable");
		}
	}

	private Date getEndDate(ScheduleStep step, DateType type) {
		switch (type) {
			case ACTUAL_DATE : {
				Date d = step.getActualDateEnd();
				return ScheduleUtil.getCorrectScheduleDate(d, isDayModePref, appSession, filteredCachedTables);
			}
			case DEADLINE_DATE : {
				Date d = step.getDeadlineDateCalcEnd();
				return ScheduleUtil.getCorrectScheduleDate(d, isDayModePref, appSession, filteredCachedTables);
			}
			case TARGET_DATE : {
				Date d = step.getTargetDateCalcEnd();
				return ScheduleUtil.getCorrectScheduleDate(d, isDayModePref, appSession, filteredCachedTables);
			}
			default:
				throw new AssertionError("Unreachable");
		}
	}

	/**
	 * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
	 * come first; observers run on the calling thread.
	 */
	protected void fireModelEvent(Event event) {
		setChanged();
		notifyObservers(event);
	}

	/**
	 * Unregisters the current schedules and then runs a RefreshAction, reporting progress only
	 * when a window is given. scheduleAssetRefs itself stays unchanged until the action's run
	 * step.
	 */
	public void refresh(ProgressWindow progressWindow) {
		for (int i = 0; i < scheduleAssetRefs.length; i++) {
			scheduleAssetRefs[i].ensureUnregistered(this);
		}
		Action action = new RefreshAction(appSession);
		Progress progressListener = null;
		if (progressWindow != null) {
			progressListener = progressWindow.getProgressListener(action, false);
		}
		ActionManager.execute(action, progressListener);
	}

	private class RefreshAction extends Action implements Runnable {

		/**
		 * Written by execute and read by run; the invokeLater hand-off orders the write before the
		 * read.
		 */
		AssetRef[] newScheduleAssetRefs;

		RefreshAction(ApplicationSession appSession) {
			super(appSession);
		}

		public void execute() throws Throwable {
			// The calendar is reloaded first because the child loading and sorting steps read its
			// child relations, including their sorting values.
			readAssetRef();
			newScheduleAssetRefs = readChildAssetRefs();
			newScheduleAssetRefs = sortChildAssetRefs(newScheduleAssetRefs);
			SwingUtilities.invokeLater(this);
		}

		@Override
		public void run() {
			fireModelEvent(Event.PREPARE_FOR_UPDATE);
			try {
				// Each new schedule is registered here because refresh unregistered the old ones
				// before loading.
				scheduleAssetRefs = newScheduleAssetRefs;
				for (int i = 0; i < scheduleAssetRefs.length; i++) {
					scheduleAssetRefs[i].ensureRegistered(CalendarModel.this, true);
				}
			} finally {
				fireModelEvent(Event.UPDATE);
			}
		}

		@Override
		public String getDescription() {
			return appSession.getLocalizedString("readasset-progress2");
		}
	}

	/**
	 * Only change events are acted on. A change to the calendar or to any current schedule,
	 * matched by ID, triggers one refresh without a progress window, and the scan stops at the
	 * first match.
	 */
	private class AssetEventListenerImpl implements AssetEventListener {

		@Override
		public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
		}

		@Override
		public void assetsChanged(AssetRef[] assetRefs) {
			// if changed asset is calendar or schedule asset: refresh model
			for (int i = 0; i < assetRefs.length; i++) {
				if (assetRefs[i].isEqualID(assetRef)) {
					refresh(null);
					return;
				} else {
					for (int j = 0; j < scheduleAssetRefs.length; j++) {
						if (assetRefs[i].isEqualID(scheduleAssetRefs[j])) {
							refresh(null);
							return;
						}
					}
				}
			}
		}

		@Override
		public void assetsNew(AssetRef[] assetRefs) {
		}

		@Override
		public void assetsRemoved(AssetRef[] assetRefs) {
		}

	}

	/**
	 * Subscribes again only after disable has cleared the listener, so a model that lost all its
	 * observers starts listening again when a new one is added.
	 */
	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
		if (assetEventListener == null) {
			assetEventListener = new AssetEventListenerImpl();
			JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);
		}
	}

	/**
	 * Dropping the last observer disables the model: every asset registered to it is unregistered
	 * and the listener is removed.
	 */
	@Override
	public synchronized void deleteObserver(Observer o) {
		super.deleteObserver(o);
		if (countObservers() <= 0) {
			disable();
		}
	}

	@Override
	public synchronized void deleteObservers() {
		super.deleteObservers();
		disable();
	}

	private void disable() {
		AssetRegistry.unregisterAllAssetsOf(this);
		JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
		assetEventListener = null;
	}

	public void updateAsset(AssetRef tempAssetRef) {
		updateManager.updateAsset(tempAssetRef);
	}

	/**
	 * Sends sorting updates one at a time: a new request cancels any unfinished one before
	 * starting its own transaction. On an ERROR state it logs and refreshes the model, which
	 * reloads the stored sorting.
	 */
	private class UpdateManager implements ActionStateListener {
		private Action updateAction = null;

		public synchronized void updateAsset(AssetRef tempAssetRef) {
			if (updateAction != null && !updateAction.isFinished()) {
				updateAction.cancelExecution();
			}
			AssetTransaction assetTransaction = new AssetTransaction(appSession);
			// The asset application is chosen for the temporary calendar ref whose sorting values
			// were changed.
			AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
			// asset action code for the update
			AssetAction assetAction = assetApplication.createAssetAction(appSession, tempAssetRef,
					11);
			assetTransaction.add(assetAction);
			updateAction = assetTransaction;
			ActionManager.execute(assetTransaction, null, this);
		}

		@Override
		public void stateChanged(Action action, Action.ActionState newState) {
			if (Action.ActionState.ERROR.equals(newState)) {
				logger.severe("Calendar model: update of sorting fields failed");
				refresh(null);
			}
		}

		@Override
		public boolean invokeOnEDT() {
			return true;
		}

		@Override
		public boolean invokeAndWait() {
			return false;
		}
	}

	/**
	 * Shifts the selected rows one place up or down by swapping each with its neighbour; an empty
	 * selection throws on the first index read. Only the first (up) or last (down) index is
	 * checked against the edge. With ascending indices, up swaps in ascending order and down in
	 * descending order, so adjacent rows move as a block. For example, with four schedules,
	 * indices [1, 2] moved up give the order [1, 2, 0, 3].
	 */
	public void move(int[] selectedIndices, boolean up) {
		fireModelEvent(Event.PREPARE_FOR_UPDATE);
		boolean sortingChanged = false;
		try {
			if (up) {
				if (selectedIndices[0] > 0) {
					for (int i = 0; i < selectedIndices.length; i++) {
						int selectedIndex = selectedIndices[i];
						if (selectedIndex < scheduleAssetRefs.length) {
							AssetRef scheduleAssetRef = scheduleAssetRefs[selectedIndex];
							scheduleAssetRefs[selectedIndex] = scheduleAssetRefs[selectedIndex - 1];
							scheduleAssetRefs[selectedIndex - 1] = scheduleAssetRef;
						}
					}
					sortingChanged = true;
				}
			} else {
				if (selectedIndices[selectedIndices.length - 1] < scheduleAssetRefs.length - 1) {
					int last = Math.min(scheduleAssetRefs.length - 1, selectedIndices.length - 1);
					for (int i = last; i >= 0; i--) {
						int selectedIndex = selectedIndices[i];
						if (selectedIndex < scheduleAssetRefs.length) {
							AssetRef scheduleAssetRef = scheduleAssetRefs[selectedIndex];
							scheduleAssetRefs[selectedIndex] = scheduleAssetRefs[selectedIndex + 1];
							scheduleAssetRefs[selectedIndex+1] = scheduleAssetRef;
						}
					}
					sortingChanged = true;
				}
			}
		} finally {
			// UPDATE goes out before the sorting is written, so the view shows the new order even
			// if that write later fails.
			fireModelEvent(Event.UPDATE);
		}

		if (sortingChanged) {
			// Sorting is written on a temporary copy of the calendar, and only where the stored
			// value differs from the new position. For example, a schedule now at position 2 with
			// sorting 0 gets 2, while one at position 3 with sorting 3 is left alone. No
			// transaction is sent when every value already matches.
			AssetRef tempAssetRef = assetRef.createTempAssetRef();
			boolean sortingChanged2 = false;
			for (int i = 0; i < scheduleAssetRefs.length; i++) {
				ChildAssetRel childRel = getScheduleAssetRel(assetRef, scheduleAssetRefs[i]);
				int s = childRel.getSorting();
				if (s!=i) {
					ChildAssetRel tempChildRel = getScheduleAssetRel(tempAssetRef, scheduleAssetRefs[i]);
					tempChildRel.setSorting(i);
					sortingChanged2 = true;
				}
			}
			if (sortingChanged2) {
				updateAsset(tempAssetRef);				
			}
		}
	}
	
	/**
	 * Compares with AssetRef.equals, not the ID match the event listener uses; returns -1 when the
	 * schedule is not in the list.
	 */
	public int indexOf(AssetRef scheduleAssetRef) {
		for (int i = 0; i < scheduleAssetRefs.length; ++i) {
			AssetRef assetRef = scheduleAssetRefs[i];
			if (assetRef.equals(scheduleAssetRef)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isDayModePref() {
		return isDayModePref;
	}

	public ApplicationSession getAppSession() {
		return appSession;
	}
}
