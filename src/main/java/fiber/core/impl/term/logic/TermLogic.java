/*
 * Decides whether one boolean term implies another by subtracting terms. diff(l, r) first
 * canonicalizes both sides, then rewrites l into what still has to hold once r is assumed. It
 * splits And and Or nodes by distributive rules, and flips a sense flag when both sides are
 * negations so that the roles of And and Or swap. makeAnd, makeOr and makeNot rebuild the
 * remainder, reading null as nothing remaining, and type each new node through the shared
 * resolver. The same factory also builds switch tests: an equality test per case, and for the
 * default branch a conjunction of negated case tests.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NotEqTerm;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.type.base.BooleanType;
import fiber.core.impl.term.TermDumper;
import fiber.core.util.IterableUtil;
import fiber.core.util.Pair;

import java.util.Collection;

import org.apache.commons.collections15.Transformer;

/**
 * Decides implication between boolean terms by symbolic difference: what remains of one term once
 * another is assumed; a null result always stands for nothing remaining (true).
 */
public class TermLogic {

    /**
     * Used to type the terms this class builds; calculateType is called on new nodes before they
     * are returned.
     */
    protected final Resolver resolver;
    protected final TermFactory termFactory;

    protected final BooleanType booleanType;
    /**
     * Compared by equals against the operands of equality terms during canonicalization, so that
     * "x == true" reduces to x.
     */
    protected final BooleanLiteral constantTrue;
    protected final BooleanLiteral constantFalse;


    public TermLogic(Resolver resolver) {
        this.resolver = resolver;
        this.termFactory = resolver.getTermFactory();

        booleanType = resolver.getBaseTypes().getBooleanType();
        constantTrue = booleanType.getConstant(true);
        constantFalse = booleanType.getConstant(false);
    }

    /**
     * Returns true if {@code left} implies {@code right}, i.e. nothing of {@code right} remains
     * once {@code left} is assumed.
     */
    public boolean implies(Term left, Term right, BuildContext bc) {
        // The arguments are swapped on purpose, because left implies right when subtracting left
        // from right leaves nothing. Example: implies(a & b, a) computes diff(a, a & b), where the
        // And on the right splits into diff(a, a) = null, so the result is true.
        if (bc.isDebug()) bc.debug("implies[{0}, {1}]", TermDumper.dump(left), TermDumper.dump(right));
        return diff(right, left, bc) == null;
    }

    /**
     * Computes the difference between {@code l} and {@code r}: the part of {@code l} that still
     * has to hold once {@code r} is assumed. Returns null if nothing of {@code l} remains.
     */
    public Term diff(Term l, Term r, BuildContext bc) {
        return diff(l, r, true, bc, 0);
    }

