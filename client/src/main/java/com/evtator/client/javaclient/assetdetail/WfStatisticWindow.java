package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowState;
import com.evtator.model.corpus.impl.WorkflowStep;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Shows a histogram for the Workflow-Status-Diagram and another for the Workflow-Diagram.
 * An item-changed event from the JComboBox causes the switching between the two diagrams.
 * The data is computed using the AssetTypedef- and WorkflowStep-Table.
 * Refreshes automatically.
 */

public class WfStatisticWindow extends AppFrame implements AssetEventListener, MouseMotionListener {

	private AssetRef[] assetRefs;                               // assets to be viewed in the statistic

	private JComboBox selectBox;                                // comboBox to switch between workflowStatus- and workflow-Diagram

    private WorkflowStatus workflowStatus;                      // diagram for the Workflow-Status-Stuff
    private WorkflowPanel workflow;                             // diagram fot the Workflow-Part
    private EScrollPane workflowScrollPane;
	private EScrollPane workflowStatusScrollPane;
    private Color unknownColor;                                 // color for workflow-step "unknown" and the state "unknown"

    private CachedTable<AssetTypedef> assetTypeDefTable;
    private CachedTable<WorkflowStep> workflowStepTable;
    private CachedTable<Workflow> workflowTable;
    private CachedTable<WorkflowState> workflowStateTable;

    private DefaultAssetManager assetManager;                   // needed to add Listener
    
    private List<AssetRef> assetTreeList;                  		// Asset-Tree with the loaded assets, so only important asset changes refresh the window

    /**
     * used for creating the tooltip for workflow-steps with miniature values
     */
    private List<SmallWfStep> smallWfStepList;                  
    private Point mousePos;                                     // used for creating the tooltip for workflow-steps with miniature values
    private int histogramBarHeight;                             // gives the height of the bars in the histograms (px)
    private int histogramBarWidth;                              // gives the length of the biggest bar in the histograms (px)
    private int yDistanceBetweenDiagrams;                       // gives the height of each diagram
    private int longestStateNameLength;                         // needed for the width of the legend for workflow-status
    private int longestAssetTypeNameLength;                     // needed for the width of the labels of the rows for workflow-status
    private int longestStepNameLength;                          // needed for the length of the listing/tooltip for workflow
    private int longestWorkflowNameLength;                      // needed for the width of the labels of the rows for workflow
    private int stringHeight;                                   // needed to know the exact y-position of the strings in the diagram
    private int xPos;                                           // this is the x position were the histogram "starts" without the labels
    private int yPos;                                           // the actual y-position where the next histogram-row starts

    private int upperSpace = 20;                                // space between the top and the first histogram-row
    private int assetTypeXPos = 10;                             // position of the workflow-/assettype-name from workflow-status-/workflow-diagram
    private int imageWidth;                                     // Width of the image_Strings + histogram + legend_rectangles + legend_strings
    private int imageHeight;                                    // Height of the whole image
    private int legendXGap = 10;                                // xGap for the examples of the colors and the text in the legend
    private int legendInGap = 20;                               // gap between the biggest string in the legend and the beginning of the examples in the legend
    private int legendBarLength = 80;                           // length of the example for the colors in the legend
    private int legendBarHeight = 15;                           // height of the example for the colors in the legend
    private int legendYGap = 30;								// space between the top and the first example in the legend
    private int topSpace = 20;                                  // space between scrollpane-top and the histogram
    
    private static String STRING_UNKNOWN = "";

    /**
     * Constructor, initializes window's fields and builds the UI. All components are created in the constructor, even
     * invisible ones to get their size.
     *
     * @param key
     * @param appSession
     * @param assetRefs contains the assets which will be viewed in the diagrams
     */
    protected WfStatisticWindow(String key, ApplicationSession appSession, AssetRef[] assetRefs) {
        super(key, appSession);
        this.assetRefs = assetRefs;
        assetTreeList = new LinkedList<AssetRef>();
        // The static label is reset by each new window to the session's localized text.
        STRING_UNKNOWN = appSession.getLocalizedString("wf-status-statistic-unknown");
        histogramBarHeight = 20;
        histogramBarWidth = 400;
        yDistanceBetweenDiagrams = 30;
        unknownColor = Color.GRAY;
        smallWfStepList = new LinkedList<SmallWfStep>();
        mousePos = new Point(0, 0);
        assetTypeDefTable = appSession.getCachedTables().getTable(AssetTypedef.class);
        workflowStepTable = appSession.getCachedTables().getTable(WorkflowStep.class);
        workflowStateTable = appSession.getCachedTables().getTable(WorkflowState.class);
        workflowTable = appSession.getCachedTables().getTable(Workflow.class);
        workflowStatus = new WorkflowStatus();
        workflow = new WorkflowPanel();
        // A non-null tooltip text registers the panel with Swing's tooltip manager, so
        // getToolTipText is asked on hover.
        workflow.setToolTipText("");
        // Mouse moves are recorded so the tooltip lookup knows the cursor position.
        workflow.addMouseMotionListener(this);
        workflowScrollPane = new EScrollPane(workflow);
		workflowStatusScrollPane = new EScrollPane(workflowStatus);
		AppletUtil.removeVisualMargin(workflowScrollPane);
		AppletUtil.removeVisualMargin(workflowStatusScrollPane);
        // Data is computed before the listener is added and the window shown, so the first paint
        // has content.
        computeData();
        assetManager = AbstractUIApplication.getInstance().getAssetManager();
        assetManager.addListener(this);
        setup();
        setVisible(true);
        fireWinCreated();
    }
    
