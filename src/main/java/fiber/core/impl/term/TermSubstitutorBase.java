/*
 * Rewrites a term tree bottom-up through the visitor pattern, rebuilding only the nodes whose
 * subterms changed. Each visit first visits the children and compares each result with the
 * original child by reference. If all are the same objects, it returns the node itself; otherwise
 * the term factory makes a new node of the same kind at the same location. subst starts the walk
 * with a build context, types the root if a new tree came back, then clears the context, and
 * subclasses choose what to replace by overriding visit methods.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.arithmetic.DivTerm;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.term.arithmetic.ModTerm;
import fiber.core.api.term.arithmetic.MulTerm;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.term.arithmetic.UnaryMinusTerm;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NotEqTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.term.order.GreaterEqTerm;
import fiber.core.api.term.order.GreaterTerm;
import fiber.core.api.term.order.LessEqTerm;
import fiber.core.api.term.order.LessTerm;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Node kinds with no override here, such as the literals and the parameter and function
 * references, use the inherited visits, which return the node unchanged.
 */
public class TermSubstitutorBase extends TermVisitorBase
{
    /**
     * Used in subst to calculate the type of a rewritten root, and the source of the term factory.
     */
    protected final Resolver resolver;
    /**
     * Builds every replacement node; it is taken once from the resolver at construction.
     */
    protected final TermFactory termFactory;
    /**
     * Set only for the length of one subst call and reset to null afterwards, so an instance
     * handles one substitution at a time.
     */
    protected BuildContext buildContext;

    public TermSubstitutorBase(Resolver resolver)
    {
        this.resolver = resolver;
        this.termFactory = resolver.getTermFactory();
    }

    /**
     * Returns either the original term, when no visit replaced anything, or a new root. For
     * example, with visitThisReference returning a term p, the tree this.x + 1 becomes: a property
     * reference rebuilt with base p, then a plus term rebuilt with that new left side and the
     * untouched literal 1, which is then typed.
     */
    public Term subst(Term term, BuildContext buildContext)
    {
        this.buildContext = buildContext;
        Term result = (Term) term.accept(this);
        // Only a new root gets calculateType; an unchanged tree comes back as the same object, so
        // its existing type is kept.
        if(result != term) {
            result.calculateType(resolver, buildContext);
        }
        this.buildContext = null;
        return result;
    }

    /**
     * Shape of all the binary visits below: both operands are always visited, left before right,
     * and the node is rebuilt when either result is a different object. Because the test is ==, a
     * subclass that wants to keep a subtree must return that very instance; an equal fresh copy
     * still forces a rebuild.
     */
    public Term visitDivTerm(DivTerm divTerm)
    {
        Term left = (Term) divTerm.getLeft().accept(this);
        Term right = (Term) divTerm.getRight().accept(this);

        return
            (left == divTerm.getLeft() && right == divTerm.getRight()) ? divTerm : termFactory.newDivTerm(divTerm.getLocation(), left, right);
    }

    public Object visitMinusTerm(MinusTerm minusTerm)
    {
        Term left = (Term) minusTerm.getLeft().accept(this);
        Term right = (Term) minusTerm.getRight().accept(this);

        return
            (left == minusTerm.getLeft() && right == minusTerm.getRight()) ? minusTerm : termFactory.newMinusTerm(minusTerm.getLocation(), left, right);
    }

    public Object visitModTerm(ModTerm modTerm)
    {
        Term left = (Term) modTerm.getLeft().accept(this);
        Term right = (Term) modTerm.getRight().accept(this);

        return
            (left == modTerm.getLeft() && right == modTerm.getRight()) ? modTerm : termFactory.newModTerm(modTerm.getLocation(), left, right);
    }

    public Object visitMulTerm(MulTerm mulTerm)
    {
        Term left = (Term) mulTerm.getLeft().accept(this);
        Term right = (Term) mulTerm.getRight().accept(this);

        return
            (left == mulTerm.getLeft() && right == mulTerm.getRight()) ? mulTerm : termFactory.newMulTerm(mulTerm.getLocation(), left, right);
    }

    public Object visitPlusTerm(PlusTerm plusTerm)
    {
        Term left = (Term) plusTerm.getLeft().accept(this);
        Term right = (Term) plusTerm.getRight().accept(this);

        return
            (left == plusTerm.getLeft() && right == plusTerm.getRight()) ? plusTerm : termFactory.newPlusTerm(plusTerm.getLocation(), left, right);
    }

    public Object visitUnaryMinusTerm(UnaryMinusTerm unaryMinusTerm)
    {
        Term operand = (Term) unaryMinusTerm.getOperand().accept(this);
        return
            operand == unaryMinusTerm.getOperand() ? unaryMinusTerm : termFactory.newUnaryMinusTerm(unaryMinusTerm.getLocation(), operand);
    }

