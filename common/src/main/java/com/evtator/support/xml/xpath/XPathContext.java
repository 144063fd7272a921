package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The context of an evaluation: the context item ({@link #value}), its position, the variables,
 * the locale and where xsl:message goes. Evaluations that change the focus work on a child
 * context that sees the variables of its parents.
 */
public class XPathContext {

    /** Receives the messages of xsl:message. */
    public abstract static class LoggingMessageWriter {
        public abstract void write(String message, Level level);
    }

    /** the context item: a node, an atomic value or a sequence */
    public Object value;
    public LoggingMessageWriter messageWriter;
    /**
     * Position and size are 1-based, as fn:position() and fn:last() expect. A fresh context is one
     * item, at position 1 of 1.
     */
    int position = 1;
    int size = 1;
    private final XPathContext parent;
    private Map<String, Object> variables;
    private Locale locale;
    /** where XSL instructions write their output */
    AXml output;
    XslExprImpl.XslStylesheet stylesheet;
    String mode;

    public XPathContext(AXml node) {
        this((Object) node);
    }

    public XPathContext(XPathNodes nodes) {
        this((Object) nodes);
    }

    private XPathContext(Object value) {
        this.value = value;
        this.parent = null;
    }

    /** A child context with another focus. */
    XPathContext(XPathContext parent, Object item, int position, int size) {
        this.parent = parent;
        this.value = item;
        this.position = position;
        this.size = size;
        // Message writer, output, stylesheet and mode are copied at creation, so a later change on
        // the parent does not reach this child. Locale and variables are looked up through the
        // parent instead.
        this.messageWriter = parent.messageWriter;
        this.output = parent.output;
        this.stylesheet = parent.stylesheet;
        this.mode = parent.mode;
    }

    /** The context item; a caller's sequence stands as its document node. */
    Object item() {
        return XPathType.bound(value);
    }

    /** A child scope with the same focus. */
    XPathContext scope() {
        // Variables set in this scope shadow outer ones of the same name and are not seen by the
        // parent. The focus is unchanged.
        return new XPathContext(this, value, position, size);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        // An unset locale comes from the nearest ancestor that has one, else the JVM default.
        return locale != null ? locale : parent != null ? parent.getLocale() : Locale.getDefault();
    }

    public void setVariable(String name, Object value) {
        // The map is created on the first binding.
        if (variables == null) {
            variables = new HashMap<>();
        }
        variables.put(name, value);
    }

    /** The value of the variable in this or an enclosing scope. */
    public Object getVariable(String name) {
        for (XPathContext c = this; c != null; c = c.parent) {
            // containsKey rather than get, so a variable bound to null is found and returns null
            // instead of throwing.
            if (c.variables != null && c.variables.containsKey(name)) {
                return c.variables.get(name);
            }
        }
        // An unbound name throws. hasVariable tests for it without throwing.
        throw new XPathException("variable not defined: $" + name);
    }

    boolean hasVariable(String name) {
        for (XPathContext c = this; c != null; c = c.parent) {
            if (c.variables != null && c.variables.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    /** xsl:message goes to the logger. */
    public void setLoggingMessageWriter(final Logger logger) {
        messageWriter = new LoggingMessageWriter() {
            @Override
            public void write(String message, Level level) {
                logger.log(level, message);
            }
        };
    }
}
