/*
 * Shows, in a docked panel, the HTML text that a chosen transformation resource produces for the
 * single selected asset. init reads the config and the stored preference and hooks up selection
 * events, either as an application-wide listener or as a service registered in the context. It
 * then lays out the toolbar, the overlay-wrapped text field and the error label, loads the options
 * and runs a first transformation. Later asset selection changes and user changes of the transform
 * option both lead to performTransformation, which calls XSLResourceModel.transform through an
 * AsyncUIAction with a throbber overlay.
 */
package com.evtator.client.javaclient.xslt;

import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.overlay.DefaultOverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayManager;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.AsyncUIActionUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.preview.TextPageComponent;
import com.evtator.client.uisupport.util.ErrorLabel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Component that shows the HTML result of an XSL transformation resource
 * applied to the selected asset, in an overlayable panel.
 *
 * config parameters: "selection-mode" is "global" (default) or "context";
 * the attributes of a "transform" element are passed as parameters to the transformation.
 */
public class XSLResourceComponent extends AbstractDockableComponent implements OptionOwnerService, SelectionListener {

    // selected transform key for storing in prefs
    public static final String SELECTED_TRANSFORM_KEY = "selected-transform-key";

    // option name for XSLs supplied by the server for assets
    public static final String OPTION_KEY= "xslt-select-option";

    /**
     * With this mode, init listens on the application-wide selections and takes the current
     * AssetSelection at once; it is also the default when the config has no selection-mode.
     */
    public static final String SELECTION_GLOBAL= "global";

    /**
     * Any selection-mode other than SELECTION_GLOBAL, not only this one, makes init register this
     * component as a SelectionListener service in its context instead.
     */
    public static final String SELECTION_CONTEXT= "context";

    // text component for html output
    private TextPageComponent htmlField;

    /**
     * Wraps the overlay component built around htmlField; performTransformation attaches its
     * throbber here while a transformation runs.
     */
    private OverlayManager overlayManager;

    /**
     * Shows the message and stack trace of a failed transformation; it is cleared before each run
     * and on each new asset selection.
     */
    private ErrorLabel errorLabel;

    // selection mode for selection to add. Can be SELECTION_GLOBAL (=global, default) or SELECTION_CONTEXT (=context)
    private String selectionMode= SELECTION_GLOBAL;

    // parameters for the xsl transform, read from the config
    private Map<String, String> transformParams= new HashMap<String, String>();

    // restored value from preferences
    private String storedValue;

    // overall model of the transform component
    private final XSLResourceModel model;

    /**
     * Stays null until init creates it, and reloadOptions does nothing while it is null.
     */
    private XslOptionListener xslOptionListener;

    /**
     * Create a new XSLResourceComponent.
     */
    public XSLResourceComponent() {
        // BorderLayout lets init put the toolbar north, the overlay centre and the error label
        // south.
        super(new JPanel(new BorderLayout()));
        this.model = new XSLResourceModel();
    }
    /**
     * Initializes the XSLResourceComponent implementation.
     *
     * @param context
     *            the {@link ComponentContext} to use.
     * @exception Exception
     *                if initialization fails with an exception.
     */
    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        // With no config element, the defaults stay: global selection mode and an empty parameter
        // map.
        AXml config = context.getComponentInstanceDefinition().find("config");
        if (config != null) {
            selectionMode= config.getAttr("selection-mode", SELECTION_GLOBAL);
            AXml transformParamConfig= config.find("transform");
            if (transformParamConfig != null) {
                // Every attribute of the transform element becomes one name-value parameter, e.g.
                // an attribute lang="en" becomes the entry lang -> en.
                for (Node node : transformParamConfig.getAttributes()) {
                    transformParams.put(node.getNodeName(), node.getNodeValue());
                }
            }
        }

        // restored value from prefs
        storedValue= context.getInstancePreferences().getAttr(SELECTED_TRANSFORM_KEY);

