/*
 * Exercises the expression evaluator over two XML contexts. The unnamed one is an asset with name,
 * pages and two features; the other is named nodeinfo. Each test parses text with parseExpr and
 * evaluates it. They cover attribute paths, variables, operators, defined and global functions,
 * multi-valued results, parse errors and the colon-prefixed XPath form.
 */
package com.evtator.support.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ExprEvaluatorTest {

    private ExprEvaluator ev;

    @Before
    public void setUp() throws Exception {
        ev = new ExprEvaluator();
        // The empty name makes this the default context, so paths such as @name need no prefix.
        ev.putXml("", CXmlUtil.parse("<asset name='Cover' pages='12'><feature key='a' value='1'/>"
                + "<feature key='b' value='2'/></asset>"));
        ev.putXml("nodeinfo", CXmlUtil.parse("<nodeinfo relevance='0.5'/>"));
    }

    private Object eval(String text) {
        return ev.evalExpr(ExprEvaluator.parseExpr(text));
    }

    @Test
    public void pathsSlotsAndVariables() {
        assertEquals("Cover", eval("@name"));
        // The predicate picks the feature with key b. feature[1] gives value 1 from the first
        // feature, so positions start at 1.
        assertEquals("2", eval("feature[@key = 'b'].@value"));
        assertEquals("1", eval("feature[1]@value"));
        assertEquals("0.5", eval("nodeinfo.@relevance"));
        ev.setValue("collectionId", "7");
        assertEquals("id=7", eval("'id=' + collectionId"));
        // A missing attribute evaluates to null.
        assertNull(eval("@missing"));
    }

    @Test
    public void operatorsAndFunctions() {
        // The attribute text 12 acts as a number here, and integer multiplication yields a Long; 5
        // / 2 below yields the Double 2.5.
        assertEquals(24L, eval("@pages * 2"));
        assertEquals(true, eval("@pages >= 12 and not(@name = 'x')"));
        assertEquals("Cover (12)", eval("concat(@name, ' (', @pages, ')')"));
        assertEquals("big", eval("@pages > 10 ? 'big' : 'small'"));
        assertEquals(2L, eval("count(feature)"));
        assertEquals(2.5, eval("5 / 2"));
        // substring takes a 1-based start and a length: "cover" from position 2 for 2 characters
        // is "ov".
        assertEquals("ov", eval("substring(lower-case(@name), 2, 2)"));
    }

    @Test
    public void definedAndGlobalFunctions() throws Exception {
        // The value after = is an expression over the declared parameters a and b.
        ev.defFunctions(CXmlUtil.parse("<functions><function name='label' params='a, b' value='=a + &quot;/&quot; + b'/></functions>"));
        assertEquals("Cover/12", eval("label(@name, @pages)"));
        ExprEvaluator.addGlobalFunction("twice", Twice.class);
        assertEquals("CoverCover", eval("twice(@name)"));
    }

    public static final class Twice implements CustomFunction {
        public Object call(Object[] args) {
            // Doubles a single String argument; when matchArgs rejects the arguments, the result
            // is null.
            return ExprEvaluatorUtil.matchArgs(args, new Class<?>[] { String.class }) ? (String) args[0] + args[0] : null;
        }

        public void setEvaluatorContext(ExprEvaluator evaluator) {
        }
    }

    @Test
    public void multipleValues() {
        Expr expr = ExprEvaluator.parseExpr("feature.@value");
        // Two features give two values: evalExprEx returns the MULTIPLE_VALUES marker, while
        // evalExpr throws MultiValueException.
        assertSame(ExprEvaluator.MULTIPLE_VALUES, ev.evalExprEx(expr));
        try {
            ev.evalExpr(expr);
            fail();
        } catch (MultiValueException e) {
            // expected
        }
    }

    @Test
    public void errors() {
        final List<String> errors = new ArrayList<String>();
        ExprParseErrorHandler handler = new ExprParseErrorHandler() {
            public void handleExprParseError(String exprText, Exception e) {
                errors.add(exprText);
            }
        };
        // A trailing operator and the name x, which is not among the listed variable names, both
        // fail to parse. parseExpr returns null in each case, and the handler collects both texts.
        assertNull(ExprEvaluator.parseExpr("@a + ", handler));
        assertNull(ExprEvaluator.parseExpr("collectionId + x", new String[] { "collectionId" }, handler));
        assertEquals(2, errors.size());
        try {
            // An unknown function fails at evaluation rather than at parse time, and the
            // EvaluationError names it.
            eval("nosuchfunction(1)");
            fail();
        } catch (EvaluationError e) {
            assertTrue(e.getMessage().contains("nosuchfunction"));
        }
    }

    @Test
    public void xpathExpression() {
        ev.setValue("search", "Co");
        // A leading colon makes the text an XPath expression, and $search reads the variable set
        // above.
        assertTrue(ExprEvaluator.parseExpr(":starts-with(@name, $search)") instanceof XPathAdapterExpr);
        assertEquals(Boolean.TRUE, eval(":starts-with(@name, $search)"));
    }
}
