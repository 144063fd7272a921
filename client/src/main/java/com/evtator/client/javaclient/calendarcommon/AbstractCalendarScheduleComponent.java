package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.DefaultFilterServiceImpl;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.schedule.CalendarView;
import com.evtator.client.support.schedule.CalendarViewItemContainer;
import com.evtator.client.support.schedule.ViewColumnHeader;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.util.AssetEditPane;
import com.evtator.client.uisupport.util.CardLayoutPanel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.print.Pageable;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Abstract Base class for schedule and appointment component.
 */
public abstract class AbstractCalendarScheduleComponent extends AbstractDockableComponent implements HasPageable, 
            PrintDocumentCreator, AssetOwner, AppService, Refreshable, OptionOwnerService
{

    public static final String PROPERTY_ROOT_ASSET_REF = "assetRef"; 
    public static final String PROPERTY_READONLY = "readOnly"; 
    
    public static final String OPTION_TARGET = "target";
    public static final String OPTION_DEADLINE = "deadline";
    public static final String OPTION_ACTUAL = "actual";
    
    /** Target date option var. */
    public final BooleanOption targetOption = new BooleanOption(false);
    /** Deadline date option var. */
    public final BooleanOption deadlineOption = new BooleanOption(false);
    /** Actual date option var. */
    public final BooleanOption actualOption = new BooleanOption(false);
        
    /** If the understood asset is read only. */
    protected boolean isReadOnly;
    /** The current view mode. */
    protected Mode viewMode;
    /** The asset edit pane. */
    protected AssetEditPane assetEditPane;
    /** Main panel that holds different calendar view modes. */
    protected CardLayoutPanel mainPane;
    /** Calendar view component. */
    protected GraphicalCalendarView graphicalViewComponent;
    /** Tabular view component. */
    protected TabularCalendarView tabularViewComponent;
    /** Table view component. */
    protected ETable tableViewComponent;
        
    /** selection model of the edit or budget table */
    protected ListSelectionModel selectionModel = new DefaultListSelectionModel();
    private StateObservable stateObservable = new StateObservable();    
    
    /** selection model. */
    protected WritableAssetSelection assetSelection;
    
    /** Value if target date columns are displayed. */
    protected boolean showTarget = true;
    /** Value if deadline date columns are displayed. */
    protected boolean showDeadline = true;    
    /** Value if actual date columns are displayed. */
    protected boolean showActual = true;    

    private UserPreferencesListener userPrefsObserver; // reference hold to prevent gc

    protected DefaultFilterServiceImpl filterService;
    
    protected Set<String> filterScheduleStepTypes;
    
    protected boolean isDayModePref = false;
    
	protected ApplicationSession appSession;

    /**
     * Constructor, create empty panel
     */
    protected AbstractCalendarScheduleComponent() {
        super(new JPanel(new BorderLayout()));
        
    	// get app session 
        appSession = ApplicationSession.getSession();
    }
    
    public void init(ComponentContext context) throws Exception {

    	// Services
    	super.init(context);

        // get calendar or schedule preferences
        AXml prefs = getCalendarSchedulePreferenceXml(false);
        if (prefs != null){
            // A stored key that matches no Mode makes getValueFromKey throw and aborts init; a
            // missing attribute falls back to "all".
            viewMode = Mode.getValueFromKey(prefs.get("@view-mode", "all")); // default is view all
            // These fallbacks apply only when a preference element exists; with no element the
            // field initialisers leave all three flags true.
            showTarget = prefs.getBoolean("@view-target-date", true); // default is view target
            showDeadline = prefs.getBoolean("@view-deadline-date", false); // default is don't view deadline 
            showActual = prefs.getBoolean("@view-actual-date", false); // default is don't view actual date
        }
        
        // no preferences stored yet, fall back to view all
        if (viewMode == null)
            viewMode = AbstractCalendarScheduleComponent.Mode.GRAPHICAL_VIEW_ALL;

        // day mode prefs from schedule
        AXml schedulePrefs = appSession.getUserPreferences().getXml().find("schedule");
        if (schedulePrefs != null)
        	isDayModePref = schedulePrefs.getAttrBoolean("day-mode",false);
        
        // Registered as a service so that actions such as MoveUpDownUIAction can find this
        // component through the window.
        context.registerService(AbstractCalendarScheduleComponent.class, this);
    
        // The options are seeded before their listeners are attached, so this initial assignment
        // does not call the setters while the views are still null.
        targetOption.setValue(showTarget);
        deadlineOption.setValue(showDeadline);
        actualOption.setValue(showActual);
        
        context.registerService(OptionOwnerService.class, this);
        targetOption.addChangeListener(
            new VarChangeListener() {
            	@Override
                public void varChanged(IVar var) {
                    // The listeners call the setters, which touch both views, so the views must
                    // exist before any option changes after init.
                    setShowTarget(targetOption.getValue(Boolean.FALSE));
                }
            }
        );
        deadlineOption.addChangeListener(
            new VarChangeListener() {
            	@Override
                public void varChanged(IVar var) {
                    setShowDeadline(deadlineOption.getValue(Boolean.FALSE));
                }
            }
        );

        actualOption.addChangeListener(
            new VarChangeListener() {
            	@Override
                public void varChanged(IVar var) {
                    setShowActual(actualOption.getValue(Boolean.FALSE));
                }
            }
        );
        
        // panel
		assetSelection = new AssetSelectionImpl();
		// The selection is registered before the toolbar is installed.
		context.registerSelection(assetSelection);
        context.installToolbar(getComponent(), BorderLayout.NORTH);
                		    	
        // get editbox
        AssetRef assetRef = (AssetRef) getContext().getProperty(PROPERTY_ROOT_ASSET_REF);

        // create views
        graphicalViewComponent = new GraphicalCalendarView(this, prefs, assetRef.getAsset().getDomainAccess());
        tabularViewComponent   = new TabularCalendarView(this, prefs);

        // main panel
        mainPane = new CardLayoutPanel();
        mainPane.addCard(graphicalViewComponent, "graphical");
        mainPane.addCard(tabularViewComponent, "tabular");

        // Create an asset edit pane which combines the main view and the asset edit box
        assetEditPane= new AssetEditPane(getController().getAppWindow(), assetRef, mainPane);
            	                
        // A saved "table" mode has no calendar view mode, so the tabular card is shown directly
        // instead of going through setViewMode.
        if (viewMode.calendarViewMode == null) 
            mainPane.showCard("tabular");
            
        // observer for user preference changes
        userPrefsObserver = new UserPrefsObserver();
        appSession.getApplication().addUserPreferencesListener(userPrefsObserver);
        
        // filter service        
        filterService = new DefaultFilterServiceImpl(context, "schedule-step-filter", "search-schedule_steps", "dialog-schedule-filter", isOnlyFilterMode()){
            // refreshQuery is overridden as a no-op; filter changes reach this component through
            // the FilterServiceListener registered below.
            public void refreshQuery() {
            	// do nothing
            }
			};
        context.registerService(FilterService.class, filterService);
                
        // Requires filterService to be assigned on the line above, because it reads the current
        // filter from it.
        setupFilterScheduleStepTypes();
        
        // put mainPane to editor
        getComponent().add(mainPane);
        
        // get notified if filter has changed
        context.registerService(FilterServiceListener.class, new FilterServiceListener() {
			
        	public void filterChanged(FilterChangeEvent e) {
				// Only standard filter changes rebuild the filter types and the view; other filter
				// events are ignored.
				if (e.isStandardFilter())
					handleFilterChanged(e);
			}
		});

        //  register existing print document creator.
        context.registerService(PrintDocumentCreator.class, new PrintDocumentCreator() {
            @Override
			public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
                return AbstractCalendarScheduleComponent.this.createPrintDocument(action, isPDFDocument); 
            }
        });        
    }
    
    protected void handleFilterChanged(FilterChangeEvent e) {
		// The filter types are recomputed before setup so that setup sees the new set.
		setupFilterScheduleStepTypes();
		setup();
		
		// Filter has been changed, so it might be that the enabled
	    // state of the "Previous template" or "Next template" button
	    // changed.
	    AbstractWindow abstractWindow= getController().getWindow();
	    abstractWindow.getUIActionController().updateUIActions();
	}
    
    /**
     * Handles the transferred template, just as if the user copied the template
     * and pasted it into the graphical view.
     * 
     * @param transferable the transferable
     * @return true if template handled
     */
    public boolean handleTemplate(Transferable transferable)
    {
    	try
    	{
        	// Reading the asset id happens outside the async action, so a failure here is caught,
        	// logged and reported as false.
        	final long dragAssetId= TemplateUtil.getTransferredAssetId(transferable);
        	
        	AsyncUIAction action= new AsyncUIAction(this.getController().getAppWindow(), "Apply template")
        	{
        		@Override
                protected void execute() throws UserCancelledException, Throwable 
        		{
        			AssetRef dragAssetRef= LoadAssetsAction.loadAssetCurrVersion(this, dragAssetId, 0);
        			// The id is loaded with version 0 passed to loadAssetCurrVersion; a null
        			// result fails the action with this message.
        			Check.notNull(dragAssetRef, "drag asset with id {0} not found in database", new Object[]{dragAssetId});

        			ApplyTemplateAction applyTemplateAction= new ApplyTemplateAction(appSession, dragAssetRef, AbstractCalendarScheduleComponent.this.assetEditPane.getAssetRef(), AssetTyping.AssetRelSubType.USER, null);
        			executeNextEx(applyTemplateAction);
        		}
        	};
        	
        	action.start();
        	// True means the apply action was started, not that the template was applied.
        	return true;
    	}
    	catch (Exception e)
    	{
			logger.log(Level.WARNING, e.getMessage(), e);
    		return false;
    	}
    }

    /**
     * Get the graphical view component.
     * 
     * @return the graphical view component
     */
    public GraphicalCalendarView getGraphicalViewComponent() {
    	return graphicalViewComponent;
    }
    
    /**
     * Get the tabular view component.
     * 
     * @return the tabular view component
     */
    public TabularCalendarView getTabularViewComponent() {
    	return tabularViewComponent;
    }
    
    /**
     * Gets the current view mode.
     * 
     * @return The view mode.
     */
    public Mode getViewMode() {
        return viewMode;
    }

    /**
     * Sets the view mode.
     * <p>Shows the graphical view for calendar modes, otherwise the tabular view,
     * and notifies the state observers.
     * 
     * @param mode The mode to set.
     */
    public void setViewMode(Mode mode)
    {
    	viewMode = mode;
        // Only modes with a calendar view mode switch to the graphical card; TABULAR_VIEW has none
        // and shows the table.
        if (mode.calendarViewMode != null) {
            mainPane.showCard("graphical");
            graphicalViewComponent.setViewMode(mode.calendarViewMode);
        } else {
            mainPane.showCard("tabular");
        }
        stateChanged();
    }
    
    /**
     * Set the view mode of calendar views from other compoents
     * 
     * @param header the column setting
     */
    public void setViewMode(ViewColumnHeader header)
    {
    	graphicalViewComponent.setViewMode(header);
		// The mode is derived back from the graphical view's key, so a graphical key without a
		// matching Mode throws here.
		viewMode= Mode.getValueFromKey(graphicalViewComponent.getViewMode().key);
		stateChanged();
    }

    /**
     * Get flag if actual dates are shown
     * 
     * @return the flag showActual
     */
	public boolean isShowActual() {
		return showActual;
	}

	/**
     * @param showActual the flag if actual dates are shown 
     */
	public void setShowActual(boolean showActual) {
		this.showActual = showActual;
		graphicalViewComponent.setShowActual(showActual);
		tabularViewComponent.setShowActual(showActual);
	}
	
    /**
     * Get flag if deadline dates are shown
     * 
     * @return the flag showDeadline
     */
	public boolean isShowDeadline() {
		return showDeadline;
	}

	/**
     * @param showDeadline the flag if deadline dates are shown 
     */
	public void setShowDeadline(boolean showDeadline) {
		this.showDeadline = showDeadline;
		graphicalViewComponent.setShowDeadline(showDeadline);
		tabularViewComponent.setShowDeadline(showDeadline);
	}

	/**
     * Get flag if dates are shown
     * 
     * @return the flag showTarget
     */
	public boolean isShowTarget() {
		return showTarget;
	}

	/**
     * @param showTarget the flag if target dates are shown 
     */
	public void setShowTarget(boolean showTarget) {
		this.showTarget = showTarget;
		graphicalViewComponent.setShowTarget(showTarget);
		tabularViewComponent.setShowTarget(showTarget);
	}
	
	/**
	 * Returns whether the calendar component is read only.
	 */
	public boolean isReadOnly() {
	    return isReadOnly;
	}
	
	/**
	 * Selection model which is used in tabular views and handles up/down fuctions on items.
	 * 
	 * @return a selection model
	 */
	public ListSelectionModel getSelectionModel() {
		return selectionModel; 
	}
    
    /**
     * Notifies the state observers.
     */
    protected void stateChanged()
    {
    	// Observers such as MoveUpDownUIAction recompute their enabled state on each notification.
    	stateObservable.stateChanged();
    }
    
    public void addStateObserver(Observer observer) {
        stateObservable.addObserver(observer);
    }

    public void removeStateObserver(Observer observer) {
        stateObservable.deleteObserver(observer);
    }
    
    
	public void dispose() 
	{
		// The superclass is disposed first; the preferences below are still saved afterwards from
		// this component's fields and views.
		super.dispose();
		if (userPrefsObserver != null)
		{
	        appSession.getApplication().removeUserPreferencesListener(userPrefsObserver);
	        userPrefsObserver = null;
        }

		// Drops all observers, including any that did not unregister themselves.
		stateObservable.deleteObservers();
		
		// save calendar preferences
		AXml prefs = getCalendarSchedulePreferenceXml(true);		
		// viewMode is set in init whenever init ran, so its key can be written here.
		prefs.put("@view-mode", viewMode.key);
		graphicalViewComponent.savePrefs(prefs);
		tabularViewComponent.savePrefs(prefs);	
		savePrefs(prefs);
		
		assetEditPane.saveDividerLocation();
		
		filterService.dispose();
	}
	
	private void savePrefs(AXml prefs) {
		prefs.put("@view-target-date", showTarget);
		prefs.put("@view-deadline-date", showDeadline);
		prefs.put("@view-actual-date", showActual);
	}
	
    // Helper classes
    
    class StateObservable extends Observable 
    {
        public void stateChanged()
        {
            // Observable only notifies after setChanged, so both calls are needed.
            setChanged();
            notifyObservers();
        }        
    }

    /**
     * Returns this panel's preference XML.
     * @param create
     * @return the preference xml
     */
    public AXml getCalendarSchedulePreferenceXml(boolean create) {
        UserPreferences prefs = appSession.getUserPreferences();
        String elementName = getPreferenceElementName();
        AXml prefElement = prefs.getXml().find(elementName);
        // With create false this may return null; callers in init and isOnlyFilterMode check for
        // that.
        if (prefElement == null && create) prefElement = prefs.getXml().create(elementName);
        return prefElement;
    }

    /**
     * Returns general schedule preference XML element
     * @param create
     * @return the preference xml
     */
    public AXml getSchedulePreferenceXml(boolean create) {
        UserPreferences prefs = appSession.getUserPreferences();
        String elementName = "schedule";
        AXml prefElement = prefs.getXml().find(elementName);
        if (prefElement == null && create) prefElement = prefs.getXml().create(elementName);
        return prefElement;
    }

    /**
     * Rebuilds the tabular view and the edit pane when the window definitions have changed.
     */
    public void applicationEvent(ApplicationEvent event) {
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
        	tabularViewComponent.setup();
        	// Both setup calls are made: first the plain one, then one with the current item
        	// container.
        	tabularViewComponent.setup(getViewItemContainer());
        	tabularViewComponent.revalidate();
        	tabularViewComponent.repaint();
        	assetEditPane.setup();
        	assetEditPane.repaint();
        }
    }

    /**
     * @see com.evtator.client.support.print.HasPageable#getPageable(com.evtator.client.support.action.Action)
     */
    public Pageable getPageable(Action action) {
        // Whichever card is showing must implement HasPageable, or this cast fails.
        return ((HasPageable) mainPane.getCurrentCard()).getPageable(action);
    }

    /**
     * @see com.evtator.client.support.print.PrintDocumentCreator#createPrintDocument(com.evtator.client.support.action.Action, boolean)
     */
    public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
        // Whichever card is showing must implement PrintDocumentCreator, or this cast fails.
        return ((PrintDocumentCreator) mainPane.getCurrentCard()).createPrintDocument(action, isPDFDocument);
    }    
    
    public abstract AssetRef getAssetRef();
    
    /**
     * Open the selected items.
     */
    public abstract void openSelectedItems();
	
    /**
     * Returns preference node name
     *
     */
    public abstract String getPreferenceElementName();

	public abstract CalendarViewItemContainer getViewItemContainer();
	
	protected abstract void handleUserPrefsChanged();	
	
	public abstract void setup();
	
	public abstract CalendarViewItemContainer getPrintViewItemContainer();	

	private class UserPrefsObserver implements UserPreferencesListener
	{
        public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) 
        {
        	handleUserPrefsChanged();
        }
	}
	
	
	private void setupFilterScheduleStepTypes() {
		QueryFilter filter = filterService.getFilter();
		AXml filterXml = filter != null ? filter.getFilterXml() : null;
		// A null set means no filter is active, which differs from an empty set, where the filter
		// XML lists no schedule steps.
		if (filterXml == null){
			filterScheduleStepTypes = null;
		} else {
			filterScheduleStepTypes = new HashSet<String>();

			AXml nextTypeXml = filterXml.find("schedule_step");
			while (nextTypeXml != null) {
				AXml typeXml = nextTypeXml;
				// The next sibling is found before the current element is read, so the loop visits
				// every schedule_step element once.
				nextTypeXml = nextTypeXml.findNext("schedule_step");

				// A missing @type attribute may add a null entry, and duplicate types collapse in
				// the set.
				String typeID = typeXml.get("@type");

				filterScheduleStepTypes.add(typeID);				
			} // while 
		} // else
		logger.info("Set filter to " + filterScheduleStepTypes);
	}
	
	/**
	 * Get flag if filter is supposed to only filter. Default is false.
	 * @return boolean isOnlyFilterMode()
	 */
	private boolean isOnlyFilterMode() {
		AXml prefs = getCalendarSchedulePreferenceXml(false);
		if (prefs == null) return false;
		return prefs.getAttrBoolean("only-filter-mode", false);
	}
	
	public abstract Mode[] getViewModes();
    
    /**
     * Enumeration of view mode
     */
    public static enum Mode {
        
        // values
        GRAPHICAL_VIEW_DAY("day", CalendarView.Mode.CALENDAR_VIEW_DAY),
        GRAPHICAL_VIEW_WEEK("week", CalendarView.Mode.CALENDAR_VIEW_WEEK),
        GRAPHICAL_VIEW_MONTH("month", CalendarView.Mode.CALENDAR_VIEW_MONTH),
        GRAPHICAL_VIEW_ALL("all", CalendarView.Mode.CALENDAR_VIEW_ALL),
        /**
         * TABULAR_VIEW is recognised by its null calendar view mode, which is what the code tests
         * instead of the constant.
         */
        TABULAR_VIEW("table", null);
        
        /** Our key. */
        public final String key;
        public final CalendarView.Mode calendarViewMode;
        
        /** Enumerated members. */
        public static final Mode[] MODES = Mode.class.getEnumConstants();

        Mode(String key, CalendarView.Mode calendarViewMode) {
            this.key = key;
            this.calendarViewMode = calendarViewMode;
        }

        public static Mode getValueFromKey(String key) {
            // Null and unknown keys both throw rather than return a default.
            if (key == null)
                throw new IllegalArgumentException("Can't convert key: " + key);
            
            Mode[] consts = Mode.class.getEnumConstants();
            for (int ii=0; ii<consts.length; ii++)
                if (consts[ii].key.equals(key))
                    return consts[ii];
            throw new IllegalArgumentException("Can't convert key: " + key);                
        }
    }
    
    /**
     * Returns the "day-mode" flag read from the general schedule preferences.
     * 
     * @return True if the day mode preference is set, otherwise false.
     */
    public boolean isDayModePref()
    {
        return isDayModePref;
    }

    
	/**
     * Returns a value indicating if every item in this component
     * can be selected via a single "select-all" action.
     * @return boolean Returns True if the view item container holds at least one item.
     */
    public boolean canSelectAll() {
    	int itemCount = getViewItemContainer().getItemCount();
		return itemCount > 0;
    }
    
    
    public void selectAll() {		
    	int itemCount = getViewItemContainer().getItemCount();
		// With zero items this passes (0, -1); callers are expected to check canSelectAll first.
		getSelectionModel().addSelectionInterval(0, itemCount - 1);
    }
    
    /** Returns the current ApplicationSession
     * 
     * @return ApplicationSession
     */
	public ApplicationSession getSession() {
		return appSession;
	}


	@Override
	public IVar getOption(String key) {
        if (OPTION_TARGET.equals(key)) {
			return targetOption;
		} else if (OPTION_DEADLINE.equals(key)) {
			return deadlineOption;
		} else if (OPTION_ACTUAL.equals(key)) {
			return actualOption;
		} else {
		    // Unknown keys give null, not an exception.
		    return null;
		}
	}
	

}