    /**
     * This class iterates through the assets and creates a histogramInfo which consists of
     * WF_State-Id's mapped to a specific (repeated and therefore also existent) number of
     * AssetTypeDef's (which are the outer HashMap-Keys). This propagates a Histogram.
     *
     */
    class WorkflowStatus extends JPanel {
    	
    	private BufferedImage image;

        private HashMap<IdAndStep, Integer> stateMap = new HashMap<IdAndStep, Integer>();                // saves WF-Steps and WF-States already selected to avoid redundant call to the WF_Step-Cached-Table
        public TreeMap<String, HashMap<Integer, Integer>> histogramInfo = new TreeMap<String, HashMap<Integer, Integer>>();  // asset-type-name -> stateID -> number of occurrences
        private HashMap<Integer, Color> colorMap = new HashMap<Integer, Color>();                      // colors of the states (exists states only)
        private TreeMap<Integer, String> stateNameMap = new TreeMap<Integer, String>();                // saves names of the states (exists states only)

        /**
         * constructor, everything is already initialized
         */
        public WorkflowStatus() {
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                // Painted upperSpace down from the panel top, in addition to the rows' own
                // upperSpace offset.
                g.drawImage(image, 0, upperSpace, null);
            }
        }

        /**
         * Refreshes the window and computes new values in case of an asset change
         */
        public void refreshData() {
            try {
                image = createHistogram();
            } catch (Exception e) {
                logger.warning("Error computing workflowStatus diagram. " + e);
            }
            if (image != null) {
                // The preferred size follows the image, so the scroll pane can scroll over the
                // whole histogram.
                setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
            }
            repaint(); 
        }

        /**
         * This function exchanges the ids with wf-state-names and wf-state-colors
         */
        private boolean finishColorAndNameMaps() {

            // Walks the keys gathered by addHistogramInfo and only replaces values. The key set is
            // not changed during the loop. State -1 stands for assets with no known step and gets
            // the gray color and the localized "unknown" label.
            for (int state: workflowStatus.colorMap.keySet()) {
                if (state == -1) {                                                                               // do something for wf-steps with no state
                    colorMap.put(state, unknownColor);
                    stateNameMap.put(state, STRING_UNKNOWN);
                    continue;
                }
                // Every state other than -1 collected here must exist in the state table, because
                // its color and name are read directly.
                WorkflowState wfState = workflowStateTable.getEntry(WorkflowState.newPk(state));         // get displayname and colour information
                colorMap.put(state, wfState.getAWTColor());
                stateNameMap.put(state, wfState.getName());
            }
            return true;
        }

        /**
         * This function updates the histogramInfo with a certain wf-state and wf-type, which exist,
         * so that a histogram is computed
         */
        private void addHistogramInfo(String assetType, int state) {                                     // works with outer key: assetType, inner key: state

            String assetTypeName = assetTypeDefTable.getEntry(AssetTypedef.newPk(assetType)).getDisplayName();
            HashMap<Integer, Integer> hInfo = workflowStatus.histogramInfo.get(assetTypeName);
            // Records the state as a key with a null placeholder. finishColorAndNameMaps later
            // walks these keys and fills in the real color and name, so only states that actually
            // occur get a legend entry.
            workflowStatus.colorMap.put(state, null);

            if (hInfo == null) {                                                                          // key1 is new, create it
                hInfo = new HashMap<Integer, Integer>();
                hInfo.put(state, 1);
                workflowStatus.histogramInfo.put(assetTypeName, hInfo);
            }
            else {    

                if (hInfo.get(state) == null) {
                    hInfo.put(state, 1);
                }
                else {
                    hInfo.put(state, hInfo.get(state) + 1);
                }
                workflowStatus.histogramInfo.put(assetTypeName, hInfo);
            }
        }
        
