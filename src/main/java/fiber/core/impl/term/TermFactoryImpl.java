/*
 * Creates the term nodes of the expression language on request. Most methods pass their arguments
 * unchanged to the matching implementation constructor and return the new node. Literal constants
 * are the exception: they come from the `newConstant` method of the base type that the injected
 * `BaseTypes` supplies for that kind. The factory holds only that `BaseTypes` reference and checks
 * none of its inputs itself, so each node keeps exactly the location, children and metadata the
 * caller passed.
 */
package fiber.core.impl.term;

import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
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
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.Literal;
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
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.impl.term.arithmetic.DivTermImpl;
import fiber.core.impl.term.arithmetic.MinusTermImpl;
import fiber.core.impl.term.arithmetic.ModTermImpl;
import fiber.core.impl.term.arithmetic.MulTermImpl;
import fiber.core.impl.term.arithmetic.PlusTermImpl;
import fiber.core.impl.term.arithmetic.UnaryMinusTermImpl;
import fiber.core.impl.term.equality.EqTermImpl;
import fiber.core.impl.term.equality.NotEqTermImpl;
import fiber.core.impl.term.function.InvocationImpl;
import fiber.core.impl.term.function.LambdaImpl;
import fiber.core.impl.term.function.MethodLambdaImpl;
import fiber.core.impl.term.literal.CollectionLiteralImpl;
import fiber.core.impl.term.logic.AndTermImpl;
import fiber.core.impl.term.logic.NotTermImpl;
import fiber.core.impl.term.logic.OrTermImpl;
import fiber.core.impl.term.logic.SwitchCaseImpl;
import fiber.core.impl.term.logic.SwitchTermImpl;
import fiber.core.impl.term.logic.TernaryTermImpl;
import fiber.core.impl.term.order.GreaterEqTermImpl;
import fiber.core.impl.term.order.GreaterTermImpl;
import fiber.core.impl.term.order.LessEqTermImpl;
import fiber.core.impl.term.order.LessTermImpl;
import fiber.core.impl.term.ref.FunctionReferenceImpl;
import fiber.core.impl.term.ref.LateBoundDotReferenceImpl;
import fiber.core.impl.term.ref.MethodReferenceImpl;
import fiber.core.impl.term.ref.ParamReferenceImpl;
import fiber.core.impl.term.ref.PropertyReferenceImpl;
import fiber.core.impl.term.ref.ThisReferenceImpl;

import java.util.Collection;

/**
 * Apart from the constant methods, each call constructs a new node. The returned nodes share
 * nothing but the argument objects handed in.
 */
public class TermFactoryImpl implements TermFactory {

	/**
	 * Supplies the per-kind base types whose `newConstant` methods build literal terms; it is
	 * assigned once and never replaced.
	 */
	private final BaseTypes baseTypes;

	/**
	 * The reference is stored as given. A null `BaseTypes` would therefore throw a
	 * `NullPointerException` only at the first constant call, not here.
	 */
	public TermFactoryImpl(BaseTypes baseTypes) {
		this.baseTypes = baseTypes;
	}

	/**
	 * Target term and argument collection go to `InvocationImpl` as received.
	 */
	public Invocation newInvocation(Location location, Term target, Collection<Term> args) {
		return new InvocationImpl(location, target, args);
	}

	/**
	 * Returns a plain `Term` rather than a reference type. The node records the base and an
	 * unresolved member name, and `TermDumper` later prints it through its resolved term.
	 */
	public Term newLateBoundDotReference(Location location, Term base, String name) {
		return new LateBoundDotReferenceImpl(location, base, name);
	}

	/**
	 * Keeps both the owning service and the function definition.
	 */
	public FunctionReference newFunctionReference(Location location, Service service, Function definition) {
		return new FunctionReferenceImpl(location, service, definition);
	}

	/**
	 * Unlike the late-bound form, method and property references take an already-resolved `Method`
	 * or `Property` rather than a name.
	 */
	public MethodReference newMethodReference(Location location, Term base, Method method) {
		return new MethodReferenceImpl(location, base, method);
	}

	public PropertyReference newPropertyReference(Location location, Term base, Property property) {
		return new PropertyReferenceImpl(location, base, property);
	}

	/**
	 * A parameter reference is tied to the function type that declares it, plus the parameter
	 * name.
	 */
	public ParamReference newParamReference(Location location, FunctionType functionType, String paramName) {
		return new ParamReferenceImpl(location, functionType, paramName);
	}

	/**
	 * The this reference carries the type it stands for.
	 */
	public ThisReference newThisReference(Location location, Type type) {
		return new ThisReferenceImpl(location, type);
	}

	/**
	 * Each constant is delegated to the base type for its kind. For example,
	 * `newIntegerConstant(loc, 3)` returns `baseTypes.getIntegerType().newConstant(loc, 3)`.
	 */
	public StringLiteral newStringConstant(Location location, String text) {
		return baseTypes.getStringType().newConstant(location, text);
	}

	/**
	 * Takes a boxed `Character`, while the other constant methods take primitives.
	 */
	public CharacterLiteral newCharacterConstant(Location location, Character c) {
		return baseTypes.getCharType().newConstant(location, c);
	}

	public BooleanLiteral newBooleanConstant(Location location, boolean b) {
		return baseTypes.getBooleanType().newConstant(location, b);
	}