    /**
     * Recursive worker. sense is true when l and r are compared as written, and false when they
     * stand for the operands of two negations, so that the call computes !l - !r. n is the
     * recursion depth and is used only to indent debug output.
     */
    private Term diff(Term l, Term r, boolean sense, BuildContext bc, int n) {

        if (bc.isDebug()) {
            bc.debug("\t{0}" + (sense ? "[{1}] - [{2}]" : "![{1}] - ![{2}]"), tabs(n),
                     TermDumper.dump(l), TermDumper.dump(r));
        }

        // Canonicalizing both sides first lets, for example, "x == true" and x compare equal and
        // give null.
        l = canonicalize(l, bc, n);
        r = canonicalize(r, bc, n);

        if (l.equals(r)) {
            if (bc.isDebug()) bc.debug("\t{0}= []", tabs(n));
            return null;
        }

        // !x - !y is computed as the difference of x and y with the sense flipped. A non-null
        // remainder d of the operands is turned back into a term by makeNot, which strips an
        // existing Not instead of doubling it.
        if (l instanceof NotTerm && r instanceof NotTerm) {
            Term d = diff(((NotTerm) l).getOperand(), ((NotTerm) r).getOperand(), !sense, bc, n);
            return d == null ? null : makeNot(d, bc, n);
        }

        if (sense) {

            // The right side is tested before the left, so when both sides are And nodes, r is
            // split first.
            if (r instanceof AndTerm) {
                Term rl = ((AndTerm) r).getLeft();
                Term rr = ((AndTerm) r).getRight();

                if (bc.isDebug()) {
                    bc.debug("\t{0}= ([{1}] - [{2}]) - [{3}]\t\t// x - (y & z) = (x - y) - z", tabs(n),
                             TermDumper.dump(l), TermDumper.dump(rl), TermDumper.dump(rr));
                }

                // x - (y & z) = (x - y) - z. When nothing remains after the first step, the second
                // diff is skipped.
                Term lrl = diff(l, rl, sense, bc, n+1);
                return lrl == null ? null : diff(lrl, rr, sense, bc, n+1);
            } else if (l instanceof AndTerm) {
                Term ll = ((AndTerm) l).getLeft();
                Term lr = ((AndTerm) l).getRight();

                if (bc.isDebug()) {
                    bc.debug("\t{0}= [{1}] - [{3}] & [{2}] - [{3}]\t\t// (x & y) - z = (x - z) & (y - z)", tabs(n),
                             TermDumper.dump(ll), TermDumper.dump(lr), TermDumper.dump(r));
                }

                // Example: (a & b) - a gives makeAnd(a - a, b - a) = makeAnd(null, b) = b. Passing
                // the original And lets makeAnd return it unchanged when both sub-differences
                // return their inputs as the very same objects.
                return makeAnd(diff(ll, r, sense, bc, n+1), diff(lr, r, sense, bc, n+1), (AndTerm) l, bc, n);
            } else {

                if (r instanceof OrTerm) {
                    Term rl = ((OrTerm) r).getLeft();
                    Term rr = ((OrTerm) r).getRight();

                    if (bc.isDebug()) {
                        bc.debug("\t{0}= [{1}] - [{2}] & [{1}] - [{3}]\t\t// x - (y | z) = (x - y) & (x - z)", tabs(n),
                                 TermDumper.dump(l), TermDumper.dump(rl), TermDumper.dump(rr));
                    }

                    // x counts as covered only if it is covered by each alternative. Example: a -
                    // (a | b) gives makeAnd(null, a) = a, since a | b does not imply a.
                    return makeAnd(diff(l, rl, sense, bc, n+1), diff(l, rr, sense, bc, n+1), bc, n);

                } else if (l instanceof OrTerm) {
                    Term ll = ((OrTerm) l).getLeft();
                    Term lr = ((OrTerm) l).getRight();

                    if (bc.isDebug()) {
                        bc.debug("\t{0}= [{1}] - [{3}] | [{2}] - [{3}]\t\t// (x | y) - z = (x - z) | (y - z)", tabs(n),
                                 TermDumper.dump(ll), TermDumper.dump(lr), TermDumper.dump(r));
                    }

                    Term llr = diff(ll, r, sense, bc, n+1);
                    // An Or holds once either side holds. A null left side returns null here
                    // without looking at the right side, so lr - r is never computed in that case.
                    return llr == null ? null : makeOr(llr, diff(lr, r, sense, bc, n+1), (OrTerm) l, bc, n);

                } else {
                    if (bc.isDebug()) bc.debug("\t{0}= [{1}]", tabs(n), TermDumper.dump(l));
                    // Leaf case: with no And or Or on either side and no equality after
                    // canonicalization, l remains whole.
                    return l;
                }
            }
        }

        // NOT sense

        if (r instanceof OrTerm) {
            // Here the call stands for !l - !r, so an Or on the right is subtracted one operand
            // after the other, mirroring the And case in the positive sense; the second step is
            // skipped once nothing remains.
            Term rl = ((OrTerm) r).getLeft();
            Term rr = ((OrTerm) r).getRight();

            if (bc.isDebug()) {
                bc.debug("\t{0}= (![{1}] - ![{2}]) - ![{3}]\t\t// !x - !(y | z) = (!x - !y) - !z", tabs(n),
                         TermDumper.dump(l), TermDumper.dump(rl), TermDumper.dump(rr));
            }

            Term lrl = diff(l, rl, sense, bc, n+1);
            return lrl == null ? null : diff(lrl, rr, sense, bc, n+1);

        } else if (l instanceof OrTerm) {
            Term ll = ((OrTerm) l).getLeft();
            Term lr = ((OrTerm) l).getRight();

            if (bc.isDebug()) {
                bc.debug("\t{0}= ![{1}] - ![{3}] & ![{2}] - ![{3}]\t\t// !(x | y) - !z = (!x - !z) & (!y - !z)", tabs(n),
                         TermDumper.dump(ll), TermDumper.dump(lr), TermDumper.dump(r));
            }

            // Each operand of the Or is subtracted separately and the two remainders are joined
            // with makeAnd; a null one drops out.
            return makeAnd(diff(ll, r, sense, bc, n+1), diff(lr, r, sense, bc, n+1), bc, n);

        } else {

            if (r instanceof AndTerm) {
                Term rl = ((AndTerm) r).getLeft();
                Term rr = ((AndTerm) r).getRight();

                if (bc.isDebug()) {
                    bc.debug("\t{0}= ![{1}] - ![{2}] & ![{1}] - ![{3}]\t\t// !x - !(y & z) = (!x - !y) & (!x - !z)", tabs(n),
                             TermDumper.dump(l), TermDumper.dump(rl), TermDumper.dump(rr));
                }

                // l is subtracted from each operand of the And, and the remainders are joined with
                // makeAnd.
                return makeAnd(diff(l, rl, sense, bc, n+1), diff(l, rr, sense, bc, n+1), bc, n);
                    
            } else if (l instanceof AndTerm) {
                Term ll = ((AndTerm) l).getLeft();
                Term lr = ((AndTerm) l).getRight();

                if (bc.isDebug()) {
                    bc.debug("\t{0}= ![{1}] - ![{3}] | ![{2}] - ![{3}]\t\t// !(x & y) - !z = (!x - !z) | (!y - !z)", tabs(n),
                             TermDumper.dump(ll), TermDumper.dump(lr), TermDumper.dump(r));
                }

                Term llr = diff(ll, r, sense, bc, n+1);
                // As in the positive Or case, a null remainder of the first operand returns null
                // without computing the second.
                return llr == null ? null : makeOr(llr, diff(lr, r, sense, bc, n+1), bc, n);

            } else {
                if (bc.isDebug()) bc.debug("\t{0}= ![{1}]", tabs(n), TermDumper.dump(l));
                return l;
            }
        }
    }

