package fiber.core.api;

import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.base.BaseTypes;

import java.util.Collection;

/**
 * Defines a factory for the creation of {@link Model}s and their definitions.
 */
public interface DefinitionFactory
{
  /**
   * @return the {@code BaseTypes} used by this factory.
   */
  BaseTypes getBaseTypes();


  /**
   * Builds the service holding the built-in functions, which a model exposes under
   * STANDARD_FUNCTIONS_SERVICE.
   */
  Service newStandardFunctionsService();

  /**
   * Builds the service that supplies the functions available inside filter expressions.
   */
  Service newFilterFunctionsService();

  /**
   * Each call returns a new term factory, so models built from this factory get their own
   * instance.
   */
  TermFactory newTermFactory();

  /**
   * Creates a new {@link Model}.
   *
   * @return the newly-created {@code Model}.
   */
  Model newModel();

  /**
   * Creates a new {@link Model} with the given set of {@link AnnotationValidator}s.
   *
   * @param annotationValidatorClasses the set of classes implementing {@code AnnotationValidator}.
   * @return the newly-created {@code Model}.
   */
  Model newModel(final Collection<Class<? extends AnnotationValidator>> annotationValidatorClasses);

  /**
   * Creates a new {@link Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code Entity},
   *     or {@code null} for the default location.
   * @param name the name of the newly-created {@code Entity}.
   * @param persistent {@code true} if this {@code Entity} is to be persisted,
   *     or {@code false} if it is not.
   * @return the newly-created {@code Entity}.
   */
  Entity newEntity(final Location location, final String name, final boolean persistent);

  /**
   * Creates a new {@link Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code Entity},
   *     or {@code null} for the default location.
   * @param name the name of the newly-created {@code Entity}.
   * @return the newly-created {@code Entity}.
   */
  Entity newEntity(final Location location, final String name);

  /**
   * Creates a new persistent {@link Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code Entity},
   *     or {@code null} for the default location.
   * @param name the name of the newly-created {@code Entity}.
   * @return the newly-created persistent {@code Entity}.
   */
  Entity newPersistentEntity(final Location location, final String name);

  /**
   * Creates a new {@link DataProperty} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code DataProperty},
   *     or {@code null} for the default location.
   * @param name the name of the {@code DataProperty}.
   * @param concreteTypeName the name of the type of the {@code DataProperty}.
   * @param mappedByExpression the name of the property on the associated {@link Entity}
   *     that maps this association, or {@code null} if the {@code DataProperty}
   *     is not mapped by another property.
   * @param associationCardinality the {@link DataProperty.AssociationCardinality} of
   *     the {@code DataProperty}, or {@code null} if the {@code DataProperty} has
   *     no associated {@link Entity} or is to use the default cardinality.
   * @param nullable {@code true} if the {@code DataProperty} is allowed to be {@code null},
   *     or {@code false} otherwise.
   * @param mutable {@code true} if the value of the {@code DataProperty} may be changed,
   *     or {@code false} otherwise.
   * @param unique {@code true} if a binding of the {@code DataProperty} is to be unique,
   *     or {@code false} otherwise.
   * @param length the carrying capacity of the {@code DataProperty} as specified by
   *     the {@code length} declaration at the property.
   * @param styleName the name of the {@link Style} of the {@code DataProperty},
   *     or {@code null} for none.
   * @param value the default value of the {@code DataProperty}.
   * @return the newly-created {@code DataProperty}.
   */
  DataProperty newDataProperty(final Location location, final String name, final String concreteTypeName, final String mappedByExpression, final DataProperty.AssociationCardinality associationCardinality, final boolean nullable, final boolean mutable, final boolean unique, final int length, final String styleName, final String value);

  /**
   * Creates a new {@link DataProperty} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code DataProperty},
   *     or {@code null} for the default location.
   * @param name the name of the {@code DataProperty}.
   * @param concreteTypeName the type of the {@code DataProperty}.
   * @return the newly-created {@code DataProperty}.
   */
  DataProperty newDataProperty(final Location location, final String name, final String concreteTypeName);

  /**
   * Creates a new {@link DerivedProperty} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code DerivedProperty},
   *     or {@code null} for the default location.
   * @param name the name of the {@code DerivedProperty}.
   * @param targetTypeName the type of the {@code DerivedProperty}.
   * @param valueExpression the expression to use for generating
   *     the values of this {@code DerivedProperty}.
   * @param styleName the name of the {@link Style} of this {@code DerivedProperty},
   *     or {@code null} for none.
   * @return the newly-created {@code DerivedProperty}.
   */
  DerivedProperty newDerivedProperty(final Location location, final String name, final String targetTypeName, final String valueExpression, final String styleName);

