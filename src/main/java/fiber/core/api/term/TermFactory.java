package fiber.core.api.term;

import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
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

import java.util.Collection;

/**
 * Creates terms in the quintessential factory pattern.  This factory is used
 * to create all terms.  
 * 
 *
 */
public interface TermFactory {
   /**
    * Creates a new invocation on the given target term, using the 
    * given argument terms.  Note that string arguments will turn into
    * string constants during instance update, with imports resolved and 
    * evaluated out.
    * 
    * @param point
    * @param target
    * @param arguments
    * @return
    */
   public Invocation newInvocation(Location point, Term target, Collection<Term> arguments);

   /**
    * Creates a temporary reference to a lately bound dot term.  These references are created
    * when a period-separated list of identifiers is encountered that doesn't immediately resolve
    * to either a list of entities combined with a property, or to a function combined with a 
    * list of entities and a property.
    * 
    * This reference type is allowed to exist in the model during instance parsing and update, but is 
    * then resolved into a permanent reference prior to evaluation.
    * 
    * @param point
    * @param base
    * @param elementName
    * @return
    */
   public Term newLateBoundDotReference(Location point, Term base, String elementName);

   /**
    * Creates a reference to the given function of the given service
    * 
    * @param point
    * @param service
    * @param function
    * @return
    */
   public FunctionReference newFunctionReference(Location point, Service service, Function function);
   
   /**
    * Creates a reference to the given method bound to the given instance
    * 
    * @param point
    * @param instance
    * @param method
    * @return
    */
   public MethodReference newMethodReference(Location point, Term instance, Method method);
   
   /**
    * Creates a reference to the given property bound to the given instance
    * 
    * @param point
    * @param instance
    * @param property
    * @return
    */
   public PropertyReference newPropertyReference(Location point, Term instance, Property property);
   
   /**
    * Creates a reference to the given parameter with the given name, and
    * bound to the given function type
    * 
    * @param point
    * @param functionType
    * @param name
    * @return
    */
   public ParamReference newParamReference(Location point, FunctionType functionType, String name);

   /**
    * Creates a new this reference for the given service type
    * 
    * @param serviceType
    * @return
    */
   public ThisReference newThisReference(Location point, Type serviceType);
   
   /**
    * Creates a string constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public StringLiteral newStringConstant(Location point, String value);

   /**
    * Creates a character constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public CharacterLiteral newCharacterConstant(Location point, Character value);
   
   /**
    * Creates a boolean constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public BooleanLiteral newBooleanConstant(Location point, boolean value);
   
   /**
    * Creates an integer constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public IntegerLiteral newIntegerConstant(Location point, int value);
   
   /**
    * Creates a long constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public LongLiteral newLongConstant(Location point, long value);
   
   /**
    * Creates a float constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public FloatLiteral newFloatConstant(Location point, float value);
   
   /**
    * Creates a double constant with the given value
    * 
    * @param point
    * @param value
    * @return
    */
   public DoubleLiteral newDoubleConstant(Location point, double value);
   
   /**
    * Creates a term that denotes a subscript lookup of an index 
    * 
    * @param point
    * @param base
    * @param index
    * @return
    */
   public IndexLookup newIndexLookup(Location point, Term base, Term index);

   /**
    * Creates a logical not term with the given operand
    * 
    * @param point
    * @param operand
    * @return
    */
   public NotTerm newNotTerm(Location point, Term operand);
   
   /**
    * Creates an arithmetic inverse term with the given operand
    * 
    * @param point
    * @param operand
    * @return
    */
   public UnaryMinusTerm newUnaryMinusTerm(Location point, Term operand);
   
   /**
    * Creates a ternary term with the given sub terms
    * 
    * @param point
    * @param condition
    * @param thenTerm
    * @param elseTerm
    * @return
    */
   public TernaryTerm newTernaryTerm(Location point, Term condition, Term thenTerm, Term elseTerm);

   /**
    * Creates a greater than or equals term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public GreaterEqTerm newGreaterEqTerm(Location point, Term left, Term right);
   
   /**
    * Creates a greater than term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public GreaterTerm newGreaterTerm(Location point, Term left, Term right);
   
   /**
    * Creates a less than or equals term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public LessEqTerm newLessEqTerm(Location point, Term left, Term right);
   
   /**
    * Creates a less than term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public LessTerm newLessTerm(Location point, Term left, Term right);
   
   /**
    * Creates a multiplication term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public MulTerm newMulTerm(Location point, Term left, Term right);

   /**
    * Creates a division term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public DivTerm newDivTerm(Location point, Term left, Term right);
   
   /**
    * Creates a modular division term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public ModTerm newModTerm(Location point, Term left, Term right);
   
   /**
    * Creates a plus term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public PlusTerm newPlusTerm(Location point, Term left, Term right);
   
   /**
    * Creates a minus term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public MinusTerm newMinusTerm(Location point, Term left, Term right);
  
   /**
    * Creates an equals term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public EqTerm newEqTerm(Location point, Term left, Term right);
   
   /**
    * Creates a not equals operator with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public NotEqTerm newNotEqTerm(Location point, Term left, Term right);
   
   /**
    * Creates a logical and term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public AndTerm newAndTerm(Location point, Term left, Term right);

   /**
    * Creates a logical OR term with the given operands
    * 
    * @param point
    * @param left
    * @param right
    * @return
    */
   public OrTerm newOrTerm(Location point, Term left, Term right);
  
   /**
    * Creates a switch term with the given terms
    * 
    * @param point
    * @param theSelector
    * @param theCases
    * @param theDefault
    * @return
    */
   public SwitchTerm newSwitchTerm(Location point, Term theSelector, Collection<SwitchCase> theCases, Term theDefault);

   /**
    * Creates a switch term with no cases defined
    * 
    * @param point
    * @param theSelector
    * @return
    */
   public SwitchTerm newSwitchTerm(Location point, Term theSelector);
   
   /**
    * Creates a switch case with the given terms
    * 
    * @param value
    * @param theBody
    * @return
    */
   public SwitchCase newSwitchCase(Literal value, Term theBody);
   
   /**
    * Creates a coercion term, coercing the given term to the given coerceType
    * 
    * @param point
    * @param coerceType
    * @param term
    * @return
    */
   public Coercion newCoercion(Location point, Type coerceType, Term term);
   
   /**
    * Creates a collection literal
    * 
    * @param point
    * @param elements
    * @param collectionType
    * @return
    */
   public CollectionLiteral newCollectionLiteral(Location point, Collection<Term> elements, CollectionType collectionType);
   
   /**
    * Creates a lambda function 
    * @param point
    * @param functionType
    * @param body
    * @return
    */
   public Lambda newLambda(Location point, FunctionType functionType, Term body);
   
   /**
    * Creates a method lambda term
    * 
    * @param point
    * @param methodType
    * @param body
    * @return
    */
   public MethodLambda newMethodLambda(Location point, MethodType methodType, Term body);

   /**
    * Creates a term that returns true if the given reference is missing, false otherwise
    * 
    * @param point
    * @param reference
    * @return
    */
   public IsMissingTerm newIsMissingTerm(Location point, Reference reference);
}
