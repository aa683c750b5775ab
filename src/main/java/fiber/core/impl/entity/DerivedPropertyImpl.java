/*
 * Represents an entity property whose value is computed from an expression instead of being
 * stored, and moves it through staged resolution. buildStructure validates the name, parseTerms
 * turns the value expression into a term, typeTerms computes and checks the type, and checkGuards
 * completes core resolution. Each stage checks or asserts the previous one through buildState.
 * Once core resolution is complete, the query methods walk the value term with a collector and
 * memoize each result in cachedCollections under a fixed string key. Equality can compare
 * declaration text alone or also the resolved state and terms.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.term.DataPropertyReferenceCollector;
import fiber.core.impl.term.DataPropertyRootCollector;
import fiber.core.impl.term.FunctionReferenceCollector;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.PropertyRootCollector;
import fiber.core.impl.term.ServiceInvocationCollector;
import fiber.core.impl.term.ServiceReferenceCollector;
import fiber.core.impl.term.TermDumper;
import fiber.core.util.NameUtil;

import java.util.Collection;
import java.util.HashSet;

public class DerivedPropertyImpl extends AbstractProperty implements DerivedProperty {

    public static final String AdobePatentID_B933 = "ExampleCorpPatentID=\"B933\"";

    /**
     * Declared type text. It may be null, in which case fixType infers the type from the value
     * term.
     */
    private final String typeExpression;
    /**
     * Raw value text, parsed into valueTerm by parseTerms; equalsHelper and hashCode dereference
     * it without a null check, so it must be non-null.
     */
    private final String valueExpression;

    /**
     * Assigned only inside fixType during typing, and it stays null if typing reports errors
     * before a type is chosen. isAggregation and isAssociation read it directly, without a state
     * check.
     */
    private Type type;
    /**
     * Null until parseTerms runs. fixType may replace it with the asType form, and setValueTerm
     * can replace it at any stage.
     */
    private Term valueTerm;


    public DerivedPropertyImpl(
        Location location, String name,
        String typeExpression, String valueExpression,
        String styleName
    ) {
        super(location, name, styleName);

        this.typeExpression = typeExpression;
        this.valueExpression = valueExpression;
    }


    /**
     * Returns the type of this derived property.
     * <p>
     * @return the type of this derived property
     * @exception IllegalStateException thrown when the terms have not yet been typed
     */
    public Type getType() {
        // The type is assigned only during typeTerms, so asking for it earlier is a state error
        // rather than a null result.
        if (!termsTyped()) {
            throw new IllegalStateException("terms not yet typed");
        }

        return type;
    }


    /** Indicates that this property is not a data property. */
    public boolean isData() {
        return false;
    }


    /**
     * Returns the unparsed value expression. This term can reference other properties, invoke functions, etc.
     * <p>
     * @return the value expression for the derived property
     */
    public String getValueExpression() {
        return valueExpression;
    }


    /** Returns the declared type expression for this property. */
    public String getTypeExpression() {
        return typeExpression;
    }


    /**
     * Returns the parsed value term for this property.
     * <p>
     * @return the parsed value term for the property
     * @exception IllegalStateException thrown when the terms have not yet been parsed
     */
    public Term getValueTerm() {
        if (!termsParsed()) {
            throw new IllegalStateException("terms not yet parsed");
        }

        return valueTerm;
    }


    /** Replaces the current value term. */
    public void setValueTerm(Term valueTerm) {
        // Performs no state check and leaves buildState unchanged.
        this.valueTerm = valueTerm;
    }


    /**
     * Returns all service invocations in the value term.
     * <p>
     * @return the collection of service invocations
     */
    public Collection<Invocation> getServiceInvocations() {
        // Every collection query is gated on core resolution, which checkGuards completes only
        // after all guard checks pass.
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String key = "serviceInvocations";
        // Memoized per instance: the first call runs the collector and stores its result, and
        // later calls return that same collection. The raw cast adapts the cached value to the
        // element type.
        Collection<Invocation> serviceInvocations = (Collection) cachedCollections.get(key);

        if (serviceInvocations == null) {
            serviceInvocations = new ServiceInvocationCollector().collect(valueTerm);
            cachedCollections.put(key, serviceInvocations);
        }

        return serviceInvocations;
    }


    /**
     * Returns all function references in the value term.
     * <p>
     * @return the collection of function references
     */
    public Collection<FunctionReference> getFunctionReferences() {
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String key = "functionReferences";
        Collection<FunctionReference> functionReferences = (Collection) cachedCollections.get(key);

        if (functionReferences == null) {
            functionReferences = new FunctionReferenceCollector().collect(valueTerm);
            cachedCollections.put(key, functionReferences);
        }

        return functionReferences;
    }


    /**
     * Returns the services used by this derived property; directly only, or also through the
     * derived properties it depends on when <code>closure</code> is set.
     */
    public Collection<Service> getServiceReferences(boolean includeStandard, boolean closure) {
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String keyTT = "serviceReferences(true, true)";
        final String keyTF = "serviceReferences(true, false)";
        final String keyFT = "serviceReferences(false, true)";
        final String keyFF = "serviceReferences(false, false)";

        // The nested ternary picks one of four cache keys, so each flag combination is cached
        // separately; for example, includeStandard=false with closure=true selects keyFT.
        final String key = includeStandard ? closure ? keyTT : keyTF : closure ? keyFT : keyFF;
        Collection<Service> serviceReferences = (Collection) cachedCollections.get(key);

        if (serviceReferences == null) {
            if (closure) {
                // The closure starts from a fresh set, so the cached result holds only this
                // property's services and those of its dependencies.
                serviceReferences = collectServiceReferenceClosure(includeStandard, new HashSet<Service>());
            } else {
                // The direct case scans only this property's own value term, passing
                // includeStandard through to the collector.
                serviceReferences = new ServiceReferenceCollector().collect(valueTerm, includeStandard);
            }

            cachedCollections.put(key, serviceReferences);
        }

        return serviceReferences;
    }


    /**
     * Unions the direct services with the closure of every derived property root. Each root's
     * closure is cached under that root's own key, so a shared dependency is computed once. Data
     * property roots add nothing here.
     */
    protected Collection<Service> collectServiceReferenceClosure(boolean includeStandard, HashSet<Service> closureSet) {
        // Direct references come from the cached non-closure query, so this call also fills that
        // cache entry.
        closureSet.addAll(getServiceReferences(includeStandard, false));

        for (Property property : getPropertyRoots()) {
            if (property.isDerived()) {
                closureSet.addAll(((DerivedProperty) property).getServiceReferences(includeStandard, true));
            }
        }

        return closureSet;
    }


    /** Returns the list of property references in the value term. **/
    public Collection<PropertyReference> getPropertyReferences() {
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String key = "propertyReferences";
        Collection<PropertyReference> propertyReferences = (Collection) cachedCollections.get(key);

        if (propertyReferences == null) {
            propertyReferences = new PropertyReferenceCollector().collect(valueTerm);
            cachedCollections.put(key, propertyReferences);
        }

        return propertyReferences;
    }


    /**
     * Returns all property roots on whose values this property depends--
     * that is, the terminal set of properties to which any property-reference path ultimately resolves.
     * <p>
     * @return properties on which this property depends
     */
    public Collection<Property> getPropertyRoots() {
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String key = "propertyRoots";
        Collection<Property> propertyRoots = (Collection) cachedCollections.get(key);

        if (propertyRoots == null) {
            // Roots are the end points that reference paths resolve to, not the paths themselves;
            // getPropertyReferences returns the paths.
            propertyRoots = new PropertyRootCollector().collect(valueTerm);
            cachedCollections.put(key, propertyRoots);
        }

        return propertyRoots;
    }


    /** Returns the list of data-property references in the value term. **/
    public Collection<PropertyReference> getDataPropertyReferences() {
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String key = "dataPropertyReferences";
        Collection<PropertyReference> dataPropertyReferences = (Collection) cachedCollections.get(key);

        if (dataPropertyReferences == null) {
            dataPropertyReferences = new DataPropertyReferenceCollector().collect(valueTerm);
            cachedCollections.put(key, dataPropertyReferences);
        }

        return dataPropertyReferences;
    }


    /** Returns all data-property roots on which this property depends. **/
    public Collection<DataProperty> getDataPropertyRoots() {
        if (!coreResolutionComplete()) {
            throw new IllegalStateException("not resolved");
        }

        final String key = "dataPropertyRoots";
        Collection<DataProperty> dataPropertyRoots = (Collection) cachedCollections.get(key);

        if (dataPropertyRoots == null) {
            dataPropertyRoots = new DataPropertyRootCollector().collect(valueTerm);
            cachedCollections.put(key, dataPropertyRoots);
        }

        return dataPropertyRoots;
    }


    /** Indicates that this property is a derived property. */
    public boolean isDerived() {
        return true;
    }


    /** Indicates that this property is not a constraint. */
    public boolean isConstraint() {
        return false;
    }


    @Override
    public boolean isProperty() {
        return true;
    }


    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator) {
        // The &= keeps running the style's validation even after this property failed, so every
        // problem gets reported.
        boolean success = annotationValidator.visitDerivedProperty(this);

        // A style referenced by name is not walked here; only an unnamed style is validated as
        // part of this property.
        if (getStyleName() == null && getStyle() != null) {
            success &= getStyle().acceptAnnotationValidator(annotationValidator);
        }

        return success;
    }


    public boolean isGenerated() {
        return false;
    }


    public boolean isAggregation() {
        // Valid only after typing. The leaf of the resolved type decides the result: a
        // non-persistent entity counts as an aggregation, and a persistent entity counts as an
        // association.
        return type.getLeafType().isNonPersistentEntity();
    }


    public boolean isAssociation() {
        return type.getLeafType().isPersistentEntity();
    }


    public String getStyleName() {
        return styleName;
    }


    public Object accept(EntityChildVisitor entityChildVisitor) {
        return entityChildVisitor.visitDerivedProperty(this);
    }


    @Override
    public boolean buildStructure(Resolver resolver, BuildContext errorContext) {
        // Each build starts over from reset state. The pushed error count limits the check to
        // errors raised during this call, so only those decide whether STRUCTURE_BUILT is reached.
        unresolve();
        errorContext.pushErrorCount();

        // The boolean result is ignored; its errors still count in the scope pushed above, and
        // that is how they block the state change.
        validateLocalDefinition(resolver, errorContext);

        super.buildStructure(resolver, errorContext);

        // Runs after super.buildStructure, so an edit mask set during the shared build is cleared
        // for this derived property.
        if (style != null) {
            style.setEditMask(null);
        }

        if (errorContext.popErrorCount() == 0) {
            // structure built
            buildState = DeclarationState.STRUCTURE_BUILT;
        }

        // If errors were raised, buildState stays where unresolve left it, and structureBuilt
        // reports failure.
        return structureBuilt();
    }


    /**
     * Its own pushed scope yields a local success flag, and errors still propagate to the caller's
     * enclosing count.
     */
    protected boolean validateLocalDefinition(Resolver resolver, BuildContext errorContext) {
        errorContext.pushErrorCount();

        if (!NameUtil.isValidName(name, NameUtil.NameType.PROPERTY)) {
            errorContext.error(location, "\"{0}\" is not a valid name", name);
        }

        return errorContext.popErrorCount() == 0;
    }


    @Override
    public boolean parseTerms(Resolver resolver, BuildContext errorContext) {
        // Parsing requires a successful buildStructure.
        assert structureBuilt();

        errorContext.pushErrorCount();

        // valueTerm is assigned even when parsing reports errors. The state advances only if
        // neither this parse nor the style terms raised an error.
        valueTerm = resolver.parseTerm(valueExpression, location, errorContext);
        parseStyleTerms(resolver, errorContext);

        if (errorContext.popErrorCount() == 0) {
            // terms parsed
            buildState = DeclarationState.TERMS_PARSED;
        }

        return termsParsed();
    }


    @Override
    public boolean typeTerms(Resolver resolver, BuildContext errorContext) {
        // state 4 means the type is being computed; reaching it again signals a cycle
        if (buildState == DeclarationState.TERMS_TYPING) {
            // Reached when typing this property re-enters its own typeTerms. For example, with a =
            // b + 1 and b = a * 2 and no declared types, typing a types b, and that asks for a's
            // type while a is still in TERMS_TYPING. The outer call then sees this error in its
            // own scope and falls back.
            errorContext.error(
                location,
                "derived property \"{0}\" has ambiguous implicit type (self-dependent)",
                getName()
            );
        } else if (!termsTyped()) {
            // When the property is already typed, this branch is skipped, so repeated calls do no
            // work and report nothing.
            assert termsParsed();
            errorContext.pushErrorCount();

            // Setting TERMS_TYPING before fixType is what lets a re-entrant call detect the cycle.
            buildState = DeclarationState.TERMS_TYPING;

            fixType(resolver, errorContext);

            // On failure the state returns to TERMS_PARSED, so a later call retries typing instead
            // of mistaking the state for a cycle.
            if (errorContext.popErrorCount() == 0) {
                // terms typed
                buildState = DeclarationState.TERMS_TYPED;
            } else {
                // back to terms parsed
                buildState = DeclarationState.TERMS_PARSED;
            }

        }

        return termsTyped();
    }


    protected void fixType(Resolver resolver, BuildContext errorContext) {
        // If the value term cannot be typed, no other check runs and type stays unset.
        if (valueTerm.calculateType(resolver, errorContext)) {
            if (typeExpression != null) {
                // With a declared type, the declared type wins. If the value coerces, the term is
                // replaced by its asType form, so later users of valueTerm see the declared type.
                type = resolver.resolveTypeExpression(typeExpression, location, errorContext);

                if (type != null) {
                    if (!valueTerm.getType().canCoerceTo(type)) {
                        errorContext.error(
                            location,
                            "type \"{0}\" of value expression \"{1}\" is incompatible with declared type \"{2}\"",
                            valueTerm.getType().getExpression(), TermDumper.dump(valueTerm), type.getExpression()
                        );
                    } else {
                        valueTerm = valueTerm.asType(type);
                    }
                }
            } else {
                // Without a declared type, the inferred type is used unless it is still a type
                // variable, which cannot be fixed here.
                if (valueTerm.getType().isVariable()) {
                    errorContext.error(
                        location,
                        "type of value expression \"{0}\" is ambiguous without explicit type declaration",
                        TermDumper.dump(valueTerm)
                    );
                } else {
                    type = valueTerm.getType();
                }
            }

            // Void and its subtypes are rejected as property types. Testing the error count first
            // avoids reaching type when an earlier error left it unset.
            if (
                errorContext.getErrorCount() == 0
                && type.isSubtypeOf(resolver.getBaseTypes().getVoidType())
            ) {
                errorContext.error(location, type.getExpression() + " is not a valid property type");
            }
        }
    }


    @Override
    public boolean checkGuards(Resolver resolver, BuildContext errorContext) {
        assert termsTyped();

        if (errorContext.isDebug()) {
            errorContext.debug(location, "*** DerivedPropertyImpl(\"{0}\").checkGuards ***", name);
        }

        // The checks short-circuit in order: the guard alone, then the value term under the guard,
        // then the style. Only when all pass does completeCoreResolution run, and that unlocks the
        // collection queries.
        if (
               resolver.checkGuardSatisfaction(errorContext, null, guardTerm)
            && resolver.checkGuardSatisfaction(errorContext, guardTerm, valueTerm)
            && (style == null || style.checkGuards(resolver, errorContext))
        ) {
            completeCoreResolution(resolver);
        }

        return guardsChecked();
    }


    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final DerivedPropertyImpl that = (DerivedPropertyImpl) object;
        // Full equality covers build state, resolved type, guard and value terms, declaration text
        // and styles.
        return equalsHelper(that, true, true);
    }


    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration) {
            return true;
        }

        if (declaration == null || getClass() != declaration.getClass()) {
            return false;
        }

        final DerivedPropertyImpl that = (DerivedPropertyImpl) declaration;
        // Compares declaration text only (name, type expression, value expression and styles) and
        // ignores build state and resolved type.
        return equalsHelper(that, false, true);
    }


    public boolean equalsModuloTermsAndStyles(Property property) {
        if (this == property) {
            return true;
        }

        if (property == null || getClass() != property.getClass()) {
            return false;
        }

        final DerivedPropertyImpl that = (DerivedPropertyImpl) property;
        // Compares build state, resolved type, name and type expression, but not the terms, value
        // text or styles.
        return equalsHelper(that, true, false);
    }


    protected boolean equalsHelper(
        DerivedPropertyImpl that,
        boolean includeResolution,
        boolean includeTerms
    ) {
        // Inside this block, includeTerms controls only the guard and value terms; further down it
        // also controls value text and styles.
        if (includeResolution) {
            if (buildState != that.buildState) {
                return false;
            }

            // Null-safe comparison: two null types are equal, and one null type on either side
            // makes the properties unequal.
            if (this.type != null ? !this.type.equals(that.type) : that.type != null) {
                return false;
            }

            if (includeTerms) {

                if (
                    this.guardTerm != null
                        ? !this.guardTerm.equals(that.guardTerm)
                        : that.guardTerm != null
                ) {
                    return false;
                }

                if (
                    this.valueTerm != null
                        ? !this.valueTerm.equals(that.valueTerm)
                        : that.valueTerm != null
                ) {
                    return false;
                }
            }
        }

        if (!this.name.equals(that.name)) {
            return false;
        }

        if (
            this.typeExpression != null
                ? !this.typeExpression.equals(that.typeExpression)
                : that.typeExpression != null
        ) {
            return false;
        }

        if (includeTerms && !this.valueExpression.equals(that.valueExpression)) {
            return false;
        }

        if (includeTerms && !areStylesEqual(that)) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        int result;

        result = name.hashCode();
        // Hashes declaration text only, never resolved state, so the hash stays the same as the
        // property moves through build stages.
        result = 29 * result + (typeExpression != null ? typeExpression.hashCode() : 0);
        result = 29 * result + valueExpression.hashCode();
        result = 29 * result + (styleName != null ? styleName.hashCode() : 0);

        return result;
    }

}
