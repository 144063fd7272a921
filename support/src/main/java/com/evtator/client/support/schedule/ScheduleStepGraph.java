/*
 * Builds a dependency graph of an asset's schedule steps and recomputes their calculated dates in
 * dependency order. The constructor adds one node per step, keyed by its step number, and an edge
 * from each step to every step ScheduleUtil.getNextSteps returns for it. calculate clears the
 * calculated dates, zeroes milestone durations, sorts the graph topologically, then runs
 * ScheduleUtil.check on each step in that order with one shared checked-number set and one set of
 * filtered tables. isSortable and getStepsSortedTopologically report the outcome of the last
 * calculate call.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.support.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleStepGraph {

	private static Logger logger = Logger.getLogger(ScheduleStepGraph.class.getName());

	private ApplicationSession appSession;
	private Asset asset;
	/**
	 * Passed on to ScheduleUtil.check for every step in calculate.
	 */
	private boolean isDayModePref;

	private DirectedGraph<Integer> graph;

	/** indicates wether the graph is sortable (acyclic) */
	private boolean isSortable = true;
	/** Sorted ScheduleSteps, only valid if graph isSortable */
	private ScheduleStep[] stepsSortedTopologically;

	public ScheduleStepGraph(ApplicationSession appSession, Asset asset, boolean isDayModePref) {
		this.appSession = appSession;
		this.asset = asset;
		this.isDayModePref = isDayModePref;
		graph = new DirectedGraph<Integer>();

		// add all nodes
		for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
			// All nodes go in before any edge, so an edge can name a step wherever it sits in the
			// asset's list.
			graph.addNode(step.getStepO());
		}
		// add all edges
		for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
			for (ScheduleStep nextStep : ScheduleUtil.getNextSteps(step)) {
				graph.addEdge(step.getStepO(), nextStep.getStepO());

			}
		}
	}


	public void calculate() {

		// all calculated dates are cleared first
		ScheduleUtil.clearCalculatedScheduleStepDates(asset);

		// set durations for milestones to 0 
		for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
			// Milestones get all ten target and deadline duration parts set to 0 before any date
			// is derived from them.
			if (step.isMilestone()) {
				step.setTargetDurationYear(0);
				step.setTargetDurationMonth(0);
				step.setTargetDurationDay(0);
				step.setTargetDurationHour(0);
				step.setTargetDurationMinute(0);
				step.setDeadlineDurationYear(0);
				step.setDeadlineDurationMonth(0);
				step.setDeadlineDurationDay(0);
				step.setDeadlineDurationHour(0);
				step.setDeadlineDurationMinute(0);
			}
		}

		// Set false first so a failing sort or step lookup leaves the graph marked unsortable; on
		// that path the sorted array is not replaced and no dates are recomputed, so callers
		// should check isSortable before using getStepsSortedTopologically.
		isSortable = false;
		try {
			// Any exception in this block, from sorting or from looking up a step by number, is
			// caught below.
			List<Integer> sortedStepNrList = graph.sortTopological();

			List<ScheduleStep> sortedStepList = new ArrayList<ScheduleStep>();
			for (int i=0; i<sortedStepNrList.size(); i++) {
				sortedStepList.add(ScheduleUtil.getScheduleStepWithStepNoEx(asset, sortedStepNrList.get(i)));
			}

			stepsSortedTopologically = sortedStepList.toArray(new ScheduleStep[sortedStepList.size()]);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while calculating schedule step graph", ex);
			return;
		}
		isSortable = true;


		// One set of filtered tables, built for the asset's domain access, is shared by every
		// check call.
		FilteredCachedTables filteredCachedTables =
				appSession.getFilteredCachedTableGenerator(new DomainAccess[] {asset.getDomainAccess()}, true, false);

		// The same set goes to every check call; in topological order each step is visited after
		// every step that has an edge to it.
		Set<Integer> checkedSet = new HashSet<Integer>();
		for (int i=0; i<stepsSortedTopologically.length; i++) {
			ScheduleUtil.check(stepsSortedTopologically[i], isDayModePref, appSession, checkedSet, filteredCachedTables);
		}
	}

	public boolean isSortable() {
		return this.isSortable;
	}

	public ScheduleStep[] getStepsSortedTopologically() {
		return this.stepsSortedTopologically;
	}

}
