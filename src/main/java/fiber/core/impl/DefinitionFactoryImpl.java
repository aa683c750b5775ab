/*
 * Supplies the concrete objects behind the DefinitionFactory interface: the shared services (base
 * types, the standard and filter function services, a term factory), models, and every kind of
 * model definition, from entities, properties, constraints and variants to styles, masks,
 * validations, functions, methods and filters. Most methods simply forward their arguments,
 * unchanged and in the same order, to the matching implementation class and make no checks of
 * their own. Models receive this factory itself, and the validator-aware newModel builds on the
 * plain one. A subclass that overrides newModel() or getBaseTypes() therefore also changes what
 * the other methods produce.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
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
import fiber.core.impl.entity.ConstraintImpl;
import fiber.core.impl.entity.CriteriaFilterImpl;
import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.DerivedPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.IdPropertyImpl;
import fiber.core.impl.entity.InlineImpl;
import fiber.core.impl.entity.MethodImpl;
import fiber.core.impl.entity.PassthroughFilterImpl;
import fiber.core.impl.entity.VariantCaseImpl;
import fiber.core.impl.entity.VariantDefaultImpl;
import fiber.core.impl.entity.VariantImpl;
import fiber.core.impl.entity.VersionPropertyImpl;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.service.FunctionImpl;
import fiber.core.impl.service.ServiceImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.style.LocalizeableStyleMessageImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.style.StyleImpl;
import fiber.core.impl.style.ValidationImpl;
import fiber.core.impl.term.TermFactoryImpl;
import fiber.core.impl.type.base.BaseTypesImpl;

import java.util.Collection;

/**
 * Implementation of DefinitionFactory.
 *
 *
 */
public class DefinitionFactoryImpl extends AbstractDefinitionFactory implements DefinitionFactory {

    // ========================================================================
    // Service factory methods
    // ========================================================================

    /**
     * Get a BaseTypes service serving the FML base types.
     */
    public BaseTypes getBaseTypes() {
        // The base types come from BaseTypesImpl's static accessor rather than a constructor,
        // unlike the function services below, which are created fresh on every call.
        return BaseTypesImpl.getInstance();
    }

    /**
     * Create a StandardFunctionsService to serve the service functions
     * for the standard FML operations.
     */
    public Service newStandardFunctionsService() {
        return new StandardFunctionsService();
    }

    /**
     * Create a FilterFunctionsService to serve the filter functions
     * FML service.
     */
    public Service newFilterFunctionsService() {
        return new FilterFunctionsService();
    }

    /**
     * Create a TermFactory capable of creating term expressions.
     */
    public TermFactory newTermFactory() {
        // Goes through getBaseTypes() instead of BaseTypesImpl directly, so a subclass that
        // overrides getBaseTypes() also feeds its types into every term factory created here.
        return new TermFactoryImpl(getBaseTypes());
    }

    // ========================================================================
    // Model and factory methods for model entities
    // ========================================================================

    /**
     * Create an empty model.
     */
    public Model newModel() {
        // The model is handed this factory, so the model is tied to whichever factory (or
        // subclass) created it.
        return new ModelImpl(this);
    }

