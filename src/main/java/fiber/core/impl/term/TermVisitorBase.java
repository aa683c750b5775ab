/*
 * Walks a whole term tree depth-first without changing it. Every composite node visits each child
 * through accept, ignores what that visit returns, and then returns the node itself. Leaves such
 * as literals and parameter, function and this references return themselves at once. Subclasses
 * override only the node kinds they care about and inherit the rest of the walk, which lets a pass
 * reach every nested term. The one visit that passes a child's result on is the late-bound dot
 * reference, which answers with whatever visiting its resolved term returns.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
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
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;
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
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

/**
 * Holds no fields; any state belongs to subclasses, which also decide whether the value a visit
 * returns matters.
 */
public class TermVisitorBase implements TermVisitor
{
    /**
     * Binary nodes visit the left operand before the right and return the node itself, whatever
     * the operand visits returned. The arithmetic, equality, logic and order visits below follow
     * the same pattern.
     */
    @Override
    public Object visitDivTerm(DivTerm divTerm)
    {
        divTerm.getLeft().accept(this);
        divTerm.getRight().accept(this);
        return divTerm;
    }

    @Override
    public Object visitMinusTerm(MinusTerm minusTerm)
    {
        minusTerm.getLeft().accept(this);
        minusTerm.getRight().accept(this);
        return minusTerm;
    }

    @Override
    public Object visitModTerm(ModTerm modTerm)
    {
        modTerm.getLeft().accept(this);
        modTerm.getRight().accept(this);
        return modTerm;
    }

    @Override
    public Object visitMulTerm(MulTerm mulTerm)
    {
        mulTerm.getLeft().accept(this);
        mulTerm.getRight().accept(this);
        return mulTerm;
    }

    @Override
    public Object visitPlusTerm(PlusTerm plusTerm)
    {
        plusTerm.getLeft().accept(this);
        plusTerm.getRight().accept(this);
        return plusTerm;
    }

    @Override
    public Object visitUnaryMinusTerm(UnaryMinusTerm unaryMinusTerm)
    {
        unaryMinusTerm.getOperand().accept(this);
        return unaryMinusTerm;
    }

    @Override
    public Object visitEqTerm(EqTerm eqTerm)
    {
        eqTerm.getLeft().accept(this);
        eqTerm.getRight().accept(this);
        return eqTerm;
    }

    @Override
    public Object visitNotEqTerm(NotEqTerm notEqTerm)
    {
        notEqTerm.getLeft().accept(this);
        notEqTerm.getRight().accept(this);
        return notEqTerm;
    }

    /**
     * The target is visited before the arguments, which follow in the collection's iteration
     * order.
     */
    @Override
    public Object visitInvocation(Invocation invocation)
    {
        invocation.getTarget().accept(this);

        for(Term argument: invocation.getArguments()) {
            argument.accept(this);
        }

        return invocation;
    }

    /**
     * Only the body is visited.
     */
    @Override
    public Object visitLambda(Lambda lambda)
    {
        lambda.getBody().accept(this);
        return lambda;
    }

    @Override
    public Object visitMethodLambda(MethodLambda methodLambda)
    {
        methodLambda.getBody().accept(this);
        return methodLambda;
    }

    /**
     * A leaf with nothing to walk into, so the reference is returned as it is.
     */
    @Override
    public Object visitParamReference(ParamReference paramReference)
    {
        return paramReference;
    }

    /**
     * Literals are leaves and return themselves; the collection literal is the exception and walks
     * its elements.
     */
    @Override
    public Object visitBooleanLiteral(BooleanLiteral booleanLiteral)
    {
        return booleanLiteral;
    }

    /**
     * Each element is visited in iteration order; an empty collection leads to no visits.
     */
    @Override
    public Object visitCollectionLiteral(CollectionLiteral collectionLiteral)
    {
        for(Term value: collectionLiteral.getElements()) {
            value.accept(this);
        }

        return collectionLiteral;
    }

    @Override
    public Object visitDoubleLiteral(DoubleLiteral doubleLiteral)
    {
        return doubleLiteral;
    }

    @Override
    public Object visitFloatLiteral(FloatLiteral floatLiteral)
    {
        return floatLiteral;
    }

    @Override
    public Object visitIntegerLiteral(IntegerLiteral integerLiteral)
    {
        return integerLiteral;
    }

    @Override
    public Object visitLongLiteral(LongLiteral longLiteral)
    {
        return longLiteral;
    }

