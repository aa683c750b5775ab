package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.term.DataPropertyReferenceCollector;
import fiber.core.impl.term.DataPropertyRootCollector;
import fiber.core.impl.type.MethodTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.keyvalue.DefaultKeyValue;

/**
 * Represents a fiber filter where the filter predicates and sort ordering are defined using strings containing
 * property names, comparison operators and ordering operators. The filter parameters are derived from the
 * criteria properties, with a numeric suffix added to disambiguate repeated property names.
 */
public class CriteriaFilterImpl extends AbstractFilter implements CriteriaFilter {

    //
    //  Attributes
    //////////////

    /**
     * The criteria supplied for the filtering in the filter declaration.
     */
    protected final String criteriaExpression;

    /**
     * The order specification for the filtering in the filter declaration.
     */
    protected final String orderExpression;

    /**
     * true for implicit filters
     */
    protected final boolean isImplicit;

    /**
     * The declared/derived  data property roots used to implement the filter expression.
     */
    protected Collection<DataProperty> dataPropertyRoots;

    /**
     * The declared/derived data property references used to implement the filter expression.
     */
    protected Collection<PropertyReference> dataPropertyReferences;

    /**
     * The combined criteria term (valid only after the terms typed build state is reached.)
     */
    protected Term criteriaTerm;

    /**
     * The list of parsed order expressions (valid only after the terms parsed build state is reached.)
     */
    protected final Collection<Invocation> orderTerms;

    /**
     * A list of the parsed criteria references and their explicit operations (used between the terms parsed
     * state and the terms typed state.)
     */
    protected final List<DefaultKeyValue<Reference, Function>> criteriaList;

    /**
     * A mapping from property names to parameter name counters for disambiguating same named filter parameters.
     */
    protected final Map<String, Integer> paramNameCount;

    //
    //  Constructor
    ///////////////

    /**
     * Constructs a criteria filter.
     *
     * @param location        The location in the model source where the filter is declared.
     * @param name            The name of the filter specified in the model source.
     * @param criteriaExpression  The criteria expression supplied by the filter declaration.
     * @param orderExpression The  order specification supplied by the filter declaration.
     */
    public CriteriaFilterImpl(Location location, String name, String criteriaExpression, String orderExpression,
                              boolean isImplicit) {
        super(location, name);
        this.criteriaExpression = criteriaExpression;
        this.orderExpression = orderExpression;
        this.isImplicit = isImplicit;

        criteriaList = new ArrayList<>();
        orderTerms = new ArrayList<>();
        paramNameCount = new HashMap<>();
    }

    //
    //  Resolution Methods
    //////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCriteriaBased() {
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert (structureBuilt());

        // Clears every result of an earlier parse so parsing can be repeated without duplicating
        // criteria, order terms or parameter name counts.
        criteriaList.clear();
        criteriaTerm = null;
        orderTerms.clear();
        paramNameCount.clear();
        dataPropertyReferences = null;
        dataPropertyRoots = null;
        // Errors are counted per push/pop scope, so success below depends only on errors raised
        // while parsing this filter.
        buildContext.pushErrorCount();

        // A null or empty criteria expression yields no criteria, so the filter has no criteria
        // term.
        if (criteriaExpression != null && !criteriaExpression.equals("")) {

            // Parse the criteria expression as a comma separated list of property references each followed by a comparison
            // operation keyword
            for (String criterion : criteriaExpression.trim().split("\\s*,\\s*")) {
                // Splits at the first whitespace run only: items[0] is the property reference and
                // items[1], when present, is the whole operation keyword.
                String[] items = criterion.split("\\s+", 2);

                // Determine if an explicit operation (functor) is defined in the criteria and if so what is it.
                Function opFunction = items.length > 1 ? FilterFunctionsService.matchCriteriaFunction(items[1]) : null;
                // A criterion with no keyword keeps a null operation, which is inferred later from
                // the property type; only an unrecognised keyword is an error.
                if (opFunction == null && items.length > 1) {
                    buildContext.error(location, "invalid filter criterion comparison operation \"{0}\"", items[1]);
                }

                // Parse the property name
                Term propTerm = resolver.parseTerm(items[0], location, buildContext);
                // Anything that does not parse to a reference is reported and dropped, so
                // criteriaList holds only references.
                if (propTerm instanceof Reference)
                    criteriaList.add(new DefaultKeyValue<>((Reference) propTerm, opFunction));
                else
                    buildContext.error(location, "cannot resolve filter criteria \"{0}\"  to a property reference", items[0]);
            }
        }

