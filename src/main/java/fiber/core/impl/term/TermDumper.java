/*
 * Renders a term tree as readable text: each visit method builds a string for its node from the
 * strings its children return, and `dump` casts the root result to String, so every override must
 * keep returning a String. Operators, ternaries, switches, unary terms and method references send
 * their operands through `formatWithParens`. That method dumps the child and wraps it in
 * parentheses when `needsParens` matches its class. The visitor has no fields, so the one
 * `INSTANCE` can serve any number of `dump` calls.
 */
package fiber.core.impl.term;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.UnaryTerm;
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
import fiber.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator spellings are " or ", " and ", " == ", " != ", " < ", " <= ", " > ", " >= ", " % ", " /
 * ", " + ", " - " and " * ", spaces included; the unary "-" and "!" attach to the operand with no
 * space.
 */
public class TermDumper implements TermVisitor {

	/**
	 * Shared by every `dump` call, since the visitor keeps no state between visits.
	 */
	protected static final TermDumper INSTANCE = new TermDumper();
	
	/**
	 * A null root prints as "(null)". The root itself is never wrapped in parentheses:
	 * `PlusTerm(1, MulTerm(2, 3))` gives "1 + (2 * 3)".
	 */
	public static String dump(Term term) {
		return term != null ? (String)term.accept(INSTANCE) : "(null)";
	}

	/**
	 * Boolean and numeric literals use Java string conversion through "" + value, so a long prints
	 * with no suffix and a double value of 2 prints as "2.0".
	 */
	public Object visitBooleanLiteral(BooleanLiteral term) {
		return "" + term.getValue();
	}

	public Object visitIntegerLiteral(IntegerLiteral term) {
		return "" + term.getValue();
	}

	public Object visitLongLiteral(LongLiteral term) {
		return "" + term.getValue();
	}

	public Object visitDoubleLiteral(DoubleLiteral term) {
		return "" + term.getValue();
	}

	public Object visitFloatLiteral(FloatLiteral term) {
		return "" + term.getValue();
	}

	/**
	 * Strings are quoted the same way as characters at the next method, with nothing escaped, so
	 * the text 'a' can come from either literal kind.
	 */
	public Object visitStringLiteral(StringLiteral term) {
		return '\'' + term.getValue() +  '\'';
	}

	public Object visitCharacterLiteral(CharacterLiteral term) {
		return "'" + term.getValue() + "'";
	}

	public Object visitParamReference(ParamReference term) {
		return term.getParamName();
	}

	/**
	 * Base and index are dumped bare, without `formatWithParens`, so an index of i + 1 prints as
	 * "a[i + 1]".
	 */
	public Object visitIndexLookup(IndexLookup term) {
		return term.getBase().accept(this) + "[" + term.getIndex().accept(this) + "]";
	}
	
	public Object visitIsMissingTerm(IsMissingTerm isMissingTerm) {
		return "missing(" + isMissingTerm.getReference().accept(this) + ")";
	}
	