        // In context mode the model starts with no selection, so loadOptions and transform do
        // nothing until a selectionChanged call arrives.
        AssetSelection selection= null;
        if (SELECTION_GLOBAL.equals(selectionMode)) {
            AbstractUIApplication.getInstance().getSelections().addSelectionListener(this);
            selection= AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);
        } else {
            context.registerService(SelectionListener.class, this);
        }

        // Lets other parts of the context fetch the transform option through getOption.
        context.registerService(OptionOwnerService.class, this);

        // The listener must exist before reloadOptions below, which skips all work while it is
        // null.
        xslOptionListener= new XslOptionListener();
        model.getXslResourceOption().addChangeListener(xslOptionListener);
        model.setSelection(selection);

        // create and add toolbar
        context.installToolbar(getComponent(), BorderLayout.NORTH);

        htmlField= new TextPageComponent("", true);
        DefaultOverlayComponent overlayComponent = new DefaultOverlayComponent(this.htmlField);
        overlayManager = new OverlayManager(overlayComponent);

        // topmost, in-the-middle component is the overlay component
        getComponent().add(overlayComponent, BorderLayout.CENTER);
        this.errorLabel= new ErrorLabel();
        getComponent().add(errorLabel, BorderLayout.SOUTH);

        // load the options
        reloadOptions();
        // Runs even when no asset is selected; the model then returns an empty string.
        performTransformation();
    }

    /**
     * Turns the option listener off while loadOptions rebuilds the items, so changing the list
     * does not start extra transformations; callers run performTransformation themselves
     * afterwards.
     */
    private void reloadOptions() {
        if (this.xslOptionListener != null) {
            this.xslOptionListener.setEnabled(false);
            this.model.loadOptions(this.storedValue);
            this.xslOptionListener.setEnabled(true);
        }
    }

    /**
     * Clears the old output and error first, so a failed or empty run never leaves stale HTML on
     * screen.
     */
    private void performTransformation() {
        htmlField.setText("");
        errorLabel.setError(null, null);
        AsyncUIAction asyncAction = new AsyncUIAction(getController().getAppWindow(), "transformation") {
            // Carries the result from execute to doInEventDispatchThread; if transform throws, it
            // is never set and the error goes to errorLabel instead.
            private Ref<String> result= Ref.create();

            @Override
            protected void execute() throws UserCancelledException, Throwable {
                try {
                    // transformParams is passed as it is, and the model puts "format" into this
                    // same map, so that key stays in it and is overwritten on every run, also
                    // overriding a "format" attribute from the config.
                    result.set(model.transform(transformParams));
                } catch (Exception e) {
                    errorLabel.setError(e.getMessage(), AppletUtil.getStackTraceAsString(e));
                }
            }

            @Override
            protected void doInEventDispatchThread() {
                htmlField.setText(result.get());
            }
        };
        // attach throbber
        AsyncUIActionUtil.attachThrobberOverlay(asyncAction, this.overlayManager);
        asyncAction.start();
    }

    @Override
    public void dispose() {
        super.dispose();
        model.getXslResourceOption().removeChangeListener(xslOptionListener);
        // Removes the application-wide listener only in global mode, mirroring how init added it.
        if (SELECTION_GLOBAL.equals(selectionMode)) {
            AbstractUIApplication.getInstance().getSelections().removeSelectionListener(this);
        }
    }

    @Override
    public IVar getOption(String key) {
        // Only OPTION_KEY is answered; any other key yields null.
        if (OPTION_KEY.equals(key)) {
            return this.model.getXslResourceOption();
        }
        return null;
    }

    @Override
    public void selectionChanged(Selection selection) {
        // Other selection types are ignored. The order matters: the model needs the new asset
        // before loadOptions can list its transformations, and transform reads the option value
        // that loadOptions may have restored.
        if (selection instanceof AssetSelection) {
            errorLabel.setError(null, null);
            model.setSelection((AssetSelection) selection);
            this.reloadOptions();
            performTransformation();
        }
    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        // Saves only when a transform is chosen; the key stored under SELECTED_TRANSFORM_KEY is
        // read back as storedValue by the next init.
        if (this.model != null && this.model.getXslResourceOption() != null && this.model.getXslResourceOption().getValue() != null) {
            getContext().getInstancePreferences().setAttr(SELECTED_TRANSFORM_KEY, this.model.getXslResourceOption().getValue());
        }
    }

    private class XslOptionListener implements VarChangeListener {

        private boolean enabled= true;

        /**
         * Called when the user picks another transform; while disabled by reloadOptions, the
         * change is dropped.
         */
        public void varChanged(IVar var) {
            if (this.enabled) {
                performTransformation();
            }
        }

        private void setEnabled(boolean value) {
            this.enabled= value;
        }

    }
}