    @Override
    public Object visitStringLiteral(StringLiteral stringLiteral)
    {
        return stringLiteral;
    }

    @Override
    public Object visitCharacterLiteral(CharacterLiteral characterLiteral)
    {
        return characterLiteral;
    }

    @Override
    public Object visitAndTerm(AndTerm andTerm)
    {
        andTerm.getLeft().accept(this);
        andTerm.getRight().accept(this);
        return andTerm;
    }

    @Override
    public Object visitOrTerm(OrTerm orTerm)
    {
        orTerm.getLeft().accept(this);
        orTerm.getRight().accept(this);
        return orTerm;
    }

    @Override
    public Object visitNotTerm(NotTerm notTerm)
    {
        notTerm.getOperand().accept(this);
        return notTerm;
    }

    /**
     * The order is the selector term, then for every case its selector value followed by its body,
     * then the default term.
     */
    @Override
    public Object visitSwitchTerm(SwitchTerm switchTerm)
    {
        switchTerm.getSelectorTerm().accept(this);

        for(SwitchCase switchCase: switchTerm.getCases()) {
            switchCase.getSelectorValue().accept(this);
            switchCase.getBody().accept(this);
        }

        Term defaultTerm = switchTerm.getDefaultTerm();

        // A switch may have no default term; in that case getDefaultTerm returns null and nothing
        // is visited for it.
        if(defaultTerm != null) {
            defaultTerm.accept(this);
        }

        return switchTerm;
    }

    @Override
    public Object visitTernaryTerm(TernaryTerm ternaryTerm)
    {
        ternaryTerm.getConditionTerm().accept(this);
        ternaryTerm.getIfTrueTerm().accept(this);
        ternaryTerm.getIfFalseTerm().accept(this);

        return ternaryTerm;
    }

    @Override
    public Object visitGreaterEqTerm(GreaterEqTerm greaterEqTerm)
    {
        greaterEqTerm.getLeft().accept(this);
        greaterEqTerm.getRight().accept(this);
        return greaterEqTerm;
    }

    @Override
    public Object visitGreaterTerm(GreaterTerm greaterTerm)
    {
        greaterTerm.getLeft().accept(this);
        greaterTerm.getRight().accept(this);
        return greaterTerm;
    }

    @Override
    public Object visitLessEqTerm(LessEqTerm lessEqTerm)
    {
        lessEqTerm.getLeft().accept(this);
        lessEqTerm.getRight().accept(this);
        return lessEqTerm;
    }

    @Override
    public Object visitLessTerm(LessTerm lessTerm)
    {
        lessTerm.getLeft().accept(this);
        lessTerm.getRight().accept(this);
        return lessTerm;
    }

    /**
     * Function references have no subterms to walk.
     */
    @Override
    public Object visitFunctionReference(FunctionReference functionReference)
    {
        return functionReference; // no-op
    }

    /**
     * A LateBoundDotReference is traversed through the term it resolves to.
     */
    @Override
    public Object visitLateBoundDotReference(LateBoundDotReference lateBoundDotReference)
    {
        // The late-bound reference itself is not returned. The caller gets the result of visiting
        // the resolved term, which in this class is that term itself or, if it is again a
        // late-bound reference, the term that one resolves to.
        return lateBoundDotReference.getResolved().accept(this);
    }

    @Override
    public Object visitMethodReference(MethodReference methodReference)
    {
        methodReference.getBaseTerm().accept(this);
        return methodReference;
    }

    @Override
    public Object visitPropertyReference(PropertyReference propertyReference)
    {
        propertyReference.getBaseTerm().accept(this);
        return propertyReference;
    }

    /**
     * A leaf here; ThisReferenceSubstitutor overrides this to return its replacement term.
     */
    @Override
    public Object visitThisReference(ThisReference thisReference)
    {
        return thisReference; // no-op by default
    }

    @Override
    public Object visitCoercion(Coercion coercion)
    {
        // Only the wrapped term is visited.
        coercion.getTerm().accept(this);
        return coercion;
    }

    @Override
    public Object visitIndexLookup(IndexLookup indexLookup)
    {
        // The base is visited before the index.
        indexLookup.getBase().accept(this);
        indexLookup.getIndex().accept(this);
        return indexLookup;
    }

    @Override
    public Object visitIsMissingTerm(IsMissingTerm isMissingTerm)
    {
        // Only the reference being tested is walked.
        isMissingTerm.getReference().accept(this);
        return isMissingTerm;
    }
}