        if (orderExpression != null && !orderExpression.equals("")) {
            TermFactory termFactory = resolver.getTermFactory();
            Service filterFunctions = resolver.getModel().getPredefinedService("FilterFunctions");

            // Parse the order specification as a comma separated list of property references each followed by an order
            // operation keyword
            for (String orderPair : orderExpression.trim().split("\\s*,\\s*")) {
                String[] items = orderPair.split("\\s+", 2);
                // An order item must have both a property reference and an order keyword; a bare
                // property name is an error.
                if (items.length == 2) {

                    // Parse the property name
                    Term propTerm = resolver.parseTerm(items[0], location, buildContext);

                    // Match the order/comparison operation
                    Function ordFunction = FilterFunctionsService.matchOrderFunction(items[1]);

                    // Construct a term (in effect a function call) to drive the order of the result collection
                    // The order term is constructed for the predefined filter function service.
                    if (propTerm instanceof Reference && ordFunction != null) {
                        FunctionReference invocationTarget = termFactory.newFunctionReference(location, filterFunctions,
                                                                                               ordFunction);
                        List<Term> argList = new ArrayList<>();
                        argList.add(propTerm);
                        orderTerms.add(termFactory.newInvocation(location, invocationTarget, argList));
                    } else
                        buildContext.error(location, "invalid order expression \"{0}\".", orderPair);
                } else
                    buildContext.error(location, "invalid order expression \"{0}\".", orderPair);
            }
        }

        // Build state advances to 3 only when parsing raised no errors; otherwise the filter stays
        // in its earlier state.
        if (buildContext.popErrorCount() == 0) {
            buildState = DeclarationState.TERMS_PARSED;
            return true;
        } else
            return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // Requires parseTerms to have succeeded, since criteriaList and orderTerms are filled
        // there.
        assert (termsParsed());

        // Create a signature using the type of the ambient entity for which the filter is defined as the return type.
        signature = new MethodTypeImpl(resolver.getAmbientEntity());
        // The signature must exist before the superclass types terms, and before parameters are
        // added to it below.
        super.typeTerms(resolver, buildContext);

        TermFactory termFactory = resolver.getTermFactory();
        Service filterFunctions = resolver.getModel().getPredefinedService("FilterFunctions");

        // Create a criteria term and a signature from the criteria
        if (buildCriteriaTermAndSignature(resolver, buildContext, termFactory, filterFunctions)) {

            // Check the order terms
            if (buildOrderTerm(resolver, buildContext)) {
                // Build state 5 is reached only when both criteria and order terms typed without
                // error.
                buildState = DeclarationState.TERMS_TYPED;
                return true;
            }
        }