  /**
   * Creates a new {@link DerivedProperty} with the given values and
   * no source property.
   *
   * @param location the {@link Location} of the newly-created {@code DerivedProperty},
   *     or {@code null} for the default location.
   * @param name the name of the {@code DerivedProperty}.
   * @param targetTypeName the type of the {@code DerivedProperty}.
   * @param expression the expression to use for generating the values
   *     of this {@code DerivedProperty}.
   * @return the newly-created {@code DerivedProperty}.
   */
  DerivedProperty newDerivedProperty(final Location location, final String name, final String targetTypeName, final String expression);

  /**
   * Creates a new {@link Constraint} with the given values.
   *
   * @param location the location of this definition.
   * @param name the name of the newly-created {@code Constraint}.
   * @param valueExpression the expression which must not be violated if an
   *     object conforms to this {@code Constraint}.
   * @param styleName the name of the {@link Style} of this {@code Constraint}, or {@code null} for none.
   * @return the newly-created {@code Constraint}.
   */
  Constraint newConstraint(final Location location, final String name, final String valueExpression, final String styleName);

  /**
   * Creates a new {@link Variant} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code Variant},
   *     or {@code null} for the default location.
   * @param selectorExpression the expression whose value selects the case of the {@code Variant}.
   * @return the newly-created {@code Variant}.
   */
  Variant newVariant(final Location location, final String selectorExpression);

  /**
   * Creates a new {@link VariantCase} with the given values.
   *
   * @param location the location of this definition.
   * @param value the {@code VariantCase#getValue()} of the newly-created {@code VariantCase}.
   * @return the newly-created {@code VariantCase}.
   */
  VariantCase newVariantCase(final Location location, final String value);

  /**
   * Creates a new {@link VariantDefault} with the given values.
   *
   * @param location the location of this definition.
   * @return the newly-created {@code VariantDefault}.
   */
  VariantDefault newVariantDefault(final Location location);

  /**
   * Creates a new {@link IdProperty} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code IdProperty},
   *     or {@code null} for the default location.
   * @param name the name of this property.
   * @param targetTypeName the name of the type of this property.
   * @param generated {@code true} if the value of this property is generated,
   *     or {@code false} if it is not.
   * @param length the length of this property, as for a {@code DataProperty}.
   * @return the newly-created {@code IdProperty}.
   */
  IdProperty newIdProperty(final Location location, final String name, final String targetTypeName, final boolean generated, final int length);

  /**
   * Creates a new {@link IdProperty} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code IdProperty},
   *     or {@code null} for the default location.
   * @param name the name of this property.
   * @param targetTypeName the name of the type of this property.
   * @return the newly-created {@code IdProperty}.
   */
  IdProperty newIdProperty(final Location location, final String name, final String targetTypeName);

  /**
   * Creates a new {@link VersionProperty} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code VersionProperty},
   *     or {@code null} for the default location.
   * @param name the name of this property.
   * @return the newly-created {@code VersionProperty}.
   */
  VersionProperty newVersionProperty(final Location location, final String name);

  /**
   * Creates an {@link Inline}.
   *
   * @param location the {@link Location} of the newly-created {@code Inline},
   *     or {@code null} for the default location.
   * @param entityName the name of the embedded {@link Entity}
   * @return the newly-created {@code Inline}.
   */
  Inline newInline(final Location location, final String entityName);

  /**
   * Creates a new {@link Service} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code Service},
   *     or {@code null} for the default location.
   * @param name the name of the {@code Service}.
   * @return the newly-created {@code Service}.
   */
  Service newService(final Location location, final String name);

  /**
   * Creates a new {@link Style} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code Style},
   *     or {@code null} for the default location.
   * @param name the name of the {@code Style}.
   * @param parentName the name of the parent {@code Style}.
   * @return the newly-created {@code Style}.
   */
  Style newStyle(final Location location, final String name, final String parentName);

  /**
   * Creates a new {@link Style} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code Style},
   *     or {@code null} for the default location.
   * @param name the name of the {@code Style}.
   * @param parentName the name of the parent {@code Style}.
   * @param isTopLevel {@code true} if this style is defined outside of a property or service,
   *     or {@code false} otherwise.
   * @return the newly-created {@code Style}.
   */
  Style newStyle(final Location location, final String name, final String parentName, final boolean isTopLevel);