    /**
     * Rewrites comparisons against the boolean constants into the plain or negated operand, turns
     * "a != b" into "!(a == b)", moves a literal operand of an equality to the right, and removes
     * double negation, so that different spellings of one condition compare equal in diff.
     * Examples: "true == x" gives x, "x == false" gives !x, "x != false" gives x, "3 != x" gives
     * !(x == 3).
     */
    private Term canonicalize(Term term, BuildContext bc, int n) {

        Term canonical;

        // Only boolean-typed equalities are rewritten here; the NotEqTerm branch below has no such
        // type test.
        if (term instanceof EqTerm && term.getType().isSubtypeOf(booleanType)) {
            EqTerm eq = (EqTerm) term;
            Term eql = eq.getLeft();
            Term eqr = eq.getRight();

            if (eql.equals(constantTrue)) {
                canonical = eqr;
            } else if (eqr.equals(constantTrue)) {
                canonical = eql;
            } else if (eql.equals(constantFalse)) {
                canonical = calcType(termFactory.newNotTerm(term.getLocation(), eqr), bc);
            } else if (eqr.equals(constantFalse)) {
                canonical = calcType(termFactory.newNotTerm(term.getLocation(), eql), bc);
            } else {
                if (eql.isLiteral() && !eqr.isLiteral()) { // reverse operands to have the non-literal operand first
                    canonical = calcType(termFactory.newEqTerm(term.getLocation(), eqr, eql), bc);
                } else {
                    canonical = term;
                }
            }
        } else if (term instanceof NotEqTerm) {
            NotEqTerm neq = (NotEqTerm) term;
            Term neql = neq.getLeft();
            Term neqr = neq.getRight();

            if (neql.equals(constantTrue)) {
                canonical = calcType(termFactory.newNotTerm(term.getLocation(), neqr), bc);
            } else if (neqr.equals(constantTrue)) {
                canonical = calcType(termFactory.newNotTerm(term.getLocation(), neql), bc);
            } else if (neql.equals(constantFalse)) {
                canonical = neqr;
            } else if (neqr.equals(constantFalse)) {
                canonical = neql;
            } else {
                Term eqTerm = neql.isLiteral() && !neqr.isLiteral() ?
                              termFactory.newEqTerm(neq.getLocation(), neqr, neql) :
                              termFactory.newEqTerm(neq.getLocation(), neql, neqr);
                canonical = calcType(termFactory.newNotTerm(term.getLocation(), eqTerm), bc);
            }
        } else if (term instanceof NotTerm) {
            NotTerm not = (NotTerm) term;
            // The operand is canonicalized first. Example: !(x != y) gets inner !(x == y), a
            // NotTerm, so the result is x == y.
            Term inner = canonicalize(not.getOperand(), bc, n);

            if (inner instanceof NotTerm) {
                canonical = ((NotTerm) inner).getOperand();
            } else if (!inner.equals(not.getOperand())) {
                canonical = calcType(termFactory.newNotTerm(term.getLocation(), inner), bc);
            } else {
                canonical = term;
            }
        } else {
            canonical = term;
        }

        // Reference comparison, so the rewrite is logged only when a different term was produced.
        if (bc.isDebug() && canonical != term) {
            bc.debug("\t\t{0}can([{1}]) = [{2}]",
                     tabs(n), TermDumper.dump(term), TermDumper.dump(canonical));
        }

        return canonical;
    }

