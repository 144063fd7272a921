/*
 * Dockable panel that shows the planning element table for the planning component taken from the
 * PlanningModel service. init looks up the model and installs the toolbar and a print service, but
 * the table itself is built lazily the first time the component turns visible. A
 * window-definitions event later swaps in a fresh table. The shared planningComponent field feeds
 * each table built, and key and mouse listeners clear the tree table's row selection.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.planning.elementtable.PlanningElementTable;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class ElementListPlanningComponent extends AbstractDockableComponent {

	public static final String COMPONENT_KEY = "planning-element-list";
	
	private PlanningComponent planningComponent = null;
	private PlanningElementTable planningElementTable;
	private KeyListener keyListener;
	private MouseAdapter mouseListener;

	public ElementListPlanningComponent() {
		super(new JPanel(new BorderLayout()));
	}
	
	@Override
	public void init(ComponentContext context) throws Exception {
		super.init(context);
		this.initPlanningModelAndComponent();
		context.installToolbar(getComponent(), BorderLayout.NORTH);
        // The print service reads the planningElementTable field at call time, so it prints
        // through whichever table is installed then, including one rebuilt by applicationEvent.
        context.registerService(PrintDocumentCreator.class, new PrintDocumentCreator() {
            @Override
            public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
                return planningElementTable.createPrintDocument(action, isPDFDocument);
            }
        });
	}
	
	private void initPlanningElementTable() {
		// Repeats the service lookup in case no PlanningModel was available when init ran; if it
		// is still absent, the table is built with a null planningComponent.
		if (planningComponent == null) {
			initPlanningModelAndComponent();
		}
		planningElementTable = new PlanningElementTable(planningComponent);
		planningElementTable.init();
		initListeners();
		// Added without a constraint, so BorderLayout places the table in the center, below the
		// toolbar installed at NORTH.
		getComponent().add(planningElementTable);
	}
	
	private void initPlanningModelAndComponent() {
		PlanningModel planningModel = getContext().getService(PlanningModel.class);
		if (planningModel != null) {
			planningComponent = planningModel.getPlanningComponent();
		}
	}
	
	private void initListeners() {
		//listener for unselect of rows
		keyListener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyReleased(KeyEvent e) {}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					planningElementTable.getTreeTable().clearSelection();
				}
			}
		};
		planningElementTable.getTreeTable().addKeyListener(keyListener);
		
		mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// rowAtPoint returns -1 when the press lands outside any row, so clicking on empty
				// space deselects.
				if (planningElementTable.getTreeTable().rowAtPoint(e.getPoint()) < 0) {
					planningElementTable.getTreeTable().clearSelection();
				}
			}
		};
		planningElementTable.getTreeTable().addMouseListener(mouseListener);
	}

	@Override
	public void componentStateChanged(ComponentState oldState, ComponentState newState) {
		// Builds the table only on a hidden-to-visible transition and only once; later visibility
		// changes leave the existing table alone.
		if (oldState.isVisible() != newState.isVisible() && newState.isVisible() && (planningElementTable == null)) {
			initPlanningElementTable();
		}
	}
	
	@Override
	public void applicationEvent(ApplicationEvent event) {
		if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey() && planningElementTable != null) {
			// The old table is removed and disposed before its replacement is made from the same
			// planningComponent; revalidate and repaint are needed because the panel's children
			// change while it may already be on screen.
			getComponent().remove(planningElementTable);
			planningElementTable.dispose();
			planningElementTable = new PlanningElementTable(planningComponent);
			planningElementTable.init();
			getComponent().add(planningElementTable);
			getComponent().revalidate();
			getComponent().repaint();
		}
	}

	public PlanningElementTable getPlanningElementTable() {
		return planningElementTable;
	}

	@Override
	public void dispose() {
		// The guard covers a component that was never shown, where no table or listeners exist.
		if (planningElementTable != null) {
			planningElementTable.getTreeTable().removeKeyListener(keyListener);
			planningElementTable.getTreeTable().removeMouseListener(mouseListener);
		}
	}
}
