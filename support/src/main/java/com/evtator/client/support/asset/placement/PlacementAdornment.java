package com.evtator.client.support.asset.placement;

public class PlacementAdornment {
	/** Weights of the match criteria for this placement (null if not set) */
	private int[] matchCriterionWeights;
	private boolean used;

	public int[] getMatchCriterionWeights() {
		return matchCriterionWeights;
	}
	public void setMatchCriterionWeights(int[] matchCriterionWeights) {
		this.matchCriterionWeights = matchCriterionWeights;
	}

	public boolean isUsed() {
		return used;
	}
	public void setUsed(boolean used) {
		this.used = used;
	}
}