        // typing failed
        return false;
    }


    /**
     * Turns each parsed criterion into an invocation of a filter function with the property
     * reference and a new signature parameter, and joins them with and terms. Returns false if any
     * error was raised in this scope.
     */
    protected boolean buildCriteriaTermAndSignature(Resolver resolver, BuildContext buildContext,
                                                    TermFactory termFactory, Service filterFunctions) {

        // Construct guard terms and signature for the filter
        buildContext.pushErrorCount();
        for (DefaultKeyValue<Reference, Function> criterionEntry : criteriaList) {
            Reference referenceTerm = criterionEntry.getKey();

            // The explicitly defined operation (functor), if any
            Function operation = criterionEntry.getValue();

            referenceTerm.calculateType(resolver, buildContext);
            // Uses the error count of the current scope, so once one criterion fails to type,
            // later criteria are skipped.
            if (buildContext.getCurrentErrorCount() == 0) {

                // Works on the resolved reference, since only a resolved PropertyReference shows
                // which property is filtered.
                referenceTerm = referenceTerm.getResolved();
                if (referenceTerm instanceof PropertyReference) {

                    // Only properties that are data can be filtered
                    Property property = ((PropertyReference) referenceTerm).getProperty();
                    if (property.isData()) {

                        // Formulate the parameter name using the property name and a suffix to make the name unique
                        Integer existingCount = paramNameCount.get(property.getName());
                        // The first use of a name gets no suffix; later uses get _2, _3 and so on,
                        // because the stored count is incremented before it is appended. For
                        // example criteria "age >, age <" yield parameters age and age_2.
                        String paramSuffix = existingCount == null ? "" : "_" + (existingCount = existingCount + 1);
                        // Stores 1 after the first use, otherwise the incremented count, so the
                        // next repeat of the name continues the sequence.
                        paramNameCount.put(property.getName(), existingCount == null ? 1 : existingCount);

                        // Infer a operation if none is explicitly defined
                        if (operation == null)
                            operation = inferDefaultOperation(property);

                        // Record parameter in the filter signature
                        String paramName = property.getName() + paramSuffix;
                        // The parameter takes the leaf type of the property, so a collection
                        // property is compared against a single element value.
                        Type paramType = property.getType().getLeafType();
                        signature.addParameter(buildContext, location, paramName, paramType);

                        // Construct a term (in effect a function call) to perform the filtering and add it to the predicate
                        // The term is constructed for the predefined filter function service.
                        FunctionReference invocationTarget = termFactory.newFunctionReference(location,
                                                                                              filterFunctions,
                                                                                              operation);
                        List<Term> argList = new ArrayList<>();
                        argList.add(referenceTerm);
                        Term paramRef = termFactory.newParamReference(location, signature, paramName);
                        argList.add(paramRef);
                        Invocation functionInvocation = termFactory.newInvocation(location, invocationTarget, argList);

                        // Check if the operation matches the type of the data it is acting on
                        if (validateCriterionOperation(resolver, functionInvocation, property.getType(), paramType)) {

                            // Add the function call as an and term to a list to form the filter
                            criteriaTerm = criteriaTerm == null ? functionInvocation :
                                    termFactory.newAndTerm(location, criteriaTerm, functionInvocation);
                        } else
                            buildContext.error(location, "filter criterion specifies an operation incompatible with the type of the criterion property.");
                    } else
                        buildContext.error(location, "filter criteria can only be defined on data properties.");
                } else
                    buildContext.error(location, "filter criteria can only be defined on data properties.");
            }
        }
        // criteriaList is used only between the parse and type states, so it is emptied once the
        // terms are built.
        criteriaList.clear();
        return buildContext.popErrorCount() == 0;
    }


    /**
     * Checks that each order term types and targets a data property whose base type is the ambient
     * entity. Returns false if any error was raised in this scope.
     */
    protected boolean buildOrderTerm(Resolver resolver, BuildContext buildContext) {
        buildContext.pushErrorCount();

        // Run over the collected order term calls and check they are valid
        for (Invocation orderTerm : orderTerms) {

            // Check if the order term argument is a reference to a property
            Term argTerm = orderTerm.getArguments().iterator().next();
            if (argTerm instanceof Reference) {
                argTerm = ((Reference) argTerm).getResolved();

                // Check if the reference type is a property in the context of the filtered entity
                if (argTerm instanceof PropertyReference) {
                    PropertyReference propRef = (PropertyReference) argTerm;

                    // Check that the order term is correctly typed
                    boolean validTerm = orderTerm.calculateType(resolver, buildContext);

                    // Check for valid guard term
                    validTerm = validTerm && propRef.getProperty().isData() &&
                                propRef.getBaseType().equals(resolver.getAmbientEntity());

                    // If this is not the case it may be that an attempted order was applied to an non-parental property
                    // reference (which is not allowed as the scope of the filter is only defined withing the entity
                    // within which the filter is being defined.)
                    if (!validTerm)
                        buildContext.error(location,
                                "filter order can only be defined on single-valued data properties directly " +
                                "contained in the parent entity.");

                } else
                    buildContext.error(location,
                            "filter order can only be defined on single-valued data properties directly " +
                            "contained in the parent entity.");

            } else
                buildContext.error(location,
                        "filter order can only be defined on single-valued data properties directly " +
                        "contained in the parent entity.");

        }
        return buildContext.popErrorCount() == 0;
    }


    /**
     * Without an explicit operation, collection properties use CONTAINS and all others EQUALS.
     */
    protected Function inferDefaultOperation(Property property) {
        Type type = property.getType();
        if (type.isCollectionType())
            return FilterFunctionsService.CONTAINS;
        else
            return FilterFunctionsService.EQUALS;
    }


    /**
     * Types the invocation against a throwaway build context, so typing errors are not reported;
     * they only make the result false and the caller reports one message.
     */
    protected boolean validateCriterionOperation(Resolver resolver, Invocation functionInvocation, Type propType,
                                                 Type paramType) {

        // Validate the term (will possibly do inference)
        boolean validity = functionInvocation.calculateType(resolver, new BuildContextImpl());

        // Get the operation function implementing the criterion
        Function opFunction = ((FunctionReference) functionInvocation.getTarget()).getFunction();

        // If the action is a > type operation the property type and the parameter type need to be ordered
        if (opFunction.equals(FilterFunctionsService.GREATER_THAN) ||
            opFunction.equals(FilterFunctionsService.GREATER_EQUALS) ||
            opFunction.equals(FilterFunctionsService.LESS_THAN) ||
            opFunction.equals(FilterFunctionsService.LESS_EQUALS))
            validity &= propType.isOrderedType() && paramType.isOrderedType();

        return validity;
    }


    //
    //  Getter Methods
    //////////////////

    public String getCriteriaExpression() {
        return criteriaExpression;
    }


    public Term getCriteriaTerm() {
        // The criteria term is only meaningful after core resolution; before that, reading it is
        // an error.
        if (coreResolutionComplete())
            return criteriaTerm;
        else
            throw new IllegalStateException("filter criteria term not resolved");
    }


    public String getOrderExpression() {
        return orderExpression;
    }


    public Collection<Invocation> getOrderTerms() {
        if (coreResolutionComplete())
            return orderTerms;
        else
            throw new IllegalStateException("filter order term not resolved");
    }


    /**
     * {@inheritDoc}
     */
    public Collection<PropertyReference> getDataPropertyReferences() {
        if (coreResolutionComplete()) {
            // The collected set is cached on first call and cleared when the terms are parsed
            // again or the filter is unresolved.
            if (dataPropertyReferences == null) {
                dataPropertyReferences = new HashSet<>();
                DataPropertyReferenceCollector collector = new DataPropertyReferenceCollector();
                // A filter with no criteria has a null criteria term, so only order terms are
                // collected.
                if (criteriaTerm != null)
                    dataPropertyReferences.addAll(collector.collect(criteriaTerm));
                for (Term orderTerm : orderTerms)
                    dataPropertyReferences.addAll(collector.collect(orderTerm));
            }
            return dataPropertyReferences;

        } else
            throw new IllegalStateException("filter not resolved");
    }


    /**
     * {@inheritDoc}
     */
    public Collection<DataProperty> getDataPropertyRoots() {
        if (coreResolutionComplete()) {
            // Cached on first call in the same way as the data property references.
            if (dataPropertyRoots == null) {
                dataPropertyRoots = new HashSet<>();
                DataPropertyRootCollector collector = new DataPropertyRootCollector();
                if (criteriaTerm != null)
                    dataPropertyRoots.addAll(collector.collect(criteriaTerm));
                for (Term orderTerm : orderTerms)
                    dataPropertyRoots.addAll(collector.collect(orderTerm));
            }
            return dataPropertyRoots;

        } else
            throw new IllegalStateException("filter not resolved");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isImplicit() {
        return isImplicit;
    }

    //
    //  Equality Operations Methods
    ///////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        else if (object != null && getClass() == object.getClass())
            return equalsHelper((CriteriaFilterImpl) object, true);
        return false;
    }


    /**
     * {@inheritDoc}
     */
    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration)
            return true;
        else if (declaration != null && getClass() == declaration.getClass())
            return equalsHelper((CriteriaFilterImpl) declaration, false);
        return false;
    }


    protected boolean equalsHelper(CriteriaFilterImpl criteriaFilterImpl, boolean includeResolution) {
        // Resolution fields are compared only for full equality; unresolvedEquals compares the
        // declaration alone.
        if (includeResolution) {
            if (buildState != criteriaFilterImpl.buildState)
                return false;
            if (guardTerm != null ? !guardTerm.equals(criteriaFilterImpl.guardTerm) :
                    criteriaFilterImpl.guardTerm != null)
                return false;
            if (signature != null ? !signature.equals(criteriaFilterImpl.signature) :
                    criteriaFilterImpl.signature != null)
                return false;
            if (criteriaTerm != null ? !criteriaTerm.equals(criteriaFilterImpl.criteriaTerm) :
                    criteriaFilterImpl.criteriaTerm != null)
                return false;
        }

        // name must be non-null here and in hashCode.
        if (!name.equals(criteriaFilterImpl.name))
            return false;
        if (criteriaExpression != null ? !criteriaExpression.equals(criteriaFilterImpl.criteriaExpression) :
                criteriaFilterImpl.criteriaExpression != null)
            return false;
        if (orderExpression != null ? !orderExpression.equals(criteriaFilterImpl.orderExpression) :
                criteriaFilterImpl.orderExpression != null)
            return false;
        if (isImplicit != criteriaFilterImpl.isImplicit)
            return false;

        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses only declaration fields, so filters that are equal under either comparison have
        // equal hash codes.
        int result = name.hashCode();
        result = 29 * result + (criteriaExpression != null ? criteriaExpression.hashCode() : 0);
        result = 29 * result + (orderExpression != null ? orderExpression.hashCode() : 0);
        result += isImplicit ? 1 : 0;
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitCriteriaFilter(this);
    }

    //
    //  Unresolve Operation
    ///////////////////////


    /**
     * {@inheritDoc}
     */
    @Override
    public void unresolve() {
        super.unresolve();
        // Resets all state built by parseTerms and typeTerms so the filter can be resolved again.
        criteriaList.clear();
        criteriaTerm = null;
        orderTerms.clear();
        paramNameCount.clear();
        dataPropertyReferences = null;
        dataPropertyRoots = null;
    }
}