    public Object visitEqTerm(EqTerm eqTerm)
    {
        Term left = (Term) eqTerm.getLeft().accept(this);
        Term right = (Term) eqTerm.getRight().accept(this);

        return
            (left == eqTerm.getLeft() && right == eqTerm.getRight()) ? eqTerm : termFactory.newEqTerm(eqTerm.getLocation(), left, right);
    }

    public Object visitNotEqTerm(NotEqTerm notEqTerm)
    {
        Term left = (Term) notEqTerm.getLeft().accept(this);
        Term right = (Term) notEqTerm.getRight().accept(this);

        return
            (left == notEqTerm.getLeft() && right == notEqTerm.getRight()) ? notEqTerm : termFactory.newNotEqTerm(notEqTerm.getLocation(), left, right);
    }

    /**
     * The target is visited first, then each argument in iteration order, with the results
     * collected into a new list.
     */
    public Object visitInvocation(Invocation invocation)
    {
        Term target = (Term) invocation.getTarget().accept(this);

        Collection<Term> arguments = new ArrayList<>();

        for(Term argument: invocation.getArguments()) {
            arguments.add((Term) argument.accept(this));
        }

        // Unlike the other visits, the arguments are compared as a whole collection with equals
        // rather than per element with ==, so the outcome depends on how the collections and terms
        // define equality.
        return
            (target == invocation.getTarget() && arguments.equals(invocation.getArguments())) ? invocation :
                termFactory.newInvocation(invocation.getLocation(), target, arguments);
    }

    /**
     * Only the body is rewritten; a rebuilt lambda keeps the original lambda's type.
     */
    public Object visitLambda(Lambda lambda)
    {
        Term body = (Term) lambda.getBody().accept(this);

        return
            (body == lambda.getBody()) ? lambda : termFactory.newLambda(lambda.getLocation(), lambda.getType(), body);
    }

    public Object visitMethodLambda(MethodLambda methodLambda)
    {
        Term body = (Term) methodLambda.getBody().accept(this);

        return
            (body == methodLambda.getBody()) ? methodLambda : termFactory.newMethodLambda(methodLambda.getLocation(), methodLambda.getType(), body);
    }

    public Object visitAndTerm(AndTerm andTerm)
    {
        Term left = (Term) andTerm.getLeft().accept(this);
        Term right = (Term) andTerm.getRight().accept(this);

        return
            (left == andTerm.getLeft() && right == andTerm.getRight()) ? andTerm : termFactory.newAndTerm(andTerm.getLocation(), left, right);
    }

    public Object visitOrTerm(OrTerm orTerm)
    {
        Term left = (Term) orTerm.getLeft().accept(this);
        Term right = (Term) orTerm.getRight().accept(this);

        return
            (left == orTerm.getLeft() && right == orTerm.getRight()) ? orTerm : termFactory.newOrTerm(orTerm.getLocation(), left, right);
    }

    public Object visitNotTerm(NotTerm notTerm)
    {
        Term operand = (Term) notTerm.getOperand().accept(this);
        return
            operand == notTerm.getOperand() ? notTerm : termFactory.newNotTerm(notTerm.getLocation(), operand);
    }

    /**
     * Visits the selector, then each case's selector value and body, then the default if there is
     * one; a case is reused when both its parts are unchanged, otherwise a new case is made.
     */
    public Object visitSwitchTerm(SwitchTerm switchTerm)
    {
        Term sel = (Term) switchTerm.getSelectorTerm().accept(this);

        Collection<SwitchCase> cases = new ArrayList<>();

        for(SwitchCase switchCase: switchTerm.getCases()) {
            // A case selector value must come back as a Literal; a visit returning any other term
            // kind here fails this cast with a ClassCastException.
            Literal caseSel = (Literal) switchCase.getSelectorValue().accept(this);
            Term caseBody = (Term) switchCase.getBody().accept(this);
            cases.add(
                (caseSel == switchCase.getSelectorValue() && caseBody == switchCase.getBody()) ? switchCase : termFactory.newSwitchCase(caseSel, caseBody));
        }

        // A missing default stays null without being visited, and null == null then counts as
        // unchanged in the check below.
        Term def = switchTerm.getDefaultTerm() != null ? (Term) switchTerm.getDefaultTerm().accept(this) : null;

        // The selector and default are compared with ==, while the case lists are compared with
        // equals.
        return
            (sel == switchTerm.getSelectorTerm() && switchTerm.getCases().equals(cases) && def == switchTerm.getDefaultTerm()) ? switchTerm :
                    termFactory.newSwitchTerm(switchTerm.getLocation(), sel, cases, def);
    }

    /**
     * All three parts are visited, condition first, and a new ternary is built if any of them
     * changed.
     */
    public Object visitTernaryTerm(TernaryTerm ternaryTerm)
    {
        Term cond = (Term) ternaryTerm.getConditionTerm().accept(this);
        Term ifTrue = (Term) ternaryTerm.getIfTrueTerm().accept(this);
        Term ifFalse = (Term) ternaryTerm.getIfFalseTerm().accept(this);

        return
            (cond == ternaryTerm.getConditionTerm() && ifTrue == ternaryTerm.getIfTrueTerm() && ifFalse == ternaryTerm.getIfFalseTerm()) ?
                ternaryTerm : termFactory.newTernaryTerm(ternaryTerm.getLocation(), cond, ifTrue, ifFalse);
    }

