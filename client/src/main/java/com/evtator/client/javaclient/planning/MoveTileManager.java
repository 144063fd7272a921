package com.evtator.client.javaclient.planning;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.Timer;

/**
 * Manager to bundle various move operations of tiles into one delayed commit.
 */
public class MoveTileManager {
	private static Logger logger = Logger.getLogger(MoveTileManager.class.getName());
	private final PlanningModel model;
	private Set<Tile> moveTiles = new HashSet<Tile>();
	private Set<AssetRef> changedAssets = new HashSet<AssetRef>();
	private Timer timer;
	public static final int COMMIT_DELAY_MS = 750;

	/**
	 * Instance of manager
	 * 
	 * @param model
	 *            (To be interacted with on commit,..)
	 */
	public MoveTileManager(PlanningModel model) {
		this.model = model;
	}

	/**
	 * Move specific Tile to another position and asset by 'X' and 'Y'
	 * 
	 * @throws PlanningException
	 *             If the model rejects the move
	 */
	public void moveTile(Tile tile, Rectangle2D mmRect, Tile targetTile) throws PlanningException {
		// The model applies the move and collects affected tiles and assets into the pending sets
		// without saving them.
		this.model.moveTileToWithoutSave(targetTile, tile, mmRect, moveTiles, changedAssets);

		if (timer != null) {
			logger.finer("Restart timer");
			this.timer.stop();
		}

		// Each move replaces the timer, so the commit runs only after 750 ms without a further
		// move; three moves 300 ms apart produce one commit about 750 ms after the last.
		this.timer = new Timer(COMMIT_DELAY_MS, new ActionListenerImpl());
		this.timer.setRepeats(false);
		this.timer.start();
	}

	/**
	 * Commit all changes to tiles, which were moved lately
	 */
	private void commit() {
		// Swing Timer fires on the event dispatch thread, so the pending sets are read there;
		// moves made on the same thread cannot interleave with the commit.
		this.model.storeTileChanges(moveTiles, changedAssets, null);

		// Cleared only after storing; if storeTileChanges throws, the sets keep their contents and
		// the timer reference stays set.
		this.timer = null;
		this.moveTiles.clear();
		this.changedAssets.clear();
	}

	/**
	 * Action for timer {@link #commit()}
	 */
	private class ActionListenerImpl implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			logger.finer("commit");
			commit();
		}
	}
}