	/**
	 * Elements are read by position. The separator is appended only while i < len - 1, so three
	 * elements give "[1, 2, 3]" and an empty literal gives "[]".
	 */
	public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
		StringBuffer sb = new StringBuffer("[");
		for (int i=0, len = collectionLiteral.getSize(); i < len; i++) {
			sb.append(collectionLiteral.getElement(i).accept(this));
			if (i < len - 1) sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * The target is dumped bare, followed by the formatted arguments joined with ", ". With no
	 * arguments the result is "f()".
	 */
	public Object visitInvocation(Invocation invocation) {
		return invocation.getTarget().accept(this) 
			+"(" + StringUtils.join(formatArgs(invocation).iterator(), ", ") + ")";
	}

	/**
	 * Dumps each argument in the order `getArguments` yields them. The method is protected so a
	 * subclass can change argument formatting without rewriting `visitInvocation`.
	 */
	protected List<String> formatArgs(Invocation invocation) {
		List<String> formattedArgs = new ArrayList<String>();
		for (Term argument: invocation.getArguments()) {
			formattedArgs.add((String)argument.accept(this));
		}
		return formattedArgs;
	}

	/**
	 * Prints the lambda as "{" + type expression + "|" + body + "}", with the body dumped bare.
	 */
	public Object visitLambda(Lambda lambda) {
		return "{" + lambda.getType().getExpression() + "|" + lambda.getBody().accept(this) + "}";
	}
	
	/**
	 * A `MethodLambda` is passed straight to `visitLambda`, so it prints exactly like a plain
	 * lambda.
	 */
	public Object visitMethodLambda(MethodLambda methodLambda) {
		return visitLambda(methodLambda);
	}

	/**
	 * A base that is `this` is dropped, so the property of this prints as "name". Any other base
	 * is dumped bare, so "p.name"; unlike method references, the base is not wrapped in
	 * parentheses.
	 */
	public Object visitPropertyReference(PropertyReference term) {
		return (term.getBaseTerm() instanceof ThisReference ? "" : term.getBaseTerm().accept(this) + ".")
			+ term.getPropertyName();
	}

	public Object visitOrTerm(OrTerm term) {
		return formatInfixBinop(term, " or ");
	}

	public Object visitAndTerm(AndTerm term) {
		return formatInfixBinop(term, " and ");
	}

	public Object visitEqTerm(EqTerm term) {
		return formatEqBinop(term, true);
	}

	public Object visitNotEqTerm(NotEqTerm term) {
		return formatEqBinop(term, false);
	}

	public Object visitLessTerm(LessTerm term) {
		return formatOrderBinop(term, " < ");
	}
	
	/**
	 * Only the function name is printed; the service that owns it does not appear.
	 */
	public Object visitFunctionReference(FunctionReference functionReference) {
		return functionReference.getFunctionName();
	}
	
	/**
	 * Prints the term the reference resolved to, not the dotted source form, so the output
	 * reflects the binding.
	 */
	public Object visitLateBoundDotReference(LateBoundDotReference lateBoundDotReference) {
		return lateBoundDotReference.getResolved().accept(this);
	}

	/**
	 * The base goes through `formatWithParens`, so a compound base prints as "(a + b).m".
	 */
	public Object visitMethodReference(MethodReference methodReference) {
		return formatWithParens(methodReference.getBaseTerm()) + "." + methodReference.getMethodName();
	}

	public Object visitLessEqTerm(LessEqTerm term) {
		return formatOrderBinop(term, " <= ");
	}

	public Object visitGreaterEqTerm(GreaterEqTerm term) {
		return formatOrderBinop(term, " >= ");
	}

	public Object visitGreaterTerm(GreaterTerm term) {
		return formatOrderBinop(term, " > ");
	}

	public Object visitModTerm(ModTerm term) {
		return formatInfixBinop(term, " % ");
	}

	public Object visitDivTerm(DivTerm term) {
		return formatInfixBinop(term, " / ");
	}

	public Object visitPlusTerm(PlusTerm term) {
		return formatInfixBinop(term, " + ");
	}

	public Object visitMinusTerm(MinusTerm term) {
		return formatInfixBinop(term, " - ");
	}

	public Object visitMulTerm(MulTerm term) {
		return formatInfixBinop(term, " * ");
	}

	public Object visitUnaryMinusTerm(UnaryMinusTerm term) {
		return formatUnaryTerm(term, "-");
	}
	
	/**
	 * Each of the three parts is wrapped if it is compound. A nested ternary in the else branch
	 * gives "c ? x : (d ? y : z)".
	 */
	public Object visitTernaryTerm(TernaryTerm term) {
		return new StringBuffer(formatWithParens(term.getConditionTerm())).append(" ? ")
			.append(formatWithParens(term.getIfTrueTerm())).append(" : ")
			.append(formatWithParens(term.getIfFalseTerm())).toString();
	}
	
	public Object visitNotTerm(NotTerm term) {
		return formatUnaryTerm(term, "!");
	}
	
	/**
	 * Prints the selector, then the cases and default inside brackets. A selector x, a case 1 ->
	 * 'a' and a default 'z' give "x ? [1: 'a', 'z']".
	 */
	public Object visitSwitchTerm(SwitchTerm term) {
		String cases = StringUtils.join(formatSwitchCases(term).iterator(), ", ");
		// The comma before the default is added only when at least one case was printed, so a
		// switch with only a default gives "x ? ['z']". A null default adds nothing.
		String def = term.getDefaultTerm() != null ? 
			(cases.length() > 0 ? ", " : "") + term.getDefaultTerm().accept(this) : "";
		return formatWithParens( term.getSelectorTerm()) + " ? [" + cases + def + "]";
	}

	/**
	 * Each case becomes "value: body", with both parts dumped bare, kept in the order `getCases`
	 * returns them.
	 */
	protected List<String> formatSwitchCases(SwitchTerm term) {
		List<String> cases = new ArrayList<String>();
		for (SwitchCase c: term.getCases()) {
			cases.add(c.getSelectorValue().accept(this) + ": " + c.getBody().accept(this));
		}
		return cases;
	}

	public Object visitThisReference(ThisReference thisReference) {
		return "this";
	}

	/**
	 * Prints the target type expression in parentheses before the operand. The operand uses
	 * `accept` directly, not `formatWithParens`.
	 */
	public Object visitCoercion(Coercion coercion) {
		return "(" + coercion.getType().getExpression() + ")" + coercion.getTerm().accept(this);
	}
	
	/**
	 * Hook shared by <, <=, > and >=. By default it uses the same infix layout as the other binary
	 * operators, and a subclass can override it to print comparisons differently.
	 */
	protected Object formatOrderBinop(BinaryTerm term, String op) {
		return formatInfixBinop(term, op);
	}

	/**
	 * The flag selects between the two operators: true gives " == " and false gives " != ".
	 */
	protected String formatEqBinop(BinaryTerm term, boolean eq) {
		return formatInfixBinop(term, eq ? " == " : " != ");
	}

	/**
	 * Only the two operands are checked for parentheses; the binary term itself is wrapped only by
	 * its parent.
	 */
	protected String formatInfixBinop(BinaryTerm term, String op) {
		return formatInfixBinop(formatWithParens(term.getLeft()), formatWithParens(term.getRight()), op);
	}
	
	/**
	 * Plain concatenation of left, op and right. The op string carries its own spaces.
	 */
	protected String formatInfixBinop(String left, String right, String op) {
		return new StringBuffer(left).append(op).append(right).toString();
	}
	
	/**
	 * Prints the prefix operator, then the operand; a compound operand is wrapped, as in "!(a and
	 * b)".
	 */
	protected String formatUnaryTerm(UnaryTerm term, String op) {
		return new StringBuffer(op).append(formatWithParens(term.getOperand())).toString();
	}

	/**
	 * The child is dumped first, and `needsParens` then decides from the child's class alone
	 * whether to wrap the text.
	 */
	protected String formatWithParens(Term term) {
		String text = (String)term.accept(this);
		return needsParens(term) ? new StringBuffer("(").append(text).append(')').toString() : text;
	}

	// Compound terms are always parenthesized, regardless of operator precedence.
	protected boolean needsParens(Term term) {
		// Any term that is not one of these three types is printed without wrapping.
		return term instanceof SwitchTerm 
			|| term instanceof TernaryTerm 
			|| term instanceof BinaryTerm;
	}

}
