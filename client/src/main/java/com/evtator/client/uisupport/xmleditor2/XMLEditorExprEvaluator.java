/*
 * Wraps parsed expressions so they can sit in XML attributes and be evaluated on demand, and
 * evaluates them against the editor that is currently set as context. ExprWrapper keeps the parsed
 * Expr together with its source formula: eval and toString compute a value, while the serialize
 * methods write back the formula. The evaluator needs setContext before any evaluation or slot
 * access. Each evaluation loads that editor's variables into refValueMap and clears them when it
 * finishes, and slot reads and writes go straight to the context editor.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.expr.AsyncEvalExpr;
import com.evtator.support.expr.EvaluationError;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.AttributeWriter;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * XMLEditorExprEvaluator extends the generic flavored {@link ExprEvaluator} with XMLEditor specific information,
 * environment and usage.
 *
 */
public class XMLEditorExprEvaluator extends ExprEvaluator {

    private static final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.ExprEvaluator");

    /**
     * As an AttributeWriter the wrapper can stand as an attribute value, and it keeps the formula
     * so the attribute can be written back out unchanged.
     */
    public static class ExprWrapper implements AttributeWriter {

        private final Expr expr;
        private final String unparsedExpr;
        private boolean evalAsync;
        private ExprEvaluator evaluator;

        public ExprWrapper(Expr expr, String unparsedExpr) {
            this.expr = expr;
            this.unparsedExpr = unparsedExpr;
            this.evaluator = null;
        }

        public ExprWrapper(Expr expr, String unparsedExpr, ExprEvaluator evaluator) {
            this.expr = expr;
            this.unparsedExpr = unparsedExpr;
            this.evaluator = evaluator;
        }

        public Expr getExpr() {
            return expr;
        }

        public String getFormula() {
            return unparsedExpr;
        }

        public ExprEvaluator getEvaluator() {
            // The field is read on every call, so a later setEvaluator takes effect at once;
            // without one, the shared XMLEditor evaluator is used.
            return evaluator == null ? XMLEditor.getEvaluator() : evaluator;
        }

        public void setEvaluator(ExprEvaluator evaluator) {
            this.evaluator = evaluator;
        }

        public void setEvalAsync(boolean f) {
            evalAsync = f;
        }

        public boolean getEvalAsync() {
            return evalAsync;
        }

        public Callable<Object> createEvalAsyncCallable() {
            // Only valid when the wrapped expression is an AsyncEvalExpr; otherwise the cast
            // throws ClassCastException.
            return ((AsyncEvalExpr) expr).createEvalCallable(getEvaluator());
        }

        public Object eval() {
            Object result = evalIntern();
            // The message is built only when FINER is enabled, and an AXml result is logged as a
            // flat clone, not the full tree.
            if (logger.isLoggable(Level.FINER)) {
                if (result instanceof AXml) {
                    logger.finer("eval: " + unparsedExpr + " --> " + ((AXml) result).cloneMutableFlat());
                } else {
                    logger.finer("eval: " + unparsedExpr + " --> " + result);
                }
            }
            return result;
        }

        protected Object evalIntern() {
            try {
                Object result = getEvaluator().evalExprEx(expr);
                // The multi-value marker result is mapped to null and logged only at FINE level.
                if (result == "+++ multiple values +++") {
                    logger.fine("Multivalue encountered while evaluating " +
                            "expression '" + unparsedExpr + "'");
                    return null;
                }
                return result;
            } catch (EvaluationError e) {
                // Evaluation failures are logged and then fall through to return null, so callers
                // cannot tell a failed evaluation from a null result.
                logger.warning("Error while evaluating expression \"" + unparsedExpr + "\":");
                e.log(logger);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error while evaluating expression \"" + unparsedExpr + "\": " + e, e);
            }
            return null;
        }

        @Override
        public String toString() {
            // Every toString call evaluates the expression again, and a null or failed result
            // prints as an empty string.
            Object result = evalIntern();
            return result != null ? result.toString() : "";
        }

        public void writeEscapedAttr(Writer out, String qName) throws IOException {
            // The formula text is written, not the evaluated value, so saving and reloading keeps
            // the expression.
            CXmlUtil.writeEscapedAttr(out, null, qName, unparsedExpr);
        }

        public String serializeAttr() {
            return unparsedExpr;
        }

    }

    private XMLEditor currentXmlEditor;

    /**
     * Instantiates this evaluator - for use within {@link XMLEditor}.
     */
    XMLEditorExprEvaluator() {}

    /** {@inheritDoc} */
    @Override
    protected void prepareEvaluation() {
        // Fails when no context editor is set, and refValueMap is replaced with that editor's
        // variables at the start of each evaluation.
        Check.notNull(currentXmlEditor, "evaluation context (current XMLEditor) not set");
        refValueMap.clear();
        refValueMap.putAll(currentXmlEditor.getVariables());
        super.prepareEvaluation();
    }

    /** {@inheritDoc} */
    @Override
    protected void evaluationFinished() {
        // Clearing here means variables from one evaluation are not seen by code that runs after
        // it ends.
        refValueMap.clear();
        super.evaluationFinished();
    }

    /**
     * Set the current {@link XMLEditor} for evaluation.
     *
     * <em>Keep consistent with {@link XMLEditorServiceInterface#getSlot(String)}.</em>
     *
     * @param xmlEditor
     * @return previously stored {@link XMLEditor}
     */
    public XMLEditor setContext(XMLEditor xmlEditor) {
        // Returning the previous editor lets a caller restore it after a nested evaluation, e.g.
        // prev = setContext(ed); evaluate; setContext(prev).
        XMLEditor prev = currentXmlEditor;
        currentXmlEditor = xmlEditor;
        return prev;
    }

    /**
     * Returns the slot names of current context - this method does not place any content into slot.
     *
     * @return names of any currently existing slot
     */
    public Iterable<String> getSlotNames() {
        Check.notNull(currentXmlEditor, "evaluation context (current XMLEditor) not set");
        return currentXmlEditor.getSlotNames();
    }

    @Override
    public AXml[] getXmls(String slotName) {
        Check.notNull(currentXmlEditor, "evaluation context (current XMLEditor) not set");
        return currentXmlEditor.getSlot(slotName);
    }

    @Override
    public void putXml(String slotName, AXml xml) {
        Check.notNull(currentXmlEditor, "evaluation context (current XMLEditor) not set");
        // A single XML is stored as a one-element slot array.
        currentXmlEditor.putSlot(slotName, new AXml[]{xml});
    }

    public void removeXml(String slotName) {
        // Always throws; slots are changed through XMLEditor.putSlot instead.
        throw new UnsupportedOperationException("removeXml: Use XMLEditor.putSlot().");
    }

}
