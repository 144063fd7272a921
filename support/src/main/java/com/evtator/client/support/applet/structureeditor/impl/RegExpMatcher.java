/*
 * Builds regular expressions over token names, compiles them into a nondeterministic automaton and
 * checks token lists against it. The static factories assemble a tree of expression nodes and fold
 * away none and empty parts where they can. Each node reports whether it accepts nothing or the
 * empty sequence, which tokens may start or occur in it, and its fixed sequence. Each node also
 * prints itself with as few parentheses as its binding allows. createMatcher wires the tree into
 * an NFA whose states are integers and whose state sets are BitSets, and REMatcher then walks a
 * token list through the epsilon-closed set of current states, reporting the first unexpected
 * token or the tokens still missing. The any expression and the shared empty expression get
 * dedicated matchers that bypass the automaton.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.util.Fct;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * A regular expression matcher for the structure editor.
 */
public class RegExpMatcher {

    /**
     * Rendering starts at bind strength 0, so the outermost expression is never wrapped in
     * parentheses. tokenDisplay maps each token name, and the key "#ANY" for the any expression,
     * to its display text. Example: a choice between the sequence a b and the token c comes out as
     * "a b | c".
     */
    public static String show(RegExp re, Fct<Object, String> tokenDisplay) {
        StringBuilder sb = new StringBuilder();
        re.show(sb, tokenDisplay, 0);
        return sb.toString();
    }

    /**
     * A token consists of a token name. It is assumed that different token instances with
     * the same token name can be treated equivalently.
     */
    public interface Token {
        /**
         * Matching compares only this name: the NFA uses it as a map key when looking up
         * transitions, so the name's equals and hashCode decide which tokens count as the same.
         */
        Object getTokenName();
    }

    /**
     * Every instance built by the factory methods here also implements RegExpImpl, and the static
     * helpers cast to it, so passing any other implementation ends in a ClassCastException.
     */
    public interface RegExp {

        Object[] getSequence(); // returns null for the none expression or sequences containing it; a singleton sequence
                                // for a token, the empty sequence for empty

        Set<Object> getAllowableTokens(); // returns null if any token may occur

        /**
         * Shows the given RegExp. The bindStrength is used to determine where parentheses are needed. The higher the
         * bind strength, the more tightly the nested expression is bound. That means, if the nested expression has a
         * strength that is less than the current one, it has to be put into brackets. The following bind
         * strengths are used:
         * 0 none, 1 alternative, 2 sequence, 3 suffix (*,+,?).
         * @param sb the string builder where the string representation is shown
         * @param tokenDisplay a function which gives for a given token a short string representation
         * @param bindStrength the current bind strength.
         */
        void show(StringBuilder sb, Fct<Object, String> tokenDisplay, int bindStrength);
    }

    /**
     * Internal operations used to simplify, analyse and compile expressions; they stay private so
     * callers only see RegExp.
     */
    private static interface RegExpImpl extends RegExp {

        boolean isNone(); // returns true if the represented language is empty

        boolean isNullable(); // returns true iff empty sequence is contained in the represented language

        boolean isAny(); // returns true if the regexp stands for an arbitrary sequence of tokens

        Set<Object> getFirstSet(); // returns null if any token can be at beginning of accepted sequences.

        /**
         * Wires the expression between two existing states of nfa so that the token names along
         * any path from startState to endState form a sequence the expression accepts. Composite
         * nodes create extra states with nfa.createState and recurse into their parts.
         */
        void createNFA(NFA nfa, int startState, int endState);
    }

    /**
     * These are shared singletons. createMatcher and getSeqRegExp test for EMPTY_REGEXP by
     * identity, so an empty expression built any other way does not get those shortcuts.
     */
    private static RegExpImpl EMPTY_REGEXP = new EmptyRegExp();

    /**
     * Returned by getSeqRegExp when its first part accepts nothing; there is no public getter for
     * it.
     */
    private static RegExpImpl NONE_REGEXP = new NoneRegExp();

    /**
     * Stands for any token sequence. It cannot be compiled into the NFA, so createMatcher routes
     * expressions reporting isAny to AnyMatcher instead.
     */
    private static RegExpImpl ANY_REGEXP = new AnyRegExp();

    public static RegExp getEmptyRegExp() {
        return EMPTY_REGEXP;
    }

    public static RegExp getAnyRegExp() {
        return ANY_REGEXP;
    }