    private Term calcType(Term term, BuildContext buildContext) {
        term.calculateType(resolver, buildContext);
        return term;
    }

    /**
     * Negates a remainder; an existing Not is unwrapped, so makeNot(!x) gives x rather than !!x.
     */
    private Term makeNot(Term term, BuildContext bc, int n) {
        Term not;
        if (term instanceof NotTerm) {
            not = ((NotTerm) term).getOperand();
        } else {
            not = termFactory.newNotTerm(term.getLocation(), term);
            not.calculateType(resolver, bc);
        }
        if (bc.isDebug()) bc.debug("\t{0}= [{1}]", tabs(n), TermDumper.dump(not));
        return not;
    }

    private Term makeAnd(Term l, Term r, BuildContext bc, int n) {
        return makeAnd(l, r, null, bc, n);
    }

    /**
     * Null means nothing remains: a null side yields the other side, which is null if both are
     * null. Equal sides collapse to one.
     */
    private Term makeAnd(Term l, Term r, AndTerm orig, BuildContext bc, int n) {
        // Reusing orig when both sides are the same objects (==) avoids building an identical And
        // node.
        Term and = l != null ? (r != null ? (orig != null && orig.getLeft() == l && orig.getRight() == r ? orig :
                                             l.equals(r) ? l : termFactory.newAndTerm(l.getLocation(), l, r)) :
                                l ) :
                   r;

        if (bc.isDebug()) bc.debug("\t{0}= [{1}]", tabs(n), TermDumper.dump(and));
        if (and != null) and.calculateType(resolver, bc);
        return and;
    }

    private Term makeOr(Term l, Term r, BuildContext bc, int n) {
        return makeOr(l, r, null, bc, n);
    }

    /**
     * Null means nothing remains, so a null on either side makes the whole Or null. Callers only
     * reach this with a non-null left side.
     */
    private Term makeOr(Term l, Term r, OrTerm orig, BuildContext bc, int n) {
        // As with And, the same operand objects return orig, and equal sides collapse to one term.
        Term or = l != null ? (r != null ? (orig != null && orig.getLeft() == l && orig.getRight() == r ? orig :
                                             l.equals(r) ? l : termFactory.newOrTerm (l.getLocation(), l, r)) :
                                null ) :
                  null;

        if (bc.isDebug()) bc.debug("\t{0}= [{1}]", tabs(n), TermDumper.dump(or));
        if (or != null) or.calculateType(resolver, bc);
        return or;
    }

    /**
     * One tab per recursion level, used to indent debug lines.
     */
    private String tabs(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i =0; i < n; ++i) sb.append("\t");
        return sb.toString();
    }

    /**
     * Builds and types "selector == value" for one case label.
     */
    public Term caseEqualityTest(Location location, Term switchSelectorTerm, Literal caseSelectorValue,
                                 BuildContext buildContext) {
        Term term = termFactory.newEqTerm(location, switchSelectorTerm, caseSelectorValue);
        term.calculateType(resolver, buildContext);
        return term;
    }

    public Term switchDefaultTest(Location location, Term selectorTerm,
                                  Collection<Literal> caseSelectorValues, BuildContext buildContext) {

        // Folds the case values into one test, starting from the constant true. Each step builds
        // !(selector == value) and joins it to the test built so far with And. For values 1 and 2
        // the result is !(selector == 1) & !(selector == 2).
        Term term = IterableUtil.reduce(termFactory.newBooleanConstant(location, true), caseSelectorValues,
                                 accumulateNegativeCaseTests(selectorTerm, buildContext));

        // The Not and And nodes built during the fold are not typed as they are created; the
        // finished term is typed here.
        term.calculateType(resolver, buildContext);
        return term;
    }

    private Transformer<Pair<Term, Literal>, Term> accumulateNegativeCaseTests(final Term selectorTerm,
                                                                               final BuildContext buildContext) {
        return new Transformer<Pair<Term, Literal>, Term>(){
            public Term transform(Pair<Term, Literal> pair) {
                Term currentTest = pair.left;
                Location location = currentTest.getLocation();
                Literal caseSelectorValue = pair.right;
                NotTerm newTest = termFactory.newNotTerm(location,
                                                                 caseEqualityTest(location, selectorTerm,
                                                                                  caseSelectorValue, buildContext));
                // Only the starting constant true is a literal, since every later accumulator is a
                // Not or an And. So the first case test replaces it instead of producing "true &
                // ...".
                return currentTest.isLiteral() ? newTest :
                       termFactory.newAndTerm(location, currentTest, newTest);
            }
        };
    }
}