    /**
     * Create a Model and register the given validators into the newly
     * created model.
     */
    public Model newModel(Collection<Class<? extends AnnotationValidator>> validators) {
        // Calls the overridable newModel() and then registers one fresh validator instance per
        // class, in the collection's iteration order.
        Model model = newModel();
        // A null collection is allowed and yields the same empty model as newModel(); a null
        // element inside the collection is not checked and fails with a NullPointerException at
        // newInstance().
        if (validators != null) {
            for (Class<? extends AnnotationValidator> validatorClass : validators) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor; any exception
                    // that constructor throws, checked or not, propagates to the caller unwrapped.
                    model.registerAnnotationValidator(validatorClass.newInstance());
                } catch (InstantiationException e) {
                    // Raised for abstract classes, interfaces, or classes without a no-argument
                    // constructor. Validators registered before the failing class are lost along
                    // with the model, since the model is never returned.
                    throw new IllegalArgumentException("cannot instantiate annotation validator " + validatorClass.getName(), e);
                } catch (IllegalAccessException e) {
                    // Raised when the no-argument constructor is not accessible, for example when
                    // it is private. The message matches the instantiation case, so callers cannot
                    // tell the two causes apart by text.
                    throw new IllegalArgumentException("cannot instantiate annotation validator " + validatorClass.getName(), e);
                }
            }
        }
        return model;
    }

    public Entity newEntity(
        Location location,
        String name,
        boolean persistent
    ) {
        return new EntityImpl(location, name, persistent);
    }

    public DataProperty newDataProperty(
        Location location,
        String name,
        String typeExpression,
        String mappedByExpression,
        DataProperty.AssociationCardinality cardinality,
        boolean optional,
        boolean mutable,
        boolean unique,
        int length,
        String styleName,
        String defaultValue
    ) {
        // The eleven arguments are passed positionally. Several of them are adjacent Strings or
        // booleans (optional, mutable, unique), so reordering parameters here or in
        // DataPropertyImpl would still compile while silently swapping values.
        return new DataPropertyImpl(
            location, name, typeExpression, mappedByExpression, cardinality,
            optional, mutable, unique, length, styleName, defaultValue
        );
    }

    public DerivedProperty newDerivedProperty (
        Location location,
        String name,
        String typeExpression,
        String valueExpression,
        String styleName
    ) {
        return new DerivedPropertyImpl (location, name, typeExpression, valueExpression, styleName);
    }

    public Constraint newConstraint (
        Location location,
        String name,
        String valueExpression,
        String styleName
    ) {
        return new ConstraintImpl(location, name, valueExpression, styleName);
    }

    public Variant newVariant(
        Location location,
        String selectorExpression
    ) {
        return new VariantImpl(location, selectorExpression);
    }

    public VariantCase newVariantCase(
        Location location,
        String valueExpression
    ) {
        return new VariantCaseImpl(location, valueExpression);
    }

    public VariantDefault newVariantDefault(Location location) {
        return new VariantDefaultImpl(location);
    }

    public IdProperty newIdProperty(
        Location location,
        String name,
        String typeExpression,
        boolean generated,
        int length
    ) {
        return new IdPropertyImpl(location, name, typeExpression, generated, length);
    }

    public VersionProperty newVersionProperty(
        Location location,
        String name
    ) {
        return new VersionPropertyImpl(location, name);
    }

    public Inline newInline(
        Location location,
        String entityName
    ) {
        return new InlineImpl(location, entityName);
    }

    public Service newService(
        Location location,
        String name
    ) {
        return new ServiceImpl(location, name);
    }

    public Style newStyle(
        Location location, String name, String extendsString
    ) {
        // This overload leaves isTopLevel to the three-argument StyleImpl constructor instead of
        // choosing a value here.
        return new StyleImpl(location, name, extendsString);
    }

    public Style newStyle(
        Location location, String name, String extendsString,
        boolean isTopLevel
    ) {
        return new StyleImpl(location, name, extendsString, isTopLevel);
    }

    public LocalizeableStyleMessage newLocalizeableStyleMessage(
        Location location, String name, String bundle, String key, String text,
        String tokens
    ) {
        // The message's bundle, key, text and tokens are passed as plain strings, in that order,
        // to the implementation.
        return new LocalizeableStyleMessageImpl(location, name, bundle, key, text, tokens);
    }

    public Mask newMask(
        Location location,
        String maskString,
        String maskType
    ) {
        return new MaskImpl(location, maskString, maskType);
    }

    public Validation newValidation(
        Location location,
        String bundleExpr,
        String keyExpr,
        String textExpr,
        String tokensExpr,
        String validationString
    ) {
        // The bundle, key, text and tokens arrive as expressions, unlike the plain strings of
        // newLocalizeableStyleMessage, and the validation string comes last.
        return new ValidationImpl(
            location, bundleExpr, keyExpr, textExpr, tokensExpr,
            validationString
        );
    }

    public Function newFunctionPrototype(
        Location location,
        String name,
        String argumentList,
        String returnTypeExpression
    ) {
        // Functions are built through FunctionImpl's static newPrototype method, not a
        // constructor, whereas methods below are constructed directly.
        return FunctionImpl.newPrototype(
            location, name, argumentList, returnTypeExpression
        );
    }

    public Method newMethodPrototype(
        Location location,
        String name,
        String argumentList,
        String returnTypeExpression
    ) {
        // The argument list and return type stay unparsed strings at this point, as they do for
        // function prototypes.
        return new MethodImpl(location, name, argumentList, returnTypeExpression);
    }

    public CriteriaFilter newCriteriaFilter(
        Location location,
        String name,
        String criteriaList,
        String orderList,
        boolean implicit
    ) {
        // The implicit flag is passed after the criteria and order lists, which are also kept as
        // strings.
        return new CriteriaFilterImpl(
            location, name, criteriaList, orderList, implicit
        );
    }

    public PassthroughFilter newPassthroughFilter(
        Location location,
        String name,
        String argumentList,
        String query
    ) {
        // The query string is stored as given, alongside its argument list.
        return new PassthroughFilterImpl(location, name, argumentList, query);
    }
}
