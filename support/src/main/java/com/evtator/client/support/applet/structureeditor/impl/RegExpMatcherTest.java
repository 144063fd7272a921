/*
 * Exercises the regular-expression matcher on token lists. Each test builds an expression tree
 * from the static RegExpMatcher factories, then either checks the tree directly or hands it, with
 * a token list, to match. match renders the expression, runs a fresh matcher and compares the
 * outcome with an expected value or exception class; the outcome is Boolean.TRUE for a full match
 * or the thrown MatchException. TokenImpl supplies tokens whose name and printed form are the same
 * strings used to build the expressions.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.util.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

public class RegExpMatcherTest extends TestCase {

    /**
     * Minimal token: getTokenName and toString both return the name, so logged lists print as [a,
     * a, b].
     */
    private static class TokenImpl implements RegExpMatcher.Token {
        private final String name;
        public TokenImpl(String name) {
            this.name = name;
        }
        @Override
        public Object getTokenName() {
            return name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Token instances shared across tests; JUnit 3 creates a new test instance per test method, so
     * they are rebuilt for each test.
     */
    RegExpMatcher.Token aToken = new TokenImpl("a");
    RegExpMatcher.Token bToken = new TokenImpl("b");
    RegExpMatcher.Token cToken = new TokenImpl("c");
    RegExpMatcher.Token dToken = new TokenImpl("d");

    public void test1() {
        System.err.println("test1()");

        // a* b

        RegExpMatcher.RegExp r1 = RegExpMatcher.getSeqRegExp(
                RegExpMatcher.getStarRegExp(RegExpMatcher.getTokenRegExp("a")),
                RegExpMatcher.getTokenRegExp("b"));

        List<RegExpMatcher.Token> tl1 = new ArrayList<>();
        tl1.add(aToken);
        tl1.add(aToken);
        // The input ends after two a tokens while b is still required, so the matcher is expected
        // to throw MissingTokensException.
        match(r1, tl1, RegExpMatcher.MissingTokensException.class);
    }

    public void test2() {
        System.err.println("test2()");

        // a* b

        RegExpMatcher.RegExp r1 = RegExpMatcher.getSeqRegExp(
                RegExpMatcher.getStarRegExp(RegExpMatcher.getTokenRegExp("a")),
                RegExpMatcher.getTokenRegExp("b"));

        List<RegExpMatcher.Token> tl1 = new ArrayList<>();
        tl1.add(aToken);
        tl1.add(aToken);
        tl1.add(bToken);
        match(r1, tl1);
    }

    public void test3() {
        System.err.println("test3()");

        // a* b  b   c?

        RegExpMatcher.RegExp r1 = RegExpMatcher.getSeqRegExp(
                Arrays.asList(
                        RegExpMatcher.getStarRegExp(RegExpMatcher.getTokenRegExp("a")),
                        RegExpMatcher.getTokenRegExp("b"),
                        RegExpMatcher.getTokenRegExp("b"),
                        RegExpMatcher.getOptRegExp(RegExpMatcher.getTokenRegExp("c"))));

        // Expects the sequence reported for a* b b c? to be exactly the two b names, so neither
        // the starred a nor the optional c contributes to it.
        assertEquals(
                Arrays.asList(r1.getSequence()),
                Arrays.asList("b", "b"));
    }

    public void test4() {
        System.err.println("test4()");

        RegExpMatcher.RegExp r = RegExpMatcher.getTokenRegExp("a", true);

        // With the true flag, the token expression is expected to accept both the empty list and a
        // single a.
        match(r, new ArrayList<RegExpMatcher.Token>());
        List<RegExpMatcher.Token> tl = Collections.singletonList(aToken);
        match(r, tl);
    }

    public void test5() {
        System.err.println("test5()");

        // a (b|c) d

        RegExpMatcher.RegExp r1 = RegExpMatcher.getSeqRegExp(
                Arrays.asList(
                        RegExpMatcher.getTokenRegExp("a"),
                        RegExpMatcher.getChoiceRegExp(
                                Arrays.asList(
                                        RegExpMatcher.getTokenRegExp("b"),
                                        RegExpMatcher.getTokenRegExp("c"))),
                        RegExpMatcher.getTokenRegExp("d")));

        match(r1, Arrays.asList(aToken, bToken, dToken));
        match(r1, Arrays.asList(aToken, cToken, dToken));
        // After a, the token d arrives where b or c is required, so the expected failure is
        // UnexpectedTokenException rather than a missing-token error.
        match(r1, Arrays.asList(aToken, dToken), RegExpMatcher.UnexpectedTokenException.class);
    }

    private void match(RegExpMatcher.RegExp r, List<RegExpMatcher.Token> l) {
        // Boolean.TRUE is what the three-argument form records when match returns without
        // throwing.
        match(r, l, Boolean.TRUE);
    }

    private void match(RegExpMatcher.RegExp r, List<RegExpMatcher.Token> l, Object expectedResult) {

        StringBuilder sb = new StringBuilder();
        // show writes the expression into the builder only for the log line; it plays no part in
        // the match itself.
        r.show(sb, Functions.<Object>toStr(), 0);
        String show = sb.toString();

        System.err.println(show + " ~ " + l);

        Object result;

        try {
            // A new matcher is created on every call, so no state carries over between the several
            // lists a single test checks.
            RegExpMatcher.Matcher m = RegExpMatcher.createMatcher(r);

            m.match(l);
            result = Boolean.TRUE;
        } catch (RegExpMatcher.MatchException e) {
            // Only MatchException is caught and becomes the result; any other exception escapes
            // and fails the test as an error.
            result = e;
        }
        System.err.println("** result: " + result);
        System.err.println("** expected: " + expectedResult);
        // A Class as expected value passes any instance of that class, subclasses included. Any
        // other expected value must equal the result, so an expected TRUE fails as soon as an
        // exception is thrown.
        if (expectedResult instanceof Class) {
            if (!((Class) expectedResult).isInstance(result)) {
                fail("Unexpected type of result: " + result + ", expected: instance of " + expectedResult);
            }
        } else {
            assertEquals("Unexpected result", expectedResult, result);
        }
    }
}
