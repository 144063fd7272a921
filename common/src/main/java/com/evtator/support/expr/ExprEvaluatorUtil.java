package com.evtator.support.expr;

import java.util.Arrays;

/**
 * Helpers for {@link CustomFunction} implementations.
 */
public final class ExprEvaluatorUtil {

    private ExprEvaluatorUtil() {
    }

    /** Whether there is one argument per parameter type, each null or of that type. */
    public static boolean matchArgs(Object[] args, Class<?>[] params) {
        // Parameter types must be wrapper classes: isInstance on a primitive class such as
        // long.class is false for every argument. A null argument matches any type.
        if (args.length != params.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !params[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** The arguments of a function call match none of its signatures. */
    public static class IllegalArgsException extends EvaluationError {

        private static final long serialVersionUID = 1L;

        public IllegalArgsException(String function, Object[] args, Class<?>[][] signatures) {
            super(message(function, args, signatures));
        }

        private static String message(String function, Object[] args, Class<?>[][] signatures) {
            StringBuilder sb = new StringBuilder("illegal arguments for ").append(function).append(": (");
            for (int i = 0; i < args.length; i++) {
                // Shows the argument types, not the values, e.g. "(String, null)".
                sb.append(i > 0 ? ", " : "").append(args[i] == null ? "null" : args[i].getClass().getSimpleName());
            }
            sb.append("), expected one of:");
            for (Class<?>[] sig : signatures) {
                sb.append(' ').append(Arrays.toString(sig));
            }
            return sb.toString();
        }
    }
}