    public Object visitGreaterEqTerm(GreaterEqTerm greaterEqTerm)
    {
        Term left = (Term) greaterEqTerm.getLeft().accept(this);
        Term right = (Term) greaterEqTerm.getRight().accept(this);

        return
            (left == greaterEqTerm.getLeft() && right == greaterEqTerm.getRight()) ? greaterEqTerm :
                termFactory.newGreaterEqTerm(greaterEqTerm.getLocation(), left, right);
    }

    public Object visitGreaterTerm(GreaterTerm greaterTerm)
    {
        Term left = (Term) greaterTerm.getLeft().accept(this);
        Term right = (Term) greaterTerm.getRight().accept(this);

        return
            (left == greaterTerm.getLeft() && right == greaterTerm.getRight()) ? greaterTerm : termFactory.newGreaterTerm(greaterTerm.getLocation(), left, right);
    }

    public Object visitLessEqTerm(LessEqTerm lessEqTerm)
    {
        Term left = (Term) lessEqTerm.getLeft().accept(this);
        Term right = (Term) lessEqTerm.getRight().accept(this);

        return
            (left == lessEqTerm.getLeft() && right == lessEqTerm.getRight()) ? lessEqTerm : termFactory.newLessEqTerm(lessEqTerm.getLocation(), left, right);
    }

    public Object visitLessTerm(LessTerm lessTerm)
    {
        Term left = (Term) lessTerm.getLeft().accept(this);
        Term right = (Term) lessTerm.getRight().accept(this);

        return
            (left == lessTerm.getLeft() && right == lessTerm.getRight()) ? lessTerm : termFactory.newLessTerm(lessTerm.getLocation(), left, right);
    }

    public Object visitLateBoundDotReference(LateBoundDotReference lateBoundDotReference)
    {
        Term deref = (Term) lateBoundDotReference.getResolved().accept(this);
        // When the resolved term comes back changed, that rewritten term itself is returned and
        // the late-bound wrapper is dropped. For example, if it resolved to this.x and this is
        // replaced, the result is the rebuilt property reference.
        return (deref == lateBoundDotReference.getResolved()) ? lateBoundDotReference : deref;
    }

    /**
     * Only the base is rewritten; a rebuilt reference keeps the same method.
     */
    public Object visitMethodReference(MethodReference methodReference)
    {
        Term base = (Term) methodReference.getBaseTerm().accept(this);
        return (base == methodReference.getBaseTerm()) ?
            methodReference : termFactory.newMethodReference(methodReference.getLocation(), base, methodReference.getMethod());
    }

    public Object visitPropertyReference(PropertyReference propertyReference)
    {
        Term base = (Term) propertyReference.getBaseTerm().accept(this);
        return (base == propertyReference.getBaseTerm()) ?
            propertyReference : termFactory.newPropertyReference(propertyReference.getLocation(), base, propertyReference.getProperty());
    }

    /**
     * Left unchanged here; subclasses override this to supply the replacement for each occurrence.
     */
    public Object visitThisReference(ThisReference thisReference)
    {
        return thisReference; // no-op by default
    }

    /**
     * For a Coercion term, visit the term that is wrapped by this Coercion term.
     */
    public Object visitCoercion(Coercion coercion)
    {
        // The wrapped term is rewritten, and a rebuilt coercion keeps the original target type.
        Term term = (Term) coercion.getTerm().accept(this);
        return (term == coercion.getTerm()) ? coercion : termFactory.newCoercion(coercion.getLocation(), coercion.getType(), term);
    }

    /**
     * For an IndexLookup term, visit both base term and index term.
     */
    @Override
    public Object visitIndexLookup(IndexLookup indexLookup)
    {
        Term base = (Term) indexLookup.getBase().accept(this);
        Term index = (Term) indexLookup.getIndex().accept(this);

        return (base == indexLookup.getBase() && index == indexLookup.getIndex()) ? indexLookup :
            termFactory.newIndexLookup(indexLookup.getLocation(), base, index);
    }

    /**
     * For a CollectionLiteral term, subst all terms that it contains.
     */
    @Override
    public Object visitCollectionLiteral(CollectionLiteral collectionLiteral)
    {
        Collection<Term> elements = new ArrayList<>();

        for(Term value: collectionLiteral.getElements()) {
            elements.add((Term)value.accept(this));
        }

        // Elements are visited in iteration order into a new list, compared with the original by
        // equals; a rebuilt literal keeps the original collection type.
        return elements.equals(collectionLiteral.getElements()) ? collectionLiteral :
            termFactory.newCollectionLiteral(collectionLiteral.getLocation(), elements, collectionLiteral.getType());
    }
}
