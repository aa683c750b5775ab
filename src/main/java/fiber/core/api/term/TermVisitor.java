/*
 * Declares one callback per concrete kind of expression term, so that Term.accept can hand a term
 * to its matching method and return whatever Object that method produces. Each method receives the
 * concrete term type, so an implementation can use that term's own accessors without casting. What
 * the returned Object means is up to each visitor. Term.accept says children are visited as
 * necessary.
 */
package fiber.core.api.term;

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
 * Represents a term visitor
 * 
 *
 */
public interface TermVisitor {
   
   /**
    * Each binary arithmetic operator has its own method rather than a shared BinaryTerm callback,
    * so a visitor tells division from modulo by which method is called.
    */
   public Object visitDivTerm(DivTerm term);
   
   public Object visitMinusTerm(MinusTerm term);
   
   public Object visitModTerm(ModTerm term);
   
   public Object visitMulTerm(MulTerm term);
   
   public Object visitPlusTerm(PlusTerm term);
   
   /**
    * Unary minus arrives here, separately from binary minus.
    */
   public Object visitUnaryMinusTerm(UnaryMinusTerm term);
   
   public Object visitEqTerm(EqTerm term);
   
   public Object visitNotEqTerm(NotEqTerm term);
   
   /**
    * Receives invocations that TermFactory.newInvocation builds from a target term and a
    * collection of argument terms.
    */
   public Object visitInvocation(Invocation term);
   
   public Object visitLambda(Lambda term);
   
   public Object visitMethodLambda(MethodLambda term);
   
   /**
    * Every literal type has its own callback, so a visitor that handles literals must implement
    * each of them.
    */
   public Object visitBooleanLiteral(BooleanLiteral term);

   public Object visitCollectionLiteral(CollectionLiteral term);

   public Object visitDoubleLiteral(DoubleLiteral term);
   
   public Object visitFloatLiteral(FloatLiteral term);
   
   public Object visitIntegerLiteral(IntegerLiteral term);
   
   public Object visitLongLiteral(LongLiteral term);
   
   public Object visitStringLiteral(StringLiteral term);
   
   public Object visitCharacterLiteral(CharacterLiteral term);
   
   public Object visitAndTerm(AndTerm term);
   
   public Object visitOrTerm(OrTerm term);
      
   public Object visitNotTerm(NotTerm term);
   
   /**
    * SwitchCase has no callback of its own; a visitor reaches the cases through the SwitchTerm
    * passed here.
    */
   public Object visitSwitchTerm(SwitchTerm term);
   
   public Object visitTernaryTerm(TernaryTerm term);
   
   public Object visitGreaterEqTerm(GreaterEqTerm term);
   
   public Object visitGreaterTerm(GreaterTerm term);
   
   public Object visitLessEqTerm(LessEqTerm term);
   
   public Object visitLessTerm(LessTerm term);

   public Object visitFunctionReference(FunctionReference term);
   
   /**
    * TermFactory describes these references as allowed during instance parsing and update, then
    * resolved into permanent references before evaluation.
    */
   public Object visitLateBoundDotReference(LateBoundDotReference term);
   
   public Object visitMethodReference(MethodReference term);
   
   public Object visitParamReference(ParamReference term);
   
   public Object visitPropertyReference(PropertyReference term);

   public Object visitThisReference(ThisReference term);

   /**
    * Receives coercions built by TermFactory.newCoercion, each wrapping the term it coerces.
    */
   public Object visitCoercion(Coercion term);

   public Object visitIndexLookup(IndexLookup term);
   
   /**
    * The missing-check wraps a Reference, not an arbitrary Term.
    */
   public Object visitIsMissingTerm(IsMissingTerm term);
}