        /**
         * This functions creates a histogram with all the wf-states on the x-axis and all the assettypedefs on y-axis
         */
        private BufferedImage createHistogram() throws Exception {
            // Throwaway 10x10 image, used only to get font metrics before the real size is known.
            BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();

            longestStateNameLength = 0;
            for (String name: stateNameMap.values()) {
                if (g2.getFontMetrics().stringWidth(name) > longestStateNameLength) {
                    longestStateNameLength = g2.getFontMetrics().stringWidth(name);
                }
            }                                                                                          // determine the longest wf-state-name-length in the legend

            longestAssetTypeNameLength = 0;
            for (String name: histogramInfo.keySet()) {
                if (g2.getFontMetrics().stringWidth(name) > longestAssetTypeNameLength) {
                    longestAssetTypeNameLength = g2.getFontMetrics().stringWidth(name);
                }
            }                                                                                          // determine the longest asset-type-length in the histogram

            // The font height is shared with the string positioning in both diagrams.
            stringHeight = g2.getFontMetrics().getHeight();

            xPos = longestAssetTypeNameLength + 20;
            // Width of the labels column, the bars, the legend gaps, the longest state name, the
            // legend swatch and margins. With labels 80px and states 60px:
            // 100+400+20+60+20+80+80+20 = 840.
            imageWidth = xPos + histogramBarWidth + (2 * legendXGap) + longestStateNameLength + legendInGap + longestAssetTypeNameLength + legendBarLength + 20;   // calculate necessary width for all the three rows
            // One row of yDistanceBetweenDiagrams per asset type plus margins. For 3 types this is
            // 20+90+50 = 160px.
            imageHeight = upperSpace + Math.max(histogramInfo.size() * yDistanceBetweenDiagrams, stateNameMap.keySet().size() * (legendBarHeight * 2) + (2 * legendYGap) - legendBarHeight * 2) + 50;

            bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);               // compute the image with correct dimensions
            g2 = bi.createGraphics();
            // Rows start upperSpace below the image top. The image itself is also drawn upperSpace
            // down, so the first bar sits 40px below the panel top.
            yPos = upperSpace;                                                                         // store the y-position, at which the strings start

            for (String assetType: histogramInfo.keySet()) {                                           // iterate over all row-names (assettypedef's)
                HashMap<Integer, Integer> map = histogramInfo.get(assetType);

                float full = 0;
                for (int state: map.keySet()) {
                    full += map.get(state);
                }                                                                                      // sum up all the occurrences of wf-states in the row
                g2.setColor(getForeground());                                                          // set the color to standard one to draw the string
                g2.drawString(assetType, assetTypeXPos, yPos + (histogramBarHeight / 2) + 5);          // drawing the assetType-String at the beginning of the-row-histogram
                int tempXPos = xPos;                                                                   // temporary, stores the beginning x-positions of the various wf-state bars
                for (int state: map.keySet()) {                                                        // iterate over all single bars of the row
                    g2.setColor(colorMap.get(state));                                                  // set wf-state-color
                    // full is a float so the share is a fraction and not integer division. With
                    // histogramBarWidth 400 and 3 of 4 assets in a state, the bar is 300px wide.
                    // Truncating each bar can leave a row a few pixels short of 400.
                    g2.fill3DRect(tempXPos, yPos, (int) (histogramBarWidth * (map.get(state) / full)), histogramBarHeight, true);
                    g2.setColor(Colors.getForegroundColor(g2.getColor()));
                    
                    String numberString = String.valueOf(map.get(state));
                    int numberStringWidth = g2.getFontMetrics().stringWidth(numberString);
                    // The count is drawn only when the bar is more than 5px wider than the text. A
                    // 12px-wide number needs a bar of at least 18px.
                    if ((int) (histogramBarWidth * (map.get(state) / full)) > (numberStringWidth + 5)) {              // drawing only if the bar is wide enough
                        // Centers the number horizontally in the bar and vertically within the bar
                        // height.
                        g2.drawString(numberString, tempXPos + ((int) (histogramBarWidth * (map.get(state) / full))) / 2 - numberStringWidth / 2, yPos - (histogramBarHeight - stringHeight) / 2 + stringHeight );
                    }
                    // Bars are placed side by side, so each row forms one stacked bar. The order
                    // follows the HashMap iteration order of the states.
                    tempXPos += (int) (histogramBarWidth * (map.get(state) / full));
                }
                yPos += yDistanceBetweenDiagrams;
            }

