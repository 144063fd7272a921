package com.evtator.support.xml.xpath;

/**
 * XSL functions usable in XPath expressions.
 */
public final class XslFunct {

    private XslFunct() {
    }

    /**
     * fn:system-property(name): the xsl: properties of this processor; other names go to
     * {@link #getEvtatorProperty(XPathContext, String)}, unknown ones give "".
     */
    public abstract static class AbstractFnSystemProperty implements XPathFunct.XPathFunction {

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(XPathFunct.FN_NS, "system-property", 1, 1) };
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            // The name is matched as written, so only the literal prefix "xsl" hits these cases;
            // any other spelling falls through to the application lookup.
            String name = XPathFunct.assureStringArgument(context, args[0]);
            switch (name) {
            case "xsl:version":
                return "2.0";
            case "xsl:vendor":
            case "xsl:product-name":
                return "com.evtator.support.xml.xpath";
            default:
                // A null from the application becomes "", so the function always returns a string.
                String v = getEvtatorProperty(context, name);
                return v == null ? "" : v;
            }
        }

        /** The value of a property of the application, or null when unknown. */
        protected abstract String getEvtatorProperty(XPathContext context, String propertyName);
    }
}