	public IntegerLiteral newIntegerConstant(Location location, int i) {
		return baseTypes.getIntegerType().newConstant(location, i);
	}

	public LongLiteral newLongConstant(Location location, long l) {
		return baseTypes.getLongType().newConstant(location, l);
	}

	public FloatLiteral newFloatConstant(Location location, float f) {
		return baseTypes.getFloatType().newConstant(location, f);
	}

	public DoubleLiteral newDoubleConstant(Location location, double d) {
		return baseTypes.getDoubleType().newConstant(location, d);
	}
	
	/**
	 * Base and index are stored as given; their order sets how `TermDumper` prints "base[index]".
	 */
	public IndexLookup newIndexLookup(Location location, Term base, Term index) {
		return new IndexLookupImpl(location, base, index);
	}

	/**
	 * Both unary factories take the single operand; the operator itself is fixed by the node class
	 * chosen.
	 */
	public NotTerm newNotTerm(Location location, Term operandTerm) {
		return new NotTermImpl(location, operandTerm);
	}

	public UnaryMinusTerm newUnaryMinusTerm(Location location, Term term) {
		return new UnaryMinusTermImpl(location, term);
	}

	/**
	 * The arguments go to the constructor in condition, then-branch, else-branch order.
	 */
	public TernaryTerm newTernaryTerm(Location location, Term cond, Term ifTrue, Term ifFalse) {
		return new TernaryTermImpl(location, cond, ifTrue, ifFalse);
	}

	/**
	 * The binary factories from here on pass left and right in the order given, and that order is
	 * kept in the node and in its dumped text.
	 */
	public GreaterEqTerm newGreaterEqTerm(Location location, Term left, Term right) {
		return new GreaterEqTermImpl(location, left, right);
	}

	public GreaterTerm newGreaterTerm(Location location, Term left, Term right) {
		return new GreaterTermImpl(location, left, right);
	}

	public LessEqTerm newLessEqTerm(Location location, Term left, Term right) {
		return new LessEqTermImpl(location, left, right);
	}

	public LessTerm newLessTerm(Location location, Term left, Term right) {
		return new LessTermImpl(location, left, right);
	}

	public DivTerm newDivTerm(Location location, Term left, Term right) {
		return new DivTermImpl(location, left, right);
	}

	public MinusTerm newMinusTerm(Location location, Term left, Term right) {
		return new MinusTermImpl(location, left, right);
	}

	public ModTerm newModTerm(Location location, Term left, Term right) {
		return new ModTermImpl(location, left, right);
	}

	public MulTerm newMulTerm(Location location, Term left, Term right) {
		return new MulTermImpl(location, left, right);
	}

	public PlusTerm newPlusTerm(Location location, Term left, Term right) {
		return new PlusTermImpl(location, left, right);
	}

	public EqTerm newEqTerm(Location location, Term left, Term right) {
		return new EqTermImpl(location, left, right);
	}

	public NotEqTerm newNotEqTerm(Location location, Term left, Term right) {
		return new NotEqTermImpl(location, left, right);
	}

	public AndTerm newAndTerm(Location location, Term left, Term right) {
		return new AndTermImpl(location, left, right);
	}

	/**
	 * `OrTermImpl` takes its location as the last constructor argument, unlike the other binary
	 * implementations, so the arguments are reordered here.
	 */
	public OrTerm newOrTerm(Location location, Term left, Term right) {
		return new OrTermImpl(left, right, location);
	}

	/**
	 * Builds a complete switch from its selector, cases and default. `TermDumper` treats a null
	 * default as absent.
	 */
	public SwitchTerm newSwitchTerm(Location location, Term selectorTerm, Collection<SwitchCase> cases,
		Term defaultTerm) {
		return new SwitchTermImpl(location, selectorTerm, cases, defaultTerm);
	}

	/**
	 * Builds a switch from its selector only; no cases or default are passed from here.
	 */
	public SwitchTerm newSwitchTerm(Location location, Term selectorTerm) {
		return new SwitchTermImpl(location, selectorTerm);
	}

	/**
	 * A switch case takes no location, and its selector value must be a `Literal` rather than an
	 * arbitrary term.
	 */
	public SwitchCase newSwitchCase(Literal selectorValue, Term bodyTerm) {
		return new SwitchCaseImpl(selectorValue, bodyTerm);
	}

	/**
	 * The target type comes first and the converted term second, the same order `TermDumper`
	 * prints as "(T)term".
	 */
	public Coercion newCoercion(Location location, Type type, Term term) {
		return new CoercionImpl(location, type, term);
	}

	/**
	 * Elements are passed with the collection type describing the literal.
	 */
	public CollectionLiteral newCollectionLiteral(Location location, Collection<Term> elements, CollectionType type) {
		return new CollectionLiteralImpl(location, elements, type);
	}
	
	/**
	 * A plain lambda takes a `FunctionType`; the method form below takes a `MethodType` instead.
	 */
	public Lambda newLambda(Location location, FunctionType type, Term body) {
		return new LambdaImpl(location, type, body);
	}

	public MethodLambda newMethodLambda(Location location, MethodType type, Term body) {
		return new MethodLambdaImpl(location, type, body);
	}

	/**
	 * Only a `Reference`, not an arbitrary term, can be tested for being missing.
	 */
	public IsMissingTerm newIsMissingTerm(Location location, Reference reference) {
		return new IsMissingTermImpl(location, reference);
	}
	
}
