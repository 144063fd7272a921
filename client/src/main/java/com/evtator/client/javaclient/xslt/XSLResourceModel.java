/*
 * Keeps the current asset selection and a list option of transformation resources, and fetches the
 * chosen transformation's HTML output from the server. loadOptions fills the option from the
 * cached ResourceAsset table with transformation-type resources that support text/html and pass a
 * filter bound to the selected asset. transform checks the chosen key against the same filter,
 * adds the HTML format key to the parameters, builds a service URL and reads the result as a
 * string over the session's RMI connection. Both do nothing unless exactly one asset is selected.
 */
package com.evtator.client.javaclient.xslt;

import com.evtator.client.support.applet.contenteditor.ServiceURLUtil;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.model.corpus.impl.ResourceAsset;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class XSLResourceModel {

    private AssetSelection selection;

    private ListItemOption<String> xslResourceOption = new ListItemOption<>();

    public void loadOptions(String storedValue) {
        AssetRef selectedAsset= getSelectedAsset();
        if (selectedAsset == null) {
            return;
        }
        // Read before setItems, so it tells whether a value existed before this reload.
        String lastSelection= xslResourceOption.getValue();
        CachedTable<ResourceAsset> ct = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class);
        ListItemOption.ItemList<String> items = new ListItemOption.ItemList<>();
        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter= createFilter();
        // get supported resources for the selection context
        for (ResourceAsset ra : ct.getRecords()) {
            // A resource is offered only if all three checks pass: transformation type prefix,
            // text/html support and acceptance by the filter for the selected asset.
            if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION) && ra.isSupportedMimetype("text/html")
                    && filter.accepts(ra)) {
                items.addValue(ra.getKey(), ra.getDisplayName());
            }
        }
        this.xslResourceOption.setItems(items);
        // The stored preference applies only when the option had no value yet and the key is in
        // the new list; e.g. on the first load after init, stored key "k1" is chosen if listed,
        // while later reloads ignore it.
        if (lastSelection == null && storedValue != null && this.xslResourceOption.getOptions().contains(storedValue)) {
            this.xslResourceOption.setValue(storedValue);
        }
    }

    /**
     * Returns "" when there is no single selected asset, no chosen key, no matching transformation
     * or a filter rejection; server failures propagate as exceptions.
     */
    public String transform(Map<String, String> params) throws Exception {
        String result= "";
        AssetRef selectedAsset= getSelectedAsset();
        if (selectedAsset == null) {
            return result;
        }
        String transformKey = xslResourceOption.getValue();
        if (transformKey != null) {
            ResourceAsset ra = findResourceAsset(transformKey);
            if (ra != null && createFilter().accepts(ra)) {
                String formatKey= ra.getFormatForMimetype("text/html");
                if (params == null) {
                    params= new HashMap<String, String>();
                }
                // The caller's map is changed in place; the format value is the one the resource
                // gives for text/html.
                params.put("format", formatKey);
                URL url= ServiceURLUtil.createURL(selectedAsset.getId(), transformKey, params);
                result= (String) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.STRING, url.toExternalForm()).getResult();
            }
        }
        return result;
    }

    /**
     * With no selected asset the filter stays unbound to any source asset.
     */
    private ResourceAsset.ResourceAssetFilter<ResourceAsset> createFilter() {
        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
        AssetRef selectedAsset= getSelectedAsset();
        if (selectedAsset != null) {
            filter.setSourceAsset(selectedAsset.getAsset());
        }
        return filter;
    }

    private AssetRef getSelectedAsset() {
        // Zero or several selected assets both count as no selection.
        if (selection != null && selection.size() == 1) {
            return selection.getAssets()[0];
        }
        return null;
    }

    /**
     * Returns the first transformation-type resource with this key; the mimetype is not checked
     * here, only in loadOptions.
     */
    private ResourceAsset findResourceAsset(String key) {
        CachedTable<ResourceAsset> ct = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class);
        for (ResourceAsset ra : ct.getRecords()) {
            if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION) && ra.getKey().equals(key)) {
                return ra;
            }
        }
        return null;
    }

    public ListItemOption<String> getXslResourceOption() {
        return xslResourceOption;
    }

    public AssetSelection getSelection() {
        return selection;
    }

    public void setSelection(AssetSelection selection) {
        this.selection = selection;
    }

}