            // The legend starts right after the full bar width, so it never overlaps bars.
            createLegend(xPos + histogramBarWidth, upperSpace, g2);
            return bi;
        }

        /**
         * This function creates the legend for the workflowStatus-diagram
         */
        private void createLegend(int xPos, int yPos, Graphics2D g2) {

            xPos += 50;

            g2.setColor(Color.WHITE);
            // The frame height for n states is n*30 + 60 - 30, i.e. 30px per entry plus 30. Three
            // states give 120px.
            g2.draw3DRect(xPos - 0, yPos - 0, 0 + longestStateNameLength + legendBarLength + legendInGap + (2 * legendXGap), stateNameMap.keySet().size() * (legendBarHeight * 2) + (2 * legendYGap)-legendBarHeight * 2, false);

            yPos += legendYGap;
            // Iterates the colorMap keys. stateNameMap has the same keys, because both are filled
            // together in finishColorAndNameMaps.
            for (int state: colorMap.keySet()) {
                g2.setColor(getForeground());                                                        // black for states-names
                g2.drawString(stateNameMap.get(state), xPos + legendXGap , yPos);
                g2.setColor(colorMap.get(state));
                // The swatch is raised 15px (its height) so it sits on the text baseline used by
                // drawString.
                g2.fillRoundRect(xPos + legendXGap + longestStateNameLength+ legendInGap, yPos - 15 , legendBarLength, legendBarHeight, 10, 10);   // drawing the histogram of the single workflow-states
                // Each legend entry takes twice the swatch height, which leaves a gap equal to one
                // swatch between entries.
                yPos += (legendBarHeight * 2);
            }

        }

    }

    /**
     *  This class iterates through the assets and creates a histogramInfo which consists of
     *  (IdAndSteps[wf-ID/wf-step] -> number_of occurrences) to create a histogram for the Workflow-Page.
     *  For the unknown steps, IdAndStep is (-1, -1), and with that, the miniature column does not exist.
     */
    class WorkflowPanel extends JPanel {

        private HashMap<IdAndStep, Integer> idAndStepList = new HashMap<IdAndStep, Integer>();         // saves wf-IDs and steps (as an idAndStep) with the amount of occurrences
        private BufferedImage image;
        private HashMap<IdAndStep, Color> colorMap = new HashMap<IdAndStep, Color>();                  // colors of the steps
        private TreeMap<Integer, String> workflowNameMap = new TreeMap<Integer, String>();             // names of the workflows
        private HashMap<Integer, TreeMap<IdAndStep, String>> stepNameMap = new HashMap<Integer, TreeMap<IdAndStep, String>>();         // names of the steps with WF-IDs as keys
        
        /**
         * Constructor, everything is already initialized
         */
        public WorkflowPanel() {
        }

        @Override
        public Point getToolTipLocation(MouseEvent event) {                                            // place the tooltip easy to read
            for (SmallWfStep smallStep: smallWfStepList) {                                             // we need to know in which SmallWfStep-rectangle the mouse is
                if (smallStep.isInRec(event.getX(), event.getY())) {
                    return new Point(event.getX() + 20, event.getY() + 20);
                }
            }
            return new Point(0, 0);
        }

        @Override
        public String getToolTipText() {

            for (SmallWfStep smallStep: smallWfStepList) {                                             // we need to know in which SmallWfStep-rectangle the mouse is
                // Uses the position stored by mouseMoved, since this overload receives no event.
                if (smallStep.isInRec(mousePos.x, mousePos.y)) {
                    return smallStep.getTooltip();
                }
            }
            return null;
        }

        /**
         * This function is used to create a HashMap which saves how often a WF-ID and a WF-Step occurred
         */
        public void addIdAndStepToMap(IdAndStep idAndStep) {

            // Linear scan using equals. A pair already present is incremented, any other pair
            // starts at 1.
            for (IdAndStep idas: idAndStepList.keySet()) {
                if (idas.equals(idAndStep)) {
                    idAndStepList.put(idAndStep, idAndStepList.get(idAndStep) + 1);
                    return;
                }
            }
            idAndStepList.put(idAndStep, 1);
        }

        /**
         * This function collects the display names of the occurring workflows (with the WF-ID as key)
         * and the colors of the occurring wf-steps. It also maps all steps of the workflow step table
         * to their display names, grouped by WF-ID.
         */
        private boolean finishColorAndNameMaps() {

            for (IdAndStep idAndStep: idAndStepList.keySet()) {                                     // iterate through all different wfID-Step combinations

                int workflowId = idAndStep.getWorkflow();
                int workflowStepId = idAndStep.getWorkflowStep();
                // Only fully known pairs get a workflow name and step color here. The -1 entries
                // are added separately below.
                if ((workflowId != -1) && (workflowStepId != -1)) {                                                                                     // wfID / wfStepID
                		workflowNameMap.put(workflowId, workflowTable.getEntry(Workflow.newPk(workflowId)).getDisplayName());
                		colorMap.put(idAndStep, workflowStepTable.getEntry(WorkflowStep.newPk(workflowId, workflowStepId)).getAWTColor());
                }
            }

            // do something for asset-wf-steps with values -1|-1
            TreeMap<IdAndStep, String> tempMap = new TreeMap<IdAndStep, String>();
            // Gives the unknown pseudo workflow -1 its own step-name group and row label, so the
            // lookup in createHistogram finds them.
            tempMap.put(new IdAndStep(-1, -1), STRING_UNKNOWN);
            stepNameMap.put(-1, tempMap);
            workflowNameMap.put(-1, STRING_UNKNOWN);
            
            // Names for every step in the table are stored, not only the steps that occur. This
            // widens longestStepNameLength accordingly.
            for (WorkflowStep workflowStep: workflowStepTable.getRecords()) {
                int wfStep = workflowStep.getWfStep();
                int wfId = workflowStep.getWfId();
                String workflowStepName = workflowStep.getDisplayName();

                tempMap = stepNameMap.get(wfId);
                if (tempMap == null) {
                    tempMap = new TreeMap<IdAndStep, String>();
                    stepNameMap.put(wfId, tempMap);
                }
                
                tempMap.put(new IdAndStep(wfId, wfStep), workflowStepName);
            }

            return true;
        }

        /**
         * This function creates the histogram.
         */
        private BufferedImage createHistogram() throws Exception {

            BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            
            // determine the longest wf-step-name-length
            longestStepNameLength = 0;
            for (int i: stepNameMap.keySet()) {
	            for (String name: stepNameMap.get(i).values()) {
	                if (g2.getFontMetrics().stringWidth(name) > longestStepNameLength) {
	                    longestStepNameLength = g2.getFontMetrics().stringWidth(name);
	                }
             }        
            }
            longestWorkflowNameLength = 0;
            for (String name: workflowNameMap.values()) {
                if (g2.getFontMetrics().stringWidth(name) > longestWorkflowNameLength) {
                    longestWorkflowNameLength = g2.getFontMetrics().stringWidth(name);
                }
            }                                                                                          // determine the longest workflow-name-length in the histogram
            stringHeight = g2.getFontMetrics().getHeight();
            xPos = longestWorkflowNameLength + 20;
            imageWidth = xPos + histogramBarWidth + (2 * legendXGap) + legendInGap + longestWorkflowNameLength + 20;
            imageHeight = upperSpace + (workflowNameMap.size() * yDistanceBetweenDiagrams) + 50; 
            bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);              // compute the image with correct dimensions
            g2 = bi.createGraphics();
            yPos = upperSpace;                                                                         // store the y-position, at which the strings start

            boolean check = false;
            // workflowNameMap is a TreeMap, so rows are drawn in ascending workflow id. The -1
            // "unknown" row comes before any non-negative id.
            for (int wfID: workflowNameMap.keySet()) {                                                  // iterate over all occurring workflows

            	String workflowName = workflowNameMap.get(wfID);
            	
                float full = 0;                                                                        // float for the number of occurrences of the different single steps
                for (IdAndStep idAndStep: idAndStepList.keySet()) {
                    // Steps are grouped into a row by comparing the workflow display name, not the
                    // id.
                    if (workflowName.equals(workflowNameMap.get(idAndStep.getWorkflow()))) {                         // count only steps of the current workflow
                        full += idAndStepList.get(idAndStep);
                    }
                }

                // For the "unknown" row, check becomes true only if some counted pair maps to that
                // name. That decides whether its label is drawn and whether the row takes vertical
                // space. The comparison relies on STRING_UNKNOWN and this localized string being
                // the same text.
                outer: if (workflowName.equals(appSession.getLocalizedString("wf-status-statistic-unknown"))) { // check if "unknown" includes something. If not, its row is skipped
                		for (IdAndStep idAndStep: idAndStepList.keySet()) {
                			if (workflowName.equals(appSession.getLocalizedString("wf-status-statistic-unknown")) &&  workflowName.equals(workflowNameMap.get(idAndStep.getWorkflow()))) {
                        		check = true;
                        		break outer;
                        	}
                        }
                	}
                g2.setColor(getForeground());                                                          // set the color to standard one to draw the string
                if (workflowName.equals(appSession.getLocalizedString("wf-status-statistic-unknown"))) {
	                	if  (check) {
	                			g2.drawString(workflowName, assetTypeXPos, yPos + (histogramBarHeight / 2) + 5);          // drawing the workflow-name at the beginning of the-row-histogram
	                	}
                }
                else  {
                	g2.drawString(workflowName, assetTypeXPos, yPos + (histogramBarHeight / 2) + 5);          // drawing the workflow-name at the beginning of the-row-histogram
                }

                int tempXPos = xPos;                                                                   // temporary, stores the beginning x-positions of the various wf-step bars
                for (IdAndStep idAndStep: idAndStepList.keySet()) {                                       // iterate over all histogram bars of the row
	                    if (workflowName.equals(workflowNameMap.get(idAndStep.getWorkflow()))) {
		                    	// The -1 pair has no entry in colorMap, so the unknown bar is
		                    	// drawn with a null color.
		                    	g2.setColor(colorMap.get(idAndStep));                                      // set WF-Step -color
		                    g2.fill3DRect(tempXPos, yPos, (int) (histogramBarWidth * (idAndStepList.get(idAndStep)/full)), histogramBarHeight, true);
		                    g2.setColor(Colors.getForegroundColor(g2.getColor()));                     
		                    // The bar text is the step name with its count, e.g. "Draft (2)". It
		                    // doubles as the tooltip for narrow bars.
		                    String numberString = stepNameMap.get(idAndStep.getWfID()).get(idAndStep) + " (" + String.valueOf(idAndStepList.get(idAndStep)) + ")";            // the string written in the bar (stepName with occurrences in this workflow)
	                    int numberStringWidth = g2.getFontMetrics().stringWidth(numberString);
	                    if ((int) (histogramBarWidth * (idAndStepList.get(idAndStep)/full)) > (numberStringWidth + 5)) {              // drawing only if the bar is wide enough
	                        g2.drawString(numberString, tempXPos + (Math.round((histogramBarWidth * (idAndStepList.get(idAndStep)/full) / 2))) - numberStringWidth / 2, yPos - (histogramBarHeight - stringHeight) / 2 + stringHeight );
	                    }
	                    else {
	                        // Bars too narrow for their text are remembered with their rectangle
	                        // in image coordinates. Their text is then shown as a tooltip when the
	                        // mouse is over them.
	                        smallWfStepList.add(new SmallWfStep(new Rectangle(tempXPos, yPos, (int) (histogramBarWidth * (idAndStepList.get(idAndStep)/full)), histogramBarHeight), numberString));
	                    }
	                        tempXPos += (int) (histogramBarWidth * (idAndStepList.get(idAndStep)/full));
	                }
                }
		                // While check is still false, the current row does not advance yPos and
		                // check is switched on. In practice, an empty first "unknown" row uses no
		                // space, and every later row advances by yDistanceBetweenDiagrams.
		                if (!check)
		                {
		                check = true;
		                }
		                else { 
		                yPos += yDistanceBetweenDiagrams;
		                }
            }

            return bi;
        } 

        @Override
        protected void paintComponent(Graphics g) {

            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                // Drawn topSpace down, which is the offset isInRec adds to the stored rectangles.
                g.drawImage(image, 0, topSpace, null);
            }
        }

        /**
         * Refreshes the window and computes new values
         */
        public void refreshData() {
            try {
                image = createHistogram();
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
            if (image != null) {
                setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
            }
            repaint();

        }
    }

    /**
     * This class is used for the creation and retrieval of the small bars for an extremely low amount of items per wf-step
     */
    class SmallWfStep {

        private Rectangle rec;
        private String tooltip;

        /**
         * We only need the small wf-rectangle and a tooltip, containing information about the workflow-step
         */
        public SmallWfStep(Rectangle rec, String tooltip) {
            this.rec = rec;
            this.tooltip = tooltip;
        }

        public Rectangle getRec() {
            return rec;
        }

        public String getTooltip() {
            return tooltip;
        }

        /**
         * Determines if the given coordinates are located on a small bar
         * As the diagram starts with a gap from top of the window panel to the first histogram bar,
         * "topSpace" is added
         */
        public boolean isInRec(int x, int y) {
            // The rectangles are in image coordinates while the mouse is in panel coordinates,
            // hence the topSpace shift on y only. The strict comparisons exclude the rectangle
            // border.
            if ((rec.x < x) && ((rec.x + rec.width) > x) && ((rec.y + topSpace) < y) && ((rec.y + rec.height + topSpace) > y)) {
                return true;
            }
            return false;
        }

    }

    /**
     * This function uses the inner classes to call the computation of the workflowStatus- and workflow-diagram.
     */
    public void computeData() {

        // clear the list and map again, just to make sure, they are empty
        workflowStatus.stateMap = new HashMap<IdAndStep, Integer>();
        workflowStatus.histogramInfo = new TreeMap<String, HashMap<Integer, Integer>>();
        workflowStatus.colorMap = new HashMap<Integer, Color>();
        workflowStatus.stateNameMap = new TreeMap<Integer, String>();
        workflow.idAndStepList = new HashMap<IdAndStep, Integer>();
        workflow.colorMap = new HashMap<IdAndStep, Color>();
        workflow.workflowNameMap = new TreeMap<Integer, String>();
        workflow.stepNameMap = new HashMap<Integer, TreeMap<IdAndStep, String>>();
        workflow.idAndStepList = new HashMap<IdAndStep, Integer>();
        // The narrow-bar list is reset because createHistogram only ever appends to it.
        smallWfStepList = new LinkedList<SmallWfStep>();

        for (AssetRef aRef : assetRefs) {
            iterateAssetsRecursive(aRef);
        }															// recursively iterate through all assets and select important data

        // The name and color maps must be filled after all assets are analyzed and before the
        // histograms are drawn, since drawing reads them.
        workflowStatus.finishColorAndNameMaps();							// replace the ids with names in the maps and determine the color for the different wf-states
        workflow.finishColorAndNameMaps();
        workflowStatus.refreshData();										// refresh
        workflow.refreshData();

    }

    /**
     * This function iterates recursively through all assets and selects the values out of the assets and fills the maps.
     * Furthermore, it creates the assetTree for the refresh check.
     */ 
 	private void iterateAssetsRecursive(AssetRef assetRef) {

        // Every visited asset is recorded, so later change events for any asset in the tree
        // trigger a refresh.
        assetTreeList.add(assetRef);

        analyzeAsset(assetRef.getAsset());												// extract values from the current asset

        // Deduplicates child ids only within this one parent. A child reached through two
        // different parents is visited twice.
        List<Long> handledAssets = new LinkedList<Long>();								// contains every handled child asset to avoid loading it twice
        for (ChildAssetRel childRel : assetRef.getAsset().struct().getChildAssetRelIter())
        {
            // Only TARGET and ACTUAL child relations are followed. Other relation types are
            // ignored.
            if ((!handledAssets.contains(childRel.getChildAsset())) && ((childRel.getType() == AssetTyping.AssetRelType.TARGET) || (childRel.getType() == AssetTyping.AssetRelType.ACTUAL))) {
                handledAssets.add(childRel.getChildAsset());
                // Loads one child at a time and takes the first result. The result is null if
                // loading failed.
                AssetRef[] childRefs = loadAssetRefs(new AssetCacheKey[] { new AssetCacheKey(childRel.getChildAsset(), 0, 0)});
                if (childRefs != null) {
                    iterateAssetsRecursive(childRefs[0]);
                }
            }
        }
    }
    
    /**
     * This function adds the assets WF-Id and -step to the idAndStepList and counts multiple occurrences. Furthermore it creates the histogramInfo for the workflowStatus-diagram.
     */
    private void analyzeAsset(Asset asset) {
        int wfID = asset.getWfId();
        int wfStep = asset.getWfStep();
        IdAndStep idAndStep = new IdAndStep(wfID, wfStep);

        workflow.addIdAndStepToMap(idAndStep);                                                   // add idAndStep to the map to create the workflow-diagram

        // do something for asset-wf-steps with values -1|-1 (unknown)
        if (idAndStep.isUnknown()) {
            // Unknown assets are counted under the pseudo state -1 so they still get a bar in
            // their asset-type row.
            workflowStatus.addHistogramInfo(asset.getType(), -1);
        }
        // stateMap caches the state looked up for each (workflow, step) pair. Repeated pairs skip
        // the step-table lookup.
        if (workflowStatus.stateMap.containsKey(idAndStep)) {
            workflowStatus.addHistogramInfo(asset.getType(), workflowStatus.stateMap.get(idAndStep));
        }
        else {
            WorkflowStep workflowStep = workflowStepTable.getEntry(WorkflowStep.newPk(wfID, wfStep));
            // A pair with no matching workflow step adds nothing here, so such an asset only
            // appears in the workflow diagram.
            if (workflowStep != null) {
                workflowStatus.stateMap.put(idAndStep, workflowStep.getWfStateId());
                workflowStatus.addHistogramInfo(asset.getType(), workflowStatus.stateMap.get(idAndStep));
            }
        }
    }

    /**
     * Inner class. Used to manage the hash-keys, which are a wf-id and a wf-step
     */
    class IdAndStep implements Comparable<IdAndStep>{

        int[] values = new int[2];

        public IdAndStep(int wfID, int wfStep) {
            values[0] = wfID;
            values[1] = wfStep;
        }

        /**
         * Checks if two IdAndSteps consist of the same elements
         */
        public boolean equals(Object o) {
            if ((o instanceof IdAndStep)) {
                IdAndStep idas = (IdAndStep) o;
                if ((idas.values[0] == this.values[0]) && (idas.values[1] == this.values[1])) {
                    return true;
                }
            }
            return false;
        }

        public int getWorkflow() {
            return values[0];
        }

        public int getWorkflowStep() {
            return values[1];
        }

        /**
         * Checks if the important data of the IdAndSteps are "unknown"
         */
        public boolean isUnknown() {
            // A pair counts as unknown if either value is -1.
            if ((values[0] == -1) || (values[1] == -1)) {
                return true;
            }
            return false;
        }

        /**
         * This function creates a number by concatenating the decimal digits of wfID and wfStep.
         * It could be possible that there is no unique way, but with good expectations this does not affect the maps
         */
        public int hashCode() {
            // Steps of -1 all land in one bucket regardless of the workflow id.
            if (values[1] == -1) {
                return -1;
            }
            // Builds the hash by joining the decimal digits of both values, e.g. wfID 12 and step
            // 3 give 123. The pairs (1, 23) and (12, 3) therefore share a hash, but equals still
            // tells them apart. Any pair whose step is -1 hashes to -1.
            return Integer.parseInt(String.valueOf(values[0]) + String.valueOf(values[1]));
        }

        public int getWfID() {
            return values[0];
        }

        public int getWfStep() {
            return values[1];
        }

        public String toString() {
            return ("wf-id: " + values[0] + " / wf-step: " + values[1]);
        }

		@Override
		public int compareTo(IdAndStep o) {
			// Orders by workflow id, then by step. This matches equals, so the TreeMaps keyed by
			// IdAndStep keep one entry per pair.
			if (this.values[0] > o.values[0]) {
				return 1;
			}
			else if (this.values[0] < o.values[0]) {
				return -1;
			}
				if (this.values[1] > o.values[1]) {
				return 1;
			}
			else if (this.values[1] < o.values[1]) {
				return -1;
			}
			return 0;
		}
	}

    /**
     * Loads the assets from the server
     */
    private AssetRef[] loadAssetRefs(AssetCacheKey[] keyArray) {
        LoadAssetsAction action = new LoadAssetsAction(appSession, keyArray);
        AssetRef[] resultAssetRefs = null;
        try {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        }
        catch (Throwable t) {
            // On failure the error is logged and null is returned.
            logger.log(Level.SEVERE, "Could not load calendar asset", t);
        }
        return resultAssetRefs;
    }

    /**
     * Sets up the window's title and it's UI and adds a listener at the selection of the JComboBox
     */
    private void setup() {
        // set window layout
        getMainPane().setLayout(new BorderLayout());
        // These item strings are compared literally in boxListener, so both places must stay
        // identical.
        selectBox = new JComboBox(new String[] { "Workflow-Status", "Workflow" });
        selectBox.addItemListener(boxListener);
        JPanel boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        boxPanel.add(selectBox, BorderLayout.WEST);
        getMainPane().add(boxPanel, BorderLayout.NORTH);
        
        getMainPane().add(workflowStatusScrollPane, BorderLayout.CENTER);

        //setting up the window-title String
        String title = appSession.getLocalizedString("wf-status-statistic-title") + ": ";
        // Joins all asset names with ", ". The last one is appended without a separator.
        for (int i = 0; i < assetRefs.length - 1; i++) {
            title += assetRefs[i].getName() + ", ";
        }
        title += assetRefs[assetRefs.length - 1].getName();
        setTitle(title);

    }

    /**
     * This listener waits the change of the selected item in the selectBox and adds the appropriate scrollPanel
     */
    ItemListener boxListener = new ItemListener() 
    {
        public void itemStateChanged(ItemEvent e) {
    		
            getMainPane().remove(workflowScrollPane);
            getMainPane().remove(workflowStatusScrollPane);
            // Both panes are removed first so that exactly one is in the center after the switch.
            if ((((String) e.getItem()).equals("Workflow-Status"))) 
            {
                getMainPane().add(workflowStatusScrollPane);
            } 
            else 
            {
                getMainPane().add(workflowScrollPane);
            }
            // revalidate is needed after changing children, so the new pane is laid out before
            // repainting.
            getMainPane().revalidate();
            getMainPane().repaint();
    	}
	};


	@Override
    protected void cleanupOnClose() {
        // Unregisters the listeners so the closed window no longer receives asset events or combo
        // changes.
        super.cleanupOnClose();
        selectBox.removeItemListener(boxListener);
        assetManager.removeListener(this);

    }

    /**
     * determines if a window with these assets is already open and brings it to front, otherwise opens a new one
     */
    public static void getInstance(AssetRef[] assetRefs, ApplicationSession appSession) {

        // An open window is reused only when it shows the same asset ids in the same order.
        for (WfStatisticWindow win : WindowRegistry.getWindows(WfStatisticWindow.class)) {
            AssetRef[] winRefs = win.getAssets();
            boolean identical = false;
            if (assetRefs.length == winRefs.length) {
                identical = true; // assume equality, prove inequality
                for (int i = 0; i < winRefs.length; i++) {
                    if (assetRefs[i].getId() != winRefs[i].getId()) {
                        identical = false;
                        break;
                    }
                }
            }
            //if an identical window exist bring it to front
            if (identical) {
                win.toFront();
                return;
            }
        }
        new WfStatisticWindow("wf-statistic-window", appSession, assetRefs);
    }

    public AssetRef[] getAssets() {
        return assetRefs;
    }

    public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
    }

    public void assetsChanged(AssetRef[] assetRefs) {
        checkForRefresh(assetRefs);
    }

    public void assetsNew(AssetRef[] assetRefs) {
        checkForRefresh(assetRefs);
    }

    public void assetsRemoved(AssetRef[] assetRefs) {
        checkForRefresh(assetRefs);
    }

    /**
     * Checks if an asset has changed on which the window has to refresh
     */
    private void checkForRefresh(AssetRef[] changedAssets) {

        // Refreshes at most once per event, on the first changed asset found in the loaded tree.
        // Matching uses AssetRef.equals.
        for (AssetRef changedAsset : changedAssets) {
            for (AssetRef aRef : assetTreeList) {
                if (changedAsset.equals(aRef)) {
                    computeData();
                    return;
                }
            }
        }
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        // Only the latest position is kept. It is read when the tooltip text is requested.
        mousePos = new Point(e.getX(), e.getY());
    }

}
