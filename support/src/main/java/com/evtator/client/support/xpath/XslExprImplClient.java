package com.evtator.client.support.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XslExpr;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslHelper;
import com.evtator.support.xml.xpath.XslParser;

import java.util.logging.Logger;

/**
 * implements the client-specific XSL expression (commands) for the expression
 * language
 */
public final class XslExprImplClient {

    private static final Logger logger = Logger.getLogger(XslExprImplClient.class.getName());

    /**
     * Registers client-specific XSL function handlers
     */
    public static void registerFunctions() {
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions", "create-command"), CsCreateCommandExprClient.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions", "command"), CsCommandExprClient.class);
    }

    /**
     * Client side handler of the cs:create-command instruction; it cannot be evaluated on client side.
     */
    public static final class CsCreateCommandExprClient extends XslExpr {

        /**
         * Constructor used by the XPath parser.
         * @param node  XML formatted expression for the command
         * @param parentExpr  the parent expression
         */
        public CsCreateCommandExprClient(AXml node, XPathExpr parentExpr) {
            // Registers this expression under its returning attribute in the parent, so later
            // references to that name resolve to this command.
            super(node, 1001 /*cs:create-command*/, parentExpr);

            String returning = xml.getAttr("returning");
            if (returning != null) {
                parentExpr.putVariable(returning, this);
            }
        }

        @Override
        public void addArgument(XPathExpr arg) {
            // Only cs:command children are accepted; any other child is rejected while parsing,
            // before evaluation.
            if (arg instanceof CsCommandExprClient) {
                args.add(arg);
            } else {
                throw new XPathException(xml, "expected cs:command");
            }
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Evaluation is not possible on the client; it logs a warning and yields null instead
            // of throwing, so the surrounding expression goes on.
            logger.warning("Cannot evaluate: " + "XSL function cs:create-command not implemented on client side");
            return null;
        }
    }

    /**
     * Client side handler of the cs:command instruction; it cannot be evaluated on client side.
     */
    public static final class CsCommandExprClient extends XslExpr {

        /**
         * Constructor used by the XPath parser.
         * @param node  XML formatted expression for the command
         * @param parentExpr  the parent expression
         */
        public CsCommandExprClient(AXml node, XPathExpr parentExpr) {
            // Like cs:create-command, a returning attribute binds this expression as a variable in
            // the parent.
            super(node, 1000 /*cs:command*/, parentExpr);

            String returning = xml.getAttr("returning");
            if (returning != null) {
                parentExpr.putVariable(returning, this);
            }
        }

        @Override
        public void addArgument(XPathExpr arg) {
            // Only xsl:with-param children are accepted as command parameters; anything else fails
            // parsing.
            if (arg instanceof XslExprImpl.XslWithParam) {
                args.add(arg);
            } else {
                throw new XPathException(xml, "expected xsl:with-param");
            }
        }

        @Override
        public Object evalImpl(XPathContext context) {
            logger.warning("Cannot evaluate: " + "XSL function cs:command not implemented on client side");
            return null;
        }
    }

}
