package com.evtator.support.service;

import java.util.ArrayList;
import java.util.List;

import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

/**
 * An event sent by the server, read from its element:
 * <pre>
 * &lt;event target="AssetEvent" method="changed" ccn="17" server="srv"&gt;
 *   &lt;param&gt;4711&lt;/param&gt;&lt;param&gt;2&lt;/param&gt;   (positional parameters)
 *   &lt;any-element .../&gt;                     (optional XML parameter)
 * &lt;/event&gt;
 * </pre>
 */
public class ServerEvent {

    private final String target;
    private final String method;
    private final int ccn;
    private final String serverName;
    private final List<String> params = new ArrayList<String>();
    private AXml xmlParam;

    /**
     * @param eventXml   the event element
     * @param serverName the server the event comes from; null to take the "server" attribute
     */
    public ServerEvent(AXml eventXml, String serverName) {
        this.target = eventXml.getAttr("target", "");
        this.method = eventXml.getAttr("method", "");
        // -1 when the attribute is not given.
        this.ccn = eventXml.getAttrInt("ccn", -1);
        // A given name takes precedence over the attribute; without either, the name is null.
        this.serverName = serverName != null ? serverName : eventXml.getAttr("server", null);
        for (AXml child = eventXml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            // Params keep document order. Other elements between them do not count toward the
            // index.
            if ("param".equals(child.getNodeName())) {
                params.add(child.getTextValue());
            } else if (xmlParam == null) {
                xmlParam = child;
            }
        }
    }

    public String getTarget() {
        return target;
    }

    public String getMethod() {
        return method;
    }

    /** The change counter of the server at the event, -1 if not given. */
    public int getCCN() {
        return ccn;
    }

    public String getServerName() {
        return serverName;
    }

    /** The parameter at the index, null if there is none. */
    public String getParam(int index) {
        // A negative index is not checked and throws IndexOutOfBoundsException from the list.
        return index < params.size() ? params.get(index) : null;
    }

    public int getParamInt(int index, int defaultValue) {
        return TypeConversion.toInteger(getParam(index), defaultValue);
    }

    public long getParamLong(int index, long defaultValue) {
        return TypeConversion.toLong(getParam(index), defaultValue);
    }

    /** The XML parameter, null if there is none. */
    public AXml getXmlParam() {
        return xmlParam;
    }

    @Override
    public String toString() {
        // For example, "ServerEvent[AssetEvent.changed[4711, 2], ccn=17]".
        return "ServerEvent[" + target + "." + method + params + ", ccn=" + ccn + "]";
    }
}
