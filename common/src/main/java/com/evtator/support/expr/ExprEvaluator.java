package com.evtator.support.expr;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Evaluates expressions over slots (named arrays of XML elements; the slot "" holds the context
 * element) and variables. A text starting with ':' is an XPath expression (the slots become its
 * variables); any other text is parsed by the expression language of {@link ExprParser}.
 * <p>
 * Functions: those defined by {@link #defFunctions(AXml)}, the global ones of
 * {@link #addGlobalFunction(String, Class)}, and the built-in <code>if, concat, string,
 * number, count, exists, empty, contains, starts-with, substring, string-length, upper-case,
 * lower-case, round</code>.
 */
public class ExprEvaluator {

    private static final Logger logger = Logger.getLogger(ExprEvaluator.class.getName());

    /** What {@link #evalExprEx(Expr)} returns when the expression found several values. */
    public static final String MULTIPLE_VALUES = "+++ multiple values +++";

    /**
     * Shared by all evaluators and threads, hence concurrent; it holds classes, not instances, so
     * a function with state gets one instance per evaluator.
     */
    private static final Map<String, Class<? extends CustomFunction>> globalFunctions =
            new ConcurrentHashMap<String, Class<? extends CustomFunction>>();

    /** The variables. */
    protected final Map<String, Object> refValueMap = new HashMap<String, Object>();

    /**
     * Insertion-ordered: getSlotNames lists slots in the order first put, and putting an existing
     * slot again keeps its place.
     */
    private final Map<String, AXml[]> slots = new LinkedHashMap<String, AXml[]>();
    private final Map<String, CustomFunction> customFunctions = new HashMap<String, CustomFunction>();
    private final Map<String, Function> definedFunctions = new HashMap<String, Function>();

    /** A function defined in XML: parameter names and body. */
    private static final class Function {
        final String[] params;
        final ExprNode body;

        Function(String[] params, ExprNode body) {
            this.params = params;
            this.body = body;
        }
    }

    private static final class ParsedExpr extends Expr {
        final ExprNode root;

        ParsedExpr(String text, ExprNode root) {
            super(text);
            this.root = root;
        }

        @Override
        public Object eval(ExprEvaluator evaluator) {
            // The path result is reduced to one value here: an empty one gives null, more than one
            // throws MultiValueException.
            return ExprNode.scalar(root.value(new ExprNode.Scope(evaluator, evaluator.getContextXml(), null)));
        }
    }

    /** Registers a function for all evaluators; each evaluator creates its own instance. */
    public static void addGlobalFunction(String name, Class<? extends CustomFunction> functionClass) {
        globalFunctions.put(name, functionClass);
    }

    /**
     * Parses an expression.
     *
     * @throws IllegalArgumentException on a syntax error
     */
    public static Expr parseExpr(String text) {
        return parseExpr(text, (String[]) null);
    }

    private static Expr parseExpr(String text, String[] definedIdents) {
        // The ':' is dropped before XPath parsing but kept in the text, so getText gives back what
        // was passed in.
        if (text.startsWith(":")) {
            return new XPathAdapterExpr(new XPathParser().parse(text.substring(1)), text);
        }
        return new ParsedExpr(text, new ExprParser(text, definedIdents).parse());
    }

    /**
     * Parses an expression; a syntax error goes to the handler and gives null (with a null handler
     * it is thrown).
     */
    public static Expr parseExpr(String text, ExprParseErrorHandler errorHandler) {
        return parseExpr(text, null, errorHandler);
    }

    /**
     * Like {@link #parseExpr(String, ExprParseErrorHandler)}; with definedIdents not null, a name
     * that is not among them is a syntax error.
     */
    public static Expr parseExpr(String text, String[] definedIdents, ExprParseErrorHandler errorHandler) {
        try {
            return parseExpr(text, definedIdents);
        } catch (RuntimeException e) {
            if (errorHandler == null) {
                throw e;
            }
            errorHandler.handleExprParseError(text, e);
            return null;
        }
    }

    /**
     * Whether two values are equal: null only equals null, numbers (and texts of numbers) compare
     * by value when one side is a number, booleans by truth, everything else by text.
     */
    public static boolean isEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        // If one side is a number and the other converts, they compare as doubles: "5.0" equals 5
        // and true equals 1. A non-numeric text falls through, so "abc" against 5 compares the
        // texts "abc" and "5".
        if (a instanceof Number || b instanceof Number) {
            Number x = ExprNode.toNumberOrNull(a);
            Number y = ExprNode.toNumberOrNull(b);
            if (x != null && y != null) {
                return x.doubleValue() == y.doubleValue();
            }
        }
        // Boolean against text compares truth: "yes" equals true, while "false" and "" equal
        // false.
        if (a instanceof Boolean || b instanceof Boolean) {
            return ExprNode.toBoolean(a) == ExprNode.toBoolean(b);
        }
        return ExprNode.toText(a).equals(ExprNode.toText(b));
    }

    /**
     * Defines the functions of a <code>functions</code> element: each child
     * <code>&lt;function name="..." params="a, b" value="..."/&gt;</code> (the body may also be the
     * text of the element; a leading '=' is dropped). The parameters are variables in the body.
     *
     * @throws IllegalArgumentException if a body has a syntax error
     */
    public void defFunctions(AXml functions) {
        // A later definition of a name replaces an earlier one; children lacking a name or a body
        // are skipped.
        for (AXml fn : functions.findAll()) {
            String name = fn.getAttr("name");
            String body = fn.getAttr("value");
            if (body == null) {
                body = fn.getTextValue();
            }
            if (name == null || body == null) {
                continue;
            }
            body = body.trim();
            if (body.startsWith("=")) {
                body = body.substring(1);
            }
            // Parameters may be separated by commas, blanks or both: "a, b" and "a b" both give
            // [a, b].
            String params = fn.getAttr("params", "").trim();
            // The body is parsed now with any name allowed; a syntax error stops the loop, and
            // functions defined before it stay defined.
            definedFunctions.put(name, new Function(params.isEmpty() ? new String[0] : params.split("\\s*[,\\s]\\s*"),
                    new ExprParser(body, null).parse()));
        }
    }

    /** Sets a variable. */
    public void setValue(String name, String value) {
        refValueMap.put(name, value);
    }

    /** Replaces all variables. */
    public void setAllVariables(Map<String, Object> variables) {
        // The entries are copied, so later changes to the argument map do not show here.
        refValueMap.clear();
        refValueMap.putAll(variables);
    }

    /** Sets a slot to one element; null removes the slot. */
    public void putXml(String slotName, AXml xml) {
        if (xml == null) {
            slots.remove(slotName);
        } else {
            slots.put(slotName, new AXml[] { xml });
        }
    }

    /** Sets a slot; null removes it. */
    public void putXmls(String slotName, AXml[] xmls) {
        if (xmls == null) {
            slots.remove(slotName);
        } else {
            // The array is stored as given, so changing it later changes the slot.
            slots.put(slotName, xmls);
        }
    }

    public void putAll(Map<String, AXml[]> xmls) {
        for (Map.Entry<String, AXml[]> e : xmls.entrySet()) {
            putXmls(e.getKey(), e.getValue());
        }
    }

    /** The elements of a slot, or null if there is no such slot. */
    public AXml[] getXmls(String slotName) {
        return slots.get(slotName);
    }

    /** The names of the slots. */
    public Iterable<String> getSlotNames() {
        // A copy, so callers may put or remove slots while iterating it.
        return new ArrayList<String>(slots.keySet());
    }

    /** Removes all slots and variables. */
    public void clear() {
        slots.clear();
        refValueMap.clear();
    }

    /** The first element of the slot "", or null. */
    AXml getContextXml() {
        AXml[] xmls = getXmls("");
        // An empty context slot counts as no context element.
        return xmls != null && xmls.length > 0 ? xmls[0] : null;
    }

    /** Called before each evaluation by {@link #evalExpr(Expr)} and {@link #evalExprEx(Expr)}. */
    protected void prepareEvaluation() {
    }

    /** Called after each evaluation by {@link #evalExpr(Expr)} and {@link #evalExprEx(Expr)}. */
    protected void evaluationFinished() {
    }

    /**
     * Evaluates an expression.
     *
     * @throws EvaluationError if it cannot be evaluated
     * @throws MultiValueException if several values were found where one was needed
     */
    public Object evalExpr(Expr expr) {
        // Runs before the try: if it throws, evaluationFinished is not called.
        prepareEvaluation();
        try {
            return expr.eval(this);
        } finally {
            evaluationFinished();
        }
    }

    /**
     * Like {@link #evalExpr(Expr)}, but returns {@link #MULTIPLE_VALUES} where that throws a
     * {@link MultiValueException}.
     */
    public Object evalExprEx(Expr expr) {
        try {
            return evalExpr(expr);
        } catch (MultiValueException e) {
            logger.fine(e.getMessage());
            return MULTIPLE_VALUES;
        }
    }

    Object callFunction(String name, ExprNode[] args, ExprNode.Scope scope) {
        // Lookup order is defined functions, then custom ones, then built-ins, so a defined
        // "concat" hides the built-in.
        Function fn = definedFunctions.get(name);
        if (fn != null) {
            if (args.length != fn.params.length) {
                throw new EvaluationError(name + ": " + fn.params.length + " arguments expected, " + args.length + " given");
            }
            // The body sees the parameters as its only locals, not the caller's locals, but keeps
            // the caller's context element.
            Map<String, Object> locals = new HashMap<String, Object>();
            for (int i = 0; i < args.length; i++) {
                // Arguments are evaluated in the caller's scope and not reduced, so a path
                // argument stays a sequence inside the body.
                locals.put(fn.params[i], args[i].value(scope));
            }
            return fn.body.value(new ExprNode.Scope(this, scope.context, locals));
        }
        CustomFunction custom = customFunction(name);
        if (custom != null) {
            // Set again before every call, as CustomFunction requires, since the instance is
            // cached per evaluator.
            custom.setEvaluatorContext(this);
            return custom.call(ExprNode.values(args, scope).toArray());
        }
        return builtin(name, args, scope);
    }

    private CustomFunction customFunction(String name) {
        CustomFunction fn = customFunctions.get(name);
        // A cached instance is reused even if the global registration has changed since.
        Class<? extends CustomFunction> c = globalFunctions.get(name);
        if (fn == null && c != null) {
            try {
                // Needs an accessible no-argument constructor; any reflective failure becomes an
                // EvaluationError.
                fn = c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new EvaluationError("cannot create function " + name, e);
            }
            customFunctions.put(name, fn);
        }
        return fn;
    }

    private static Object builtin(String name, ExprNode[] args, ExprNode.Scope scope) {
        // if, count, exists and empty evaluate their own arguments: if evaluates only the chosen
        // branch, and the others need the whole sequence, which values() would reduce to one value
        // or reject.
        if (name.equals("if")) {
            arity(name, args, 3, 3);
            return ExprNode.toBoolean(args[0].value(scope)) ? args[1].value(scope) : args[2].value(scope);
        }
        if (name.equals("count") || name.equals("exists") || name.equals("empty")) {
            arity(name, args, 1, 1);
            int n = ExprNode.seq(args[0].value(scope)).size();
            // count gives a Long; exists is n > 0 and empty is n == 0.
            return name.equals("count") ? (Object) (long) n : (Object) (name.equals("exists") == (n > 0));
        }
        // From here on each argument must be a single value; a path with several values throws
        // MultiValueException.
        List<Object> v = ExprNode.values(args, scope);
        if (name.equals("concat")) {
            StringBuilder sb = new StringBuilder();
            for (Object o : v) {
                sb.append(ExprNode.toText(o));
            }
            return sb.toString();
        }
        if (name.equals("string")) {
            arity(name, args, 1, 1);
            return ExprNode.toText(v.get(0));
        }
        if (name.equals("number")) {
            arity(name, args, 1, 1);
            return ExprNode.toNumber(v.get(0));
        }
        if (name.equals("round")) {
            arity(name, args, 1, 1);
            // Rounds half up and returns a Long: round(2.5) is 3, round(-2.5) is -2.
            return Math.round(ExprNode.toNumber(v.get(0)).doubleValue());
        }
        if (name.equals("string-length")) {
            arity(name, args, 1, 1);
            return (long) ExprNode.toText(v.get(0)).length();
        }
        if (name.equals("upper-case") || name.equals("lower-case")) {
            arity(name, args, 1, 1);
            String s = ExprNode.toText(v.get(0));
            // Without a locale argument these use the JVM default locale.
            return name.equals("upper-case") ? s.toUpperCase() : s.toLowerCase();
        }
        if (name.equals("contains") || name.equals("starts-with")) {
            arity(name, args, 2, 2);
            String s = ExprNode.toText(v.get(0));
            String t = ExprNode.toText(v.get(1));
            return name.equals("contains") ? s.contains(t) : s.startsWith(t);
        }
        if (name.equals("substring")) {
            arity(name, args, 2, 3);
            String s = ExprNode.toText(v.get(0));
            // Positions are 1-based and clamped: substring("hello", 2, 3) gives "ell"; a start
            // below 1 begins at the first character with the full length kept, and a length past
            // the end stops at the end.
            int start = Math.max(0, Math.min(s.length(), ExprNode.toNumber(v.get(1)).intValue() - 1));
            int end = args.length > 2 ? Math.min(s.length(), start + Math.max(0, ExprNode.toNumber(v.get(2)).intValue()))
                    : s.length();
            return s.substring(start, end);
        }
        throw new EvaluationError("unknown function '" + name + "'");
    }

    private static void arity(String name, ExprNode[] args, int min, int max) {
        if (args.length < min || args.length > max) {
            throw new EvaluationError(name + ": wrong number of arguments (" + args.length + ")");
        }
    }
}