    /**
     * Shorthand for a token that must occur exactly once.
     */
    public static RegExp getTokenRegExp(Object tokenName) {
        return getTokenRegExp(tokenName, false);
    }

    /**
     * With isNullable true the token may also be skipped: the NFA gets an extra epsilon edge and
     * show appends '?'.
     */
    public static RegExp getTokenRegExp(Object tokenName, boolean isNullable) {
        return new TokenRegExp(tokenName, isNullable);
    }

    /**
     * A part that accepts nothing contributes nothing to a choice, so the other part is returned
     * unchanged; if both are none, impl2 is returned. Only two proper parts produce a ChoiceRegExp
     * node.
     */
    public static RegExp getChoiceRegExp(RegExp re1, RegExp re2) {
        RegExpImpl impl1 = (RegExpImpl) re1;
        RegExpImpl impl2 = (RegExpImpl) re2;
        if(impl1.isNone())
            return impl2;
        if(impl2.isNone())
            return impl1;
        return new ChoiceRegExp(impl1, impl2);
    }

    /**
     * A none first part collapses to NONE_REGEXP, and the shared empty first part collapses to re2
     * itself. Every other case builds a SeqRegExp, including a none second part, whose isNone then
     * still reports true.
     */
    public static RegExp getSeqRegExp(RegExp re1, RegExp re2) {
        RegExpImpl impl1 = (RegExpImpl) re1;
        RegExpImpl impl2 = (RegExpImpl) re2;
        if(impl1.isNone())
            return NONE_REGEXP;
        if(impl1 == EMPTY_REGEXP)
            return re2;
        return new SeqRegExp(impl1, impl2);
    }

    /**
     * Folds from the right, so [a, b, c] becomes Seq(a, Seq(b, c)) and each pair passes through
     * the two-argument simplifications. An empty list gives the empty expression, and a single
     * element is returned as is.
     */
    public static RegExp getSeqRegExp(List<RegExp> res) {
        if(res.size() == 0)
            return getEmptyRegExp();
        if(res.size() == 1)
            return res.get(0);
        RegExp r = res.get(res.size() - 1);
        for(int i = res.size() - 2; i >= 0; --i) {
            r = getSeqRegExp(res.get(i), r);
        }
        return r;
    }

    /**
     * Folds from the right like getSeqRegExp, so [a, b, c] becomes Choice(a, Choice(b, c)) and the
     * pairwise step drops none elements. An empty list yields the empty expression, which accepts
     * only the empty sequence.
     */
    public static RegExp getChoiceRegExp(List<RegExp> res) {
        if(res.size() == 0)
            return getEmptyRegExp();
        if(res.size() == 1)
            return res.get(0);
        RegExp r = res.get(res.size() - 1);
        for(int i = res.size() - 2; i >= 0; --i) {
            r = getChoiceRegExp(res.get(i), r);
        }
        return r;
    }

    /**
     * Wraps without any simplification; re must come from this class's factories for the cast to
     * succeed.
     */
    public static RegExpImpl getOptRegExp(RegExp re) {
        return new OptRegExp((RegExpImpl) re);
    }

    public static RegExpImpl getPlusRegExp(RegExp re) {
        return new PlusRegExp((RegExpImpl) re);
    }

    public static RegExpImpl getStarRegExp(RegExp re) {
        return new StarRegExp((RegExpImpl) re);
    }

    /**
     * Accepts no sequence at all. Because createNFA adds no edge, a branch of this kind never
     * reaches its end state, so a surrounding choice effectively loses that branch.
     */
    private static class NoneRegExp implements RegExpImpl {

        @Override
        public boolean isNone() {
            return true;
        }

        @Override
        public boolean isNullable() {
            return false;
        }

        @Override
        public boolean isAny() {
            return false;
        }

        /**
         * Adding no transition leaves endState unreachable along this part.
         */
        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
        }

        @Override
        public Object[] getSequence() {
            return null;
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return Collections.emptySet();
        }