  /**
   * Creates a new {@link LocalizeableStyleMessage} with the given values.
   *
   * @param location the {@link Location} of the newly-created {@code LocalizeableStyleMessage},
   *     or {@code null} for the default location.
   * @param name the name of the {@code LocalizeableStyleMessage}.
   * @param bundle the bundle URI expression of this {@code LocalizeableStyleMessage}.
   * @param key the key by which this {@code LocalizeableStyleMessage} is fetched.
   * @param text the default text of this {@code LocalizeableStyleMessage}.
   * @param tokens the substitution tokens for the default text.
   * @return the newly-created {@code LocalizeableStyleMessage}.
   */
  LocalizeableStyleMessage newLocalizeableStyleMessage(final Location location, final String name, final String bundle, final String key, final String text, final String tokens);

  /**
   * Creates a Mask from the mask string, with the given mask type.
   */
  Mask newMask(final Location location, final String maskString, final String maskType);

  /**
   * Creates a Validation with the bundle, key, text and tokens expressions of its message, and the
   * validation expression.
   */
  Validation newValidation(final Location location, final String bundleExpr, final String keyExpr, final String textExpr, final String tokensExpr, final String validationString);

  /**
   * Creates a new {@link Function} prototype with the given values. The returned prototype is to
   * be instantiated within a {@link Service} or {@link Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code Function},
   *     or {@code null} for the default location.
   * @param name the name of this method.
   * @param argumentList a comma-delimited set of zero or more parameters.
   * @param returnTypeExpression the return type for this method, or {@code void} or {@code null}
   *     for no return value.
   * @return the newly-created {@code Function}.
   */
  Function newFunctionPrototype(final Location location, final String name, final String argumentList, final String returnTypeExpression);

  /**
   * Creates a new {@link Method} prototype with the given values. The prototype is to be instantiated
   * within another {@link Method} or {@link Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code Method},
   *     or {@code null} for the default location.
   * @param name the name of this method.
   * @param argumentList a comma-delimited set of zero or more parameters.
   * @param returnTypeExpression the return type for this method, or {@code void} or {@code null} for
   *     no return value.
   * @return the newly-created {@code Method}.
   */
  Method newMethodPrototype(final Location location, final String name, final String argumentList, final String returnTypeExpression);

  /**
   * Creates a new {@link CriteriaFilter} with the given values. The returned filter is
   * to be declared within an {@link Entity}, and is typically implemented within the generated
   * model code for the {@code Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code CriteriaFilter},
   *     or {@code null} for the default location.
   * @param name the name of the {@code CriteriaFilter}.
   * @param criteriaList the expression against which model data is to be filtered.
   * @param orderList the expression by which the filtered data is ordered, or {@code null}
   *     for none.
   * @param implicit {@code true} if the filter is produced by the model rather than declared,
   *     or {@code false} otherwise.
   * @return the newly-created filter.
   */
  CriteriaFilter newCriteriaFilter(final Location location, final String name, final String criteriaList, final String orderList, final boolean implicit);

  /**
   * Creates a new {@link CriteriaFilter} with the given values. The returned filter is
   * to be declared within an {@link Entity}, and is typically implemented within the generated
   * model code for the {@code Entity}.
   *
   * @param location the {@link Location} of the newly-created {@code CriteriaFilter},
   *     or {@code null} for the default location.
   * @param name the name of the {@code CriteriaFilter}.
   * @param criteriaList the expression against which model data is to be filtered.
   * @param orderList the expression by which the filtered data is ordered, or {@code null}
   *     for none.
   * @return the newly-created filter.
   */
  CriteriaFilter newCriteriaFilter(final Location location, final String name, final String criteriaList, final String orderList);

  /**
   * Creates a new {@link PassthroughFilter} with the given values. The returned filter is
   * to be declared within an {@link Entity}, and is typically implemented within the generated
   * model code for the {@code Entity}.
   *
   * @param location the {@link Location} of the {@link PassthroughFilter} in the declaration,
   *     or {@code null} for the default location.
   * @param name the name of the {@code PassthroughFilter}.
   * @param argumentList a comma-delimited set of zero or more parameters.
   * @param query the query text, passed through as given.
   * @return the newly-created filter.
   */
  PassthroughFilter newPassthroughFilter(final Location location, final String name, final String argumentList, final String query);

  /**
   * Creates and returns an implicit filter with the given values. The returned filter is
   * to be declared within a {@link DataProperty}, and is typically implemented within the
   * consuming {@link Entity}s with the same expression.
   *
   * @param location the {@link Location} of the filter in the declaration,
   *     or {@code null} for the default location.
   * @param name the name of the {@code CriteriaFilter}.
   * @param expression the expression against which model data is to be implicitly filtered.
   * @return the newly-created filter.
   */
  CriteriaFilter newImplicitFilter(final Location location, final String name, final String expression);
}