        @Override
        public Set<Object> getFirstSet() {
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return "NONE";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            sb.append("[None]");
        }
    }

    /**
     * Accepts only the empty sequence; in the NFA it is a single epsilon edge from startState to
     * endState.
     */
    private static class EmptyRegExp implements RegExpImpl {
        @Override
        public boolean isNone() {
            return false;
        }

        @Override
        public boolean isNullable() {
            return true;
        }

        @Override
        public boolean isAny() {
            return false;
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            nfa.addTransition(startState, NFA.EPSILON, endState);
        }

        @Override
        public Object[] getSequence() {
            return new Object[0];
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return Collections.emptySet();
        }

        @Override
        public Set<Object> getFirstSet() {
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return "EMPTY";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // don't show anything for the empty expression.
        }
    }

    /**
     * The null returned by getAllowableTokens and getFirstSet is how "any token" is signalled, and
     * choice and sequence nodes pass that null upward.
     */
    private static class AnyRegExp implements RegExpImpl {
        @Override
        public boolean isNone() {
            return false;
        }

        @Override
        public boolean isNullable() {
            return true;
        }

        @Override
        public boolean isAny() {
            return true;
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            // An expression whose isAny is true never reaches this, because createMatcher checks
            // isAny first.
            throw new UnsupportedOperationException("Any not supported");
        }

        @Override
        public Object[] getSequence() {
            return new Object[0];
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return null;
        }

        @Override
        public Set<Object> getFirstSet() {
            return null;
        }

        @Override
        public String toString() {
            return "ANY";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // The display function is asked for the key "#ANY", with "ANY" passed as the default
            // to MiscUtil.dflt.
            sb.append(MiscUtil.dflt(tokenDisplayMap.f("#ANY"), "ANY"));
        }


    }

    /**
     * Accepts whatever either part accepts.
     */
    private static class ChoiceRegExp implements RegExpImpl {
        private RegExpImpl re1;
        private RegExpImpl re2;

        public ChoiceRegExp(RegExpImpl re1, RegExpImpl re2) {
            this.re1 = re1;
            this.re2 = re2;
        }

        @Override
        public boolean isNone() {
            return re1.isNone() && re2.isNone();
        }

        @Override
        public boolean isNullable() {
            return re1.isNullable() || re2.isNullable();
        }

        @Override
        public boolean isAny() {
            // One any branch makes the whole choice report any, which sends it to AnyMatcher in
            // createMatcher.
            return re1.isAny() || re2.isAny();
        }

        @Override
        public Set<Object> getFirstSet() {
            // A null from either side means any token can start the choice, so null wins.
            // Otherwise a new set is built, leaving both children's sets unchanged.
            Set<Object> fs1 = re1.getFirstSet(), fs2 = re2.getFirstSet();
            if(fs1 == null) {
                return null;
            } else if(fs2 == null) {
                return null;
            } else {
                Set<Object> result = new HashSet<Object>();
                result.addAll(fs1); result.addAll(fs2);
                return result;
            }
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            // Both branches are wired between the same two states, so the automaton can follow
            // either one, and no extra state is needed.
            re1.createNFA(nfa, startState, endState);
            re2.createNFA(nfa, startState, endState);
        }

        @Override
        public Object[] getSequence() {
            return new Object[0];
        }

        @Override
        public Set<Object> getAllowableTokens() {
            Set<Object> tokens1 = re1.getAllowableTokens();
            Set<Object> tokens2 = re2.getAllowableTokens();
            // Same rule as the first set: null from either part means any token may occur,
            // otherwise the result is the union in a new set.
            if(tokens1 == null || tokens2 == null) {
                return null;
            } else {
                Set<Object> tokenSet = new HashSet<Object>();
                tokenSet.addAll(tokens1);
                tokenSet.addAll(tokens2);
                return tokenSet;
            }
        }

        @Override
        public String toString() {
            return "(" + re1 + " | " + re2 + ")";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // A choice binds weakest (1), so it is parenthesized whenever it is nested under a
            // sequence or a suffix. Example: under a star it prints "(a | b)*", while at top level
            // a | b needs no parentheses.
            if(bindStrength > BIND_STRENGTH_CHOICE) {
                sb.append('(');
            }
            re1.show(sb, tokenDisplayMap, BIND_STRENGTH_CHOICE);
            sb.append(" | ");
            re2.show(sb, tokenDisplayMap, BIND_STRENGTH_CHOICE);
            if(bindStrength > BIND_STRENGTH_CHOICE) {
                sb.append(')');
            }
        }

    }

    /** An implementation of sequential composition. */
    private static class SeqRegExp implements RegExpImpl {
        private final RegExpImpl re1;
        private final RegExpImpl re2;

        public SeqRegExp(RegExpImpl re1, RegExpImpl re2) {
            this.re1 = re1;
            this.re2 = re2;
        }

        @Override
        public boolean isNone() {
            // A part that accepts nothing empties the whole sequence.
            return re1.isNone() || re2.isNone();
        }

        @Override
        public boolean isNullable() {
            // The sequence can be empty only if both parts can.
            return re1.isNullable() && re2.isNullable();
        }

        @Override
        public boolean isAny() {
            return re1.isAny() && re2.isAny();
        }

        @Override
        public Set<Object> getFirstSet() {
            // If re1 can be empty, tokens that start re2 can also start the sequence, so both
            // first sets are merged, giving null if either is null; otherwise only re1's first
            // tokens count. Example: a? b has first set {a, b}, while a b has {a}.
            if(re1.isNullable()) {
                return firstSetUnion(re1.getFirstSet(), re2.getFirstSet());
            } else {
                return re1.getFirstSet();
            }
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            // The fresh state s joins the parts: re1 runs from startState to s and re2 from s to
            // endState, so re2's tokens can only follow a complete pass through re1.
            int s = nfa.createState();
            re1.createNFA(nfa, startState, s);
            re2.createNFA(nfa, s, endState);
        }

        @Override
        public Object[] getSequence() {
            // Concatenates the fixed sequences of both parts; if either part has none (null),
            // neither does the whole. Example: token a then token b gives [a, b].
            Object[] seq1 = re1.getSequence();
            Object[] seq2 = re2.getSequence();
            if(seq1 == null || seq2 == null)
                return null;
            Object[] seq = new Object[seq1.length + seq2.length];
            for(int i = 0; i < seq1.length; ++i) {
                seq[i] = seq1[i];
            }
            for(int i = 0; i < seq2.length; ++i) {
                seq[i + seq1.length] = seq2[i];
            }
            return seq;
        }

        @Override
        public Set<Object> getAllowableTokens() {
            Set<Object> tokens1 = re1.getAllowableTokens();
            Set<Object> tokens2 = re2.getAllowableTokens();
            // The union of both parts' tokens in a new set; null if either side allows any token.
            if(tokens1 == null || tokens2 == null) {
                return null;
            } else {
                Set<Object> tokenSet = new HashSet<Object>();
                tokenSet.addAll(tokens1);
                tokenSet.addAll(tokens2);
                return tokenSet;
            }
        }

        @Override
        public String toString() {
            return "(" + re1 + " . " + re2 + ")";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // A sequence binds at strength 2, so it is parenthesized only inside a suffix. It
            // prints "(a b)+" under a plus, and inside a choice it stays bare, as in "a b | c".
            if(bindStrength > BIND_STRENGTH_SEQ) {
                sb.append('(');
            }
            re1.show(sb, tokenDisplayMap, BIND_STRENGTH_SEQ);
            sb.append(' ');
            re2.show(sb, tokenDisplayMap, BIND_STRENGTH_SEQ);
            if(bindStrength > BIND_STRENGTH_SEQ) {
                sb.append(')');
            }
        }

    }

    /**
     * Matches one token with the given name, or, when isNullable is set, also the empty sequence.
     */
    private static class TokenRegExp implements RegExpImpl {
        private Object tokenName;
        private boolean isNullable;

        public TokenRegExp(Object tokenName, boolean isNullable) {
            this.tokenName = tokenName;
            this.isNullable = isNullable;
        }

        @Override
        public boolean isNone() {
            return false;
        }

        @Override
        public boolean isNullable() {
            return isNullable;
        }

        @Override
        public boolean isAny() {
            return false;
        }

        @Override
        public Set<Object> getFirstSet() {
            // Even a nullable token reports only itself here; a surrounding sequence checks
            // isNullable and adds the first set of the part that follows.
            return Collections.singleton(tokenName);
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            // The edge is keyed by tokenName itself, so REMatcher finds it only with an equal
            // name. The extra epsilon edge lets a nullable token be skipped.
            nfa.addTransition(startState, tokenName, endState);
            if(isNullable) {
                nfa.addTransition(startState, NFA.EPSILON, endState);
            }
        }

        @Override
        public Object[] getSequence() {
            // A nullable token still reports its one-element sequence.
            return new Object[] { tokenName };
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return Collections.singleton(tokenName);
        }

        @Override
        public String toString() {
            return "'" + tokenName + "'";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // The display function maps the name, with String.valueOf(tokenName) as the default
            // passed to MiscUtil.dflt; a nullable token gets a trailing '?'.
            sb.append(MiscUtil.dflt(tokenDisplayMap.f(tokenName), String.valueOf(tokenName)));
            if(isNullable)
                sb.append('?');
        }

    }

    /**
     * Zero or more passes through r. It is always nullable and never none, even when r is none,
     * because zero passes are allowed.
     */
    private static class StarRegExp implements RegExpImpl {

        private RegExpImpl r;

        public StarRegExp(RegExpImpl r) {
            this.r = r;
        }

        @Override
        public boolean isNone() {
            return false;
        }

        @Override
        public boolean isNullable() {
            return true;
        }

        @Override
        public boolean isAny() {
            return r.isAny();
        }

        @Override
        public Set<Object> getFirstSet() {
            // The star itself is nullable, so a surrounding sequence adds the first set of
            // whatever follows.
            return r.getFirstSet();
        }

        /**
         * Both ends of the inner expression are a fresh state s, reached from startState by an
         * epsilon edge, so each pass through r returns to s and can repeat; the epsilon edge from
         * s to endState allows zero passes and leaves the loop.
         */
        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            int s = nfa.createState();
            nfa.addTransition(startState, NFA.EPSILON, s);
            // Because s is both the start and the end of r, a single token inside becomes a
            // self-loop on s, while a sequence inside creates its own middle state on the way back
            // to s. An epsilon self-loop from a nullable token is ignored by the closure once s is
            // in the set.
            r.createNFA(nfa, s, s);
            nfa.addTransition(s, NFA.EPSILON, endState);
        }

        @Override
        public Object[] getSequence() {
            // Reports the empty sequence, the zero-pass case.
            return new Object[0];
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return r.getAllowableTokens();
        }

        @Override
        public String toString() {
            return "(" + r + ")*";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // All suffixes share strength 3, the highest in use, so this test does not hold for
            // the strengths passed here. Any parentheses come from the inner node: a sequence
            // inside prints "(a b)*", and a nested suffix prints bare, as in "a**".
            if(bindStrength > BIND_STRENGTH_STAR) {
                sb.append('(');
            }
            r.show(sb, tokenDisplayMap, BIND_STRENGTH_STAR);
            if(bindStrength > BIND_STRENGTH_STAR) {
                sb.append(")");
            }
            sb.append('*');
        }

    }

    /**
     * One or more passes through r. It takes isNone, isNullable, isAny, the first set and the
     * fixed sequence directly from r.
     */
    private static class PlusRegExp implements RegExpImpl {

        private RegExpImpl r;

        public PlusRegExp(RegExpImpl r) {
            this.r = r;
        }

        @Override
        public boolean isNone() {
            return r.isNone();
        }

        @Override
        public boolean isNullable() {
            return r.isNullable();
        }

        @Override
        public boolean isAny() {
            return r.isAny();
        }

        @Override
        public Set<Object> getFirstSet() {
            return r.getFirstSet();
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            // The fresh state s marks the end of one pass through r; from s the automaton can go
            // back to the fresh state l for another pass or go on to endState. A pass through r is
            // required before endState is reached.
            int l = nfa.createState();
            int s = nfa.createState(); // "loops" to l and "ends" at endState
            // Entering through l rather than through startState keeps the loop-back target
            // separate, so repeating r cannot lead into other edges that leave startState, such as
            // a sibling branch of a choice.
            nfa.addTransition(startState, NFA.EPSILON, l);
            r.createNFA(nfa, l, s);
            nfa.addTransition(s, NFA.EPSILON, l); // loop back to allow repetition
            nfa.addTransition(s, NFA.EPSILON, endState);
        }

        @Override
        public Object[] getSequence() {
            // One pass of r is taken as the fixed sequence.
            return r.getSequence();
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return r.getAllowableTokens();
        }

        @Override
        public String toString() {
            return "(" + r + ")+";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // Same strength and parenthesizing as the star node; a choice inside prints "(a |
            // b)+".
            if(bindStrength > BIND_STRENGTH_PLUS) {
                sb.append('(');
            }
            r.show(sb, tokenDisplayMap, BIND_STRENGTH_PLUS);
            if(bindStrength > BIND_STRENGTH_PLUS) {
                sb.append(")");
            }
            sb.append('+');
        }

    }

    /**
     * Zero or one occurrence of r; it is never none and always nullable.
     */
    private static class OptRegExp implements RegExpImpl {

        private RegExpImpl r;

        public OptRegExp(RegExpImpl r) {
            this.r = r;
        }

        @Override
        public boolean isNone() {
            return false;
        }

        @Override
        public boolean isNullable() {
            return true;
        }

        @Override
        public boolean isAny() {
            return r.isAny();
        }

        @Override
        public Set<Object> getFirstSet() {
            return r.getFirstSet();
        }

        @Override
        public void createNFA(NFA nfa, int startState, int endState) {
            // A direct epsilon edge skips r, and r is then wired between the same two states, so
            // no fresh state is needed.
            nfa.addTransition(startState, NFA.EPSILON, endState);
            r.createNFA(nfa, startState, endState);
        }

        @Override
        public Object[] getSequence() {
            // Reports the empty sequence, the case where r is skipped.
            return new Object[0];
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return r.getAllowableTokens();
        }

        @Override
        public String toString() {
            return "(" + r + ")?";
        }

        @Override
        public void show(StringBuilder sb, Fct<Object, String> tokenDisplayMap, int bindStrength) {
            // Same strength as the other suffixes: a token prints "a?" and a choice prints "(a |
            // b)?".
            if(bindStrength > BIND_STRENGTH_OPT) {
                sb.append('(');
            }
            r.show(sb, tokenDisplayMap, BIND_STRENGTH_OPT);
            if(bindStrength > BIND_STRENGTH_OPT) {
                sb.append(")");
            }
            sb.append('?');
        }

    }

    /**
     * These are the bind strengths passed to children in show. A node adds parentheses when the
     * strength it is shown at is higher than its own. Example: a choice (1) under a sequence (2)
     * is wrapped, while a sequence under a choice is not.
     */
    private static final int BIND_STRENGTH_OPT = 3;
    private static final int BIND_STRENGTH_PLUS = 3;
    private static final int BIND_STRENGTH_STAR = 3;
    private static final int BIND_STRENGTH_SEQ = 2;
    private static final int BIND_STRENGTH_CHOICE = 1;

    /**
     * Common type of the two failures thrown by Matcher.match, so callers can catch both at once.
     */
    public static class MatchException extends Exception {
        public MatchException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown at the first token that no current state accepts. expectedTokenNames holds the names
     * that would have been accepted at that point; EmptyMatcher passes an empty set.
     */
    public static class UnexpectedTokenException extends MatchException {
        private final Token token;
        private final Collection<Object> expectedTokenNames;

        public UnexpectedTokenException(Token token, Collection<Object> expectedTokenNames) {
            super("Unexpected token: " + token);
            this.token = token;
            this.expectedTokenNames = expectedTokenNames;
        }

        public Token getToken() {
            return token;
        }

        public Collection<Object> getExpectedTokenNames() {
            return expectedTokenNames;
        }
    }

    /**
     * Thrown when every token has been consumed but the end state has not been reached;
     * expectedTokenNames lists the names that could continue from there.
     */
    public static class MissingTokensException extends MatchException {

        private final Collection<Object> expectedTokenNames;

        public MissingTokensException(Collection<Object> expectedTokenNames) {
            super("Missing tokens");
            this.expectedTokenNames = expectedTokenNames;
        }

        public Collection<Object> getExpectedTokenNames() {
            return expectedTokenNames;
        }
    }

    /**
     * Obtained from createMatcher; implementations either simulate a compiled NFA or handle the
     * any and empty expressions directly.
     */
    public static interface Matcher {
        /**
         * Returns normally when the whole list is accepted; otherwise it throws one of the
         * MatchException subclasses.
         */
        public void match(List<Token> tokens) throws MatchException;

        /**
         * Computes the follow set for the given sequence of tokens. If any token
         * can follow or the given tokens don't match, <code>null</code> is returned.
         *
         * @return follow set or <code>null</code>
         */
        public Set<Object> getFollowSet(List<Token> tokens);

        /**
         * Returns the set of tokens which may occur, or <code>null</code> if any token may occur.
         */
        public Set<Object> getAllowableTokens();

        /**
         * Returns the sequence of tokens which is defined by the expression.
         */
        public Object[] getSequence();
    }

    /**
     * A null expression maps to null, the same value that means any token may come first.
     */
    public static Set<Object> firstSet(RegExp regExpOpt) {
        if(regExpOpt == null)
            return null;
        return ((RegExpImpl) regExpOpt).getFirstSet();
    }

    /**
     * Returns whether the given expression accepts no token sequence at all.
     */
    public static boolean isNone(RegExp regExp) {
        // Casts, so regExp must come from this class's factories.
        return ((RegExpImpl) regExp).isNone();
    }

    /**
     * Null stands for "any token", so a null on either side absorbs the other; otherwise a new set
     * is built and neither input is changed. Example: {a} and {b} give {a, b}, while {a} and null
     * give null.
     */
    private static Set<Object> firstSetUnion(Set<Object> fs1, Set<Object> fs2) {
        if(fs1 == null || fs2 == null) {
            return null;
        }

        Set<Object> result = new HashSet<Object>();
        result.addAll(fs1);
        result.addAll(fs2);
        return result;
    }

    /**
     * An automaton with token-labelled edges. States are numbered from 0 in creation order, and
     * state sets are BitSets indexed by state number. Transitions are stored per source state and
     * per label as the set of target states.
     */
    private static class NFA {

        /**
         * Labels epsilon edges. This anonymous object keeps Object's identity-based equals, and
         * getFollowTokenClasses removes it from the token names it reports.
         */
        public static Object EPSILON = new Object() {
            @Override
            public String toString() {
                return "EPSILON";
            };
        };

        /**
         * Maps source state to label to target states; a missing entry means no such edge.
         */
        private Map<Integer, Map<Object, StateSet>> followStates = MiscUtil.newHashMap();
        private int nextState = 0;
        /**
         * Set in the constructor to the first two states created, 0 and 1.
         */
        public final int startState, endState;

        public NFA() {
            startState = createState();
            endState = createState();
        }

        /**
         * States exist only as numbers; nothing is stored for a state until a transition leaves
         * it.
         */
        public int createState() {
            return nextState++;
        }

        public static class StateSet extends BitSet {
        }

        /**
         * The start set is epsilon-closed from the outset. getFollowStates depends on every set it
         * receives already being closed, because it follows only the token edge from each member.
         */
        public StateSet startStateSet() {
            StateSet result = new StateSet();
            result.set(startState);
            collectEpsilonReachableStates(startState, result);
            return result;
        }

        /**
         * Creates the per-state map and the target set on first use; adding the same edge twice
         * sets the same bit again.
         */
        public void addTransition(int s1, Object tokenClass, int s2) {
            Map<Object, StateSet> fs = followStates.get(s1);
            if(fs == null) {
                fs = MiscUtil.newHashMap();
                followStates.put(s1, fs);
            }

            StateSet s = fs.get(tokenClass);
            if(s == null) {
                s = new StateSet();
                fs.put(tokenClass, s);
            }
            s.set(s2);
        }

        /**
         * Unions the single-state results over every member of ss. BitSet.length() is one past the
         * highest set bit, so the loop covers all members.
         */
        public StateSet getFollowStates(StateSet ss, Object tokenClass) {
            StateSet result = new StateSet();
            for(int s = 0; s < ss.length(); ++s) {
                if(ss.get(s)) {
                    result.or(getFollowStates(s, tokenClass));
                }
            }
            return result;
        }

        /**
         * Follows the token edge from s1 and closes each target under epsilon edges; an empty set
         * means the token is not accepted from s1.
         */
        public StateSet getFollowStates(int s1, Object tokenClass) {
            StateSet result = new StateSet();
            Map<Object, StateSet> fsm = followStates.get(s1);
            if(fsm == null)
                return result;

            StateSet fs = fsm.get(tokenClass);
            if(fs == null)
                return result;

            // Copying into a fresh set leaves the stored transition set unchanged while the
            // closure adds bits to result.
            result.or(fs);
            if(result.isEmpty())
                return result;

            // collect all states which are reachable via epsilon transitions
            for(int s = 0; s < result.length(); ++s) {
                // The bound length() is re-read on each pass, so states the closure added are
                // visited later too. This adds nothing new, since their own closure was already
                // collected.
                if(result.get(s)) {
                    collectEpsilonReachableStates(s, result);
                }
            }
            return result;
        }

        /**
         * Collects every label on edges leaving members of ss and drops EPSILON, leaving the token
         * names that could come next. Example: in the a b* automaton built below, the set {1, 2,
         * 3} gives {b}.
         */
        public Set<Object> getFollowTokenClasses(StateSet ss) {
            Set<Object> result = MiscUtil.newHashSet();
            for(int s = 0; s < ss.length(); ++s) {
                if(ss.get(s)) {
                    Map<Object, StateSet> m = followStates.get(s);
                    if(m != null) {
                        Set<Object> tokenClasses = m.keySet();
                        result.addAll(tokenClasses);
                        result.remove(NFA.EPSILON);
                    }
                }
            }
            return result;
        }

        /**
         * Depth-first search along epsilon edges. Checking ss before recursing stops cycles such
         * as the epsilon loop of a plus expression.
         */
        private void collectEpsilonReachableStates(int s, StateSet ss) {
            Map<Object, StateSet> map = followStates.get(s);
            if(map == null)
                return;

            StateSet fs = map.get(EPSILON);
            if(fs == null)
                return;

            for(int s1 = 0; s1 < fs.length(); ++s1) {
                if(fs.get(s1) && !ss.get(s1)) {
                    ss.set(s1);
                    collectEpsilonReachableStates(s1, ss);
                }
            }
        }
    }

    /**
     * Compiles the expression once in the constructor; each call then simulates the NFA, carrying
     * the set of all states reachable after the tokens read so far.
     */
    private static class REMatcher implements Matcher {

        private final NFA nfa;
        private final RegExpImpl regExp;

        public REMatcher(RegExpImpl r) {
            this.regExp = r;
            nfa = new NFA();
            // Example for a b*: the sequence creates state 2 and the token adds 0 -a-> 2. The star
            // then creates state 3 with 2 -epsilon-> 3, 3 -b-> 3 and 3 -epsilon-> 1.
            r.createNFA(nfa, nfa.startState, nfa.endState);
        }

        @Override
        public void match(List<Token> tokens) throws MatchException {
            // Trace for a b* with tokens [a, b]: the set starts as {0}. Token a leads to {2},
            // closed to {1, 2, 3}, and token b leads from 3 to {3}, closed to {1, 3}. The end
            // state 1 is then in the set, so the match succeeds; with [b] the first step is empty
            // and the exception lists {a}.
            NFA.StateSet ss = nfa.startStateSet();
            for(Token token : tokens) {
                NFA.StateSet fs = nfa.getFollowStates(ss, token.getTokenName());
                if(fs.isEmpty())
                    throw new UnexpectedTokenException(token, nfa.getFollowTokenClasses(ss));
                ss = fs;
            }
            // All tokens were accepted, but the end state is not among the current states, so more
            // tokens are needed.
            if(!ss.get(nfa.endState))
                throw new MissingTokensException(nfa.getFollowTokenClasses(ss));
        }

        @Override
        public Set<Object> getFollowSet(List<Token> tokens) {
            NFA.StateSet ss = nfa.startStateSet();
            for(Token token : tokens) {
                NFA.StateSet fs = nfa.getFollowStates(ss, token.getTokenName());
                if(fs.isEmpty())
                    return null;
                ss = fs;
            }
            return nfa.getFollowTokenClasses(ss);
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return regExp.getAllowableTokens();
        }

        @Override
        public Object[] getSequence() {
            return regExp.getSequence();
        }

    }

    /**
     * A null expression gives a null matcher. Any expressions go to AnyMatcher because the NFA
     * cannot represent them, and only the shared empty singleton gets EmptyMatcher.
     */
    public static Matcher createMatcher(RegExp regExp) {
        if(regExp == null)
            return null;
        RegExpImpl r = (RegExpImpl) regExp;
        if(r.isAny()) {
            return new AnyMatcher();
        } else if(r == EMPTY_REGEXP) {
            return new EmptyMatcher();
        } else {
            return new REMatcher(r);
        }
    }

    /**
     * Accepts every list; its null follow set and null allowable tokens mean any token.
     */
    private static class AnyMatcher implements Matcher {

        @Override
        public void match(List<Token> tokens) throws MatchException {
        }

        @Override
        public Set<Object> getFollowSet(List<Token> tokens) {
            return null;
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return null;
        }

        @Override
        public Object[] getSequence() {
            return null;
        }

    }

    /**
     * Rejects the first token of any non-empty list with no expected names. The follow set and the
     * allowable tokens are empty because nothing may occur.
     */
    private static class EmptyMatcher implements Matcher {

        @Override
        public void match(List<Token> tokens) throws MatchException {
            if(tokens.size() > 0) {
                throw new UnexpectedTokenException(tokens.get(0), Collections.<Object>emptySet());
            }
        }

        @Override
        public Set<Object> getFollowSet(List<Token> tokens) {
            return Collections.emptySet();
        }

        @Override
        public Set<Object> getAllowableTokens() {
            return Collections.emptySet();
        }

        @Override
        public Object[] getSequence() {
            return new Object[0];
        }

    }
}
