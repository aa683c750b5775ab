/*
 * Models one entity type for a build pipeline. It keeps the declared children, the synthetic
 * children and name-keyed maps of built properties, methods and filters. An integer build state is
 * moved forward by buildStructure, parseTerms, typeTerms, checkGuards and
 * acceptAnnotationValidator, each of which asserts or checks that the step before it succeeded.
 * Every change to the name, persistence or child list calls unresolve, which drops the state back
 * to unresolved and clears the built maps, the synthetic children and a shared cache of derived
 * collections. Query methods filter the built property map through static predicates and keep the
 * results in that cache until the next unresolve.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.type.TypeVisitor;
import fiber.core.impl.AnnotationsImpl;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.type.AbstractType;
import fiber.core.util.IterableUtil;
import fiber.core.util.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

/**
 * A default Entity implementation.
 * <p>
 * An entity declares a list of children (properties, methods, filters and
 * variants) plus a list of synthetic children created while building its structure.
 */

public class EntityImpl extends AbstractType implements Entity {

    /**
     * Where the entity is declared; used as the position of entity-level build errors such as an
     * invalid name or a missing id property.
     */
    protected final Location location;

    /**
     * Annotation store that every annotation method delegates to; changes here may lower the build
     * state through annotationsChanged but never call unresolve.
     */
    protected final Annotations annotations;
    /**
     * When true, validateLocalDefinition requires at least one id property; when false, it forbids
     * id properties, version properties and filters.
     */
    protected boolean persistent;
    /**
     * Declared children in declaration order; positional inserts keep this order, and equalsHelper
     * compares it element by element.
     */
    protected final ArrayList<EntityChild> childList;

    /**
     * build state
     */
    protected int buildState;
    /**
     * Running AND of every annotation validator result since the last unresolve; one failed
     * validator keeps the entity below RESOLVED until unresolve resets this to true.
     */
    protected boolean annotationsValid = true;

    /**
     * Children that are not declared; unresolve empties this list, so anything held here lasts
     * only until the next unresolve.
     */
    protected final ArrayList<EntityChild> syntheticChildList;

    /** built property map which gives access to inherited and declared properties */
    protected final LinkedHashMap<String, Property> propertyMap;
    /** built method map which gives access to inherited and declared methods */
    protected final LinkedHashMap<String, Method> methodMap;
    /** built filter map which gives access to inherited and declared filters */
    protected final LinkedHashMap<String, Filter> filterMap;



    /**
     * EntityImpl performs low level caching of some collections.
     * Any callers who wish to modify these collections should copy
     * them first.
     */
    protected Map cachedCollections;

    // avoids circular cycles during equals
    protected final Map<EntityImpl, Boolean> equalsVisited;


    /**
     * Create an entity by type name.
     *
     * @param location
     *            the location of the entity definition.
     * @param name
     *            the name of the entity.
     * @param persistent
     *            entity persistence indicator.
     */
    public EntityImpl(Location location, String name, boolean persistent) {
        // The name is kept as the base type's expression, which getName reads back and setName
        // overwrites.
        super(name);
        this.location = location;
        this.annotations = new AnnotationsImpl();
        this.persistent = persistent;
        this.childList = new ArrayList<EntityChild>();
        // Entities start unresolved, so every query guarded by structureBuilt throws until
        // buildStructure succeeds.
        this.buildState = DeclarationState.UNRESOLVED;
        this.syntheticChildList = new ArrayList<EntityChild>();
        this.propertyMap = new LinkedHashMap<String, Property>();
        this.methodMap = new LinkedHashMap<String, Method>();
        this.filterMap = new LinkedHashMap<String, Filter>();
        // Keys are compared by reference: the static predicate constants and string literals; a
        // given string literal is the same object each time it is evaluated, so each literal key
        // finds its earlier entry.
        this.cachedCollections = new IdentityHashMap();
        // Identity map, so the visited check compares references and never calls equals on a key.
        this.equalsVisited = new IdentityHashMap<EntityImpl, Boolean>();
    }

	/* Entity declaration methods */

    public Location getLocation() {
        return location;
    }

    public String getName() {
        // The name lives in the base type's expression field.
        return super.getExpression();
    }

    public void setName(String name) {
        // Clears all build results and resets the state before the rename; the build steps must be
        // run again afterwards.
        unresolve();
        this.expression = name;
    }


    /**
     * Entities are always entities
     */
    public boolean isEntity() {
        return true;
    }

    /**
     * Entities are never services.
     */
    public boolean isService() {
        return false;
    }

    /**
     * Indicate whether the entity is persistent.
     */
    public boolean isPersistentEntity() {
        return persistent;
    }

    public boolean isNonPersistentEntity() {
        return !persistent;
    }

    /**
     * @param typeVisitor
     * @return object as specified by <code>typeVisitor</code>
     */
    public Object accept(TypeVisitor typeVisitor) {
        return typeVisitor.visitEntity(this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getPersistence() {
        return persistent;
    }

    /**
     * {@inheritDoc}
     */
    public void setPersistence(boolean persistent) {
        // Setting the same value keeps the current build; only an actual change discards it
        // through unresolve.
        if (this.persistent != persistent) {
            unresolve();
            this.persistent = persistent;
        }
    }
    /* Entity construct methods */

    /**
     * Get a list of child constructs
     */
    public List<EntityChild> getChildList() {
        // Returns the list itself, not a copy; the add and remove methods below also call
        // unresolve, while direct edits to this list do not.
        return childList;
    }

    /**
     * Get a declared child construct by position
     *
     * @param pos
     * @return declared child construct if one is found else null.
     */
    public EntityChild getChildByPosition(int pos) {
        // Out-of-range positions, negative ones included, give null instead of an exception.
        return (pos >= 0 && pos < childList.size() ? childList.get(pos) : null);
    }

    /**
     * Get a declared child construct by name
     *
     * @param name
     * @return declared child construct if one is found else null.
     */
    public EntityChild getChildByName(String name) {
        // Linear scan in declaration order; only properties, methods and filters are matched by
        // name, so variants are never found here, and the first match wins when names repeat.
        for (EntityChild child : childList) {
            if (child.isProperty() && ((Property) child).getName().equals(name) ||
                    child.isMethod() && ((Method) child).getName().equals(name) ||
                    child.isFilter() && ((Filter) child).getName().equals(name)
            ) {
                return child;
            }
        }
        return null;
    }

    /**
     * Get a declared child construct by location.
     *
     * @param location
     * @return declared child construct if one is found else null.
     */
    public EntityChild getChildByLocation(Location location) {
        for (EntityChild child : childList) {
            // Calls equals on the argument, so a null location throws NullPointerException, while
            // a child with a null location simply does not match.
            if (location.equals(child.getLocation())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Add an entity Construct to append child list
     *
     * @param child
     * @return appended child or null if failure.
     */
    public EntityChild addChild(EntityChild child) {
        // Appending is an insert at position size, which addChildAtPosition accepts.
        return addChildAtPosition(childList.size(), child);
    }

    /**
     * Add an entity Construct to child list at a position
     *
     * @param child
     * @return inserted child or null if failure
     */
    public EntityChild addChildAtPosition(int pos, EntityChild child) {
        // Valid positions run from 0 to size inclusive, where size means append; for a list of 3,
        // positions 0 to 3 insert, while 4 returns null and leaves the build untouched.
        if (pos >= 0 && pos <= childList.size()) {
            unresolve();
            childList.add(pos, child);
            return child;
        } else {
            return null;
        }
    }

    /**
     * Remove a child from child list at a position
     *
     * @param pos
     * @return removed child or null if failure
     */
    public EntityChild removeChildByPosition(int pos) {
        if (pos >= 0 && pos < childList.size()) {
            EntityChild child = childList.remove(pos);
            // The build is discarded only when a non-null element was actually removed.
            if (child != null) {
                unresolve();
            }
            return child;
        } else {
            return null;
        }
    }

    /**
     * Remove a child from child list by name
     *
     * @param name
     * @return removed child or null if failure
     */
    public EntityChild removeChildByName(String name) {
        // The iterator lets the matched child be removed during the scan without
        // ConcurrentModificationException; only the first child with that name is removed.
        for (Iterator<EntityChild> iter = childList.iterator(); iter.hasNext();) {
            EntityChild child = iter.next();
            if (child.isProperty() && ((Property) child).getName().equals(name) ||
                    child.isMethod() && ((Method) child).getName().equals(name) ||
                    child.isFilter() && ((Filter) child).getName().equals(name)
            ) {
                unresolve();
                iter.remove();
                return child;
            }
        }
        return null;
    }

    public EntityChild removeChildByLocation(Location location) {
        // Removes only the first child whose location equals the argument; a null argument throws
        // NullPointerException.
        for (Iterator<EntityChild> iter = childList.iterator(); iter.hasNext();) {
            EntityChild child = iter.next();
            if (location.equals(child.getLocation())) {
                unresolve();
                iter.remove();
                return child;
            }
        }
        return null;
    }

    /**
     * Get a list of child constructs which are implicit entity children.
     */
    public List<EntityChild> getSyntheticChildList() {
        // Returns the list itself; its contents are lost on every unresolve, including the one at
        // the start of buildStructure.
        return syntheticChildList;
    }


    /* Entity semantic methods */

    /**
     * {@inheritDoc}
     */
    public Map<String, Property> getPropertyMap() {
        // Unlike getProperty, there is no build check here: before buildStructure or after
        // unresolve, the map is simply empty.
        return propertyMap;
    }

    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public Property getProperty(String name) {
        // Fails fast with IllegalStateException before the map is built, so a null result only
        // ever means the name is absent, or, in the typed getters below, that it names a property
        // of another kind.
        if (structureBuilt()) {
            return propertyMap.get(name);
        } else {
            throw new IllegalStateException("structure not built");
        }
    }

    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public DataProperty getDataProperty(String name) {
        Property property = getProperty(name);
        // Returns null both when the name is absent and when it names a derived property.
        return property != null && property.isData() ? (DataProperty) property : null;
    }

    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public DerivedProperty getDerivedProperty(String name) {
        Property property = getProperty(name);
        return property != null && property.isDerived() ? (DerivedProperty) property : null;
    }

    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public Constraint getConstraint(String name) {
        Property property = getProperty(name);
        // A constraint is a derived property whose isConstraint is true; any other property gives
        // null.
        return property != null && property.isDerived() && ((DerivedProperty)property).isConstraint() ?
                (Constraint) property : null;
    }

    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public IdProperty getIdProperty(String name) {
        Property property = getProperty(name);
        // An id property is a data property flagged isId, and a version property is one flagged
        // isVersion.
        return property != null && property.isData() && ((DataProperty)property).isId() ?
                (IdProperty) property : null;
    }

    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public VersionProperty getVersionProperty(String name) {
        Property property = getProperty(name);
        return property != null && property.isData() && ((DataProperty)property).isVersion() ?
                (VersionProperty) property : null;
    }


    /**
     * {@inheritDoc}
     * don't do late resolution on a property.
     */
    public Collection<Property> getProperties() {
        if (structureBuilt()) {
            // Returns the map's values view in insertion order, not a copy.
            return propertyMap.values();
        } else {
            throw new IllegalStateException("structure not built");
        }
    }

    public Collection<Property> getAlwaysAvailableProperties() {
        // Cached under the predicate object itself; the first call needs the structure built,
        // because getProperties throws otherwise, and the result stays until unresolve clears the
        // cache.
        Collection<Property> alwaysAvailableProperties = (Collection<Property>)
                cachedCollections.get(isAlwaysAvailableProperty);
        if (alwaysAvailableProperties == null) {
            alwaysAvailableProperties = IterableUtil.filterCollection(getProperties(), isAlwaysAvailableProperty);
            cachedCollections.put(isAlwaysAvailableProperty, alwaysAvailableProperties);
        }
        return alwaysAvailableProperties;
    }

    /**
     * A property counts as always available when it has no guard; the predicate doubles as the
     * cache key.
     */
    private static final Predicate<Property> isAlwaysAvailableProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            return !property.hasGuard();
        }
    };

    public Collection<Property> getGuardedProperties() {
        Collection<Property> guardedProperties = (Collection<Property>)
                cachedCollections.get(isGuardedProperty);
        if (guardedProperties == null) {
            guardedProperties = IterableUtil.filterCollection(getProperties(), isGuardedProperty);
            cachedCollections.put(isGuardedProperty, guardedProperties);
        }
        return guardedProperties;
    }

    private static final Predicate<Property> isGuardedProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            return property.hasGuard();
        }
    };

    private static final Predicate<Property> isDataProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            return property.isData();
        }
    };

    public Collection<DataProperty> getDataProperties() {
        // Unchecked cast: the elements are the properties whose isData is true, handed out typed
        // as DataProperty.
        Collection<DataProperty> dataProperties = (Collection<DataProperty>)
                cachedCollections.get(isDataProperty);
        if (dataProperties == null) {
            dataProperties = IterableUtil.filterCollection(getProperties(),isDataProperty);
            cachedCollections.put(isDataProperty, dataProperties);
        }
        return dataProperties;
    }

    /**
     * Applied only to data properties, so a derived property is never counted as required.
     */
    private static final Predicate<DataProperty> isRequiredProperty = new Predicate<DataProperty>() {
        public boolean evaluate(DataProperty property) {
            return ! property.isOptional();
        }
    };

    public Collection<DataProperty> getRequiredProperties() {
        Collection<DataProperty> requiredProperties = (Collection<DataProperty>)
                cachedCollections.get(isRequiredProperty);
        if (requiredProperties == null) {
            // Built from the cached data properties, so this call may fill two cache entries.
            requiredProperties = IterableUtil.filterCollection(getDataProperties(),isRequiredProperty);
            cachedCollections.put(isRequiredProperty, requiredProperties);
        }
        return requiredProperties;
    }

    private static final Predicate<Property> isDerivedProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            return property.isDerived();
        }
    };

    public Collection<DerivedProperty> getDerivedProperties() {
        Collection<DerivedProperty> derivedProperties = (Collection<DerivedProperty>)
                cachedCollections.get(isDerivedProperty);
        if (derivedProperties == null) {
            derivedProperties = IterableUtil.filterCollection(getProperties(), isDerivedProperty);
            cachedCollections.put(isDerivedProperty, derivedProperties);
        }
        return derivedProperties;

    }

    /**
     * Public, unlike the other predicates here, and also the cache key for getConstraints.
     */
    public static final Predicate<DerivedProperty> isConstraint = new Predicate<DerivedProperty>() {
        public boolean evaluate(DerivedProperty derivedProperty) {
            return derivedProperty.isConstraint();
        }
    };

    public Collection<Constraint> getConstraints() {
        Collection<Constraint> constraints = (Collection<Constraint>)
                cachedCollections.get(isConstraint);
        if (constraints == null) {
            // Constraints are filtered from the derived properties, so one call can fill both the
            // derived-property and the constraint entries.
            constraints = IterableUtil.filterCollection(getDerivedProperties(), isConstraint);
            cachedCollections.put(isConstraint, constraints);
        }
        return constraints;
    }

    private static final Predicate<DataProperty> isIdProperty = new Predicate<DataProperty>() {
        public boolean evaluate(DataProperty dataProperty) {
            return dataProperty.isId();
        }
    };

    public Collection<IdProperty> getIdProperties() {
        Collection<IdProperty> idProperties = (Collection<IdProperty>)
                cachedCollections.get(isIdProperty);
        if (idProperties == null) {
            // Id and version properties both come from the data-property subset.
            idProperties = IterableUtil.filterCollection(getDataProperties(),isIdProperty);
            cachedCollections.put(isIdProperty, idProperties);
        }
        return idProperties;
    }

    private static final Predicate<DataProperty> isVersionProperty = new Predicate<DataProperty>() {
        public boolean evaluate(DataProperty dataProperty) {
            return dataProperty.isVersion();
        }
    };

    public Collection<VersionProperty> getVersionProperties() {
        Collection<VersionProperty> versionProperties = (Collection<VersionProperty>)
                cachedCollections.get(isVersionProperty);
        if (versionProperties == null) {
            versionProperties = IterableUtil.filterCollection(getDataProperties(),isVersionProperty);
            cachedCollections.put(isVersionProperty, versionProperties);
        }
        return versionProperties;
    }

    private static final Predicate<Property> isAssociationProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            return property.isAssociation();
        }
    };

    public Collection<Property> getAssociationProperties() {
        Collection<Property> associationProperties = (Collection<Property>)
                cachedCollections.get(isAssociationProperty);
        if (associationProperties == null) {
            associationProperties = IterableUtil.filterCollection(getProperties(), isAssociationProperty);
            cachedCollections.put(isAssociationProperty, associationProperties);
        }
        return associationProperties;

    }

    public boolean hasAssociationProperties() {
        // Tests emptiness by building and caching the full association collection, so it also
        // needs the structure built.
        return getAssociationProperties().iterator().hasNext();
    }

    private static final Predicate<Property> isAggregationProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            return property.isAggregation();
        }
    };

    public Collection<Property> getAggregationProperties() {
        Collection<Property> aggregationProperties = (Collection<Property>)
                cachedCollections.get(isAggregationProperty);

        if (aggregationProperties == null) {
            aggregationProperties = IterableUtil.filterCollection(getProperties(), isAggregationProperty);
            cachedCollections.put(isAggregationProperty, aggregationProperties);
        }
        return aggregationProperties;
    }

    public boolean hasAggregationProperties() {
        return getAggregationProperties().iterator().hasNext();
    }

    /**
     *
     * @param transitive   - follow transitive associations
     * @param traverseAggregations - traverse aggregation hierarchy
     * @return a collection of entities associated by association links
     *  from this entity.
     *
     */
    public Collection<Entity> getAssociatedEntities(boolean transitive, boolean traverseAggregations) {
    	// A null visited set marks this as the root walk, the only kind whose result is cached.
    	return associatedEntities(transitive, traverseAggregations, null);

    }

    protected Set<Entity> associatedEntities(boolean transitive, boolean traverseAggregations, Set<Entity> visitedEntities) {
        // Already on the current walk: null tells the caller to add nothing, which ends cycles
        // between entities.
        if (visitedEntities != null && visitedEntities.contains(this)) {
            return null;
        } else {
            // One cache key per combination of the two flags, each a literal so the identity cache
            // finds it again.
            String keyTransitiveTraverse = "getAssociatedEntities( true , true )";
            String keyTransitiveNoTraverse = "getAssociatedEntities( true , false )";
            String keyNoTransitiveTraverse = "getAssociatedEntities( false , true )";
            String keyNoTransitiveNoTraverse = "getAssociatedEntities( false , false )";
            String key = transitive ?
                         (traverseAggregations ? keyTransitiveTraverse : keyTransitiveNoTraverse) :
                         (traverseAggregations ? keyNoTransitiveTraverse : keyNoTransitiveNoTraverse);
            // A nested call may also return a complete result cached by an earlier root walk from
            // that entity.
            Set<Entity> entities = (Set<Entity>) cachedCollections.get(key);
            if (entities != null) {
                return entities;
            } else {
                // Only the walk started here is complete; a nested walk stops at entities already
                // visited, so its partial result is not cached.
                boolean root = visitedEntities == null;
                visitedEntities = visitedEntities == null ? new HashSet<Entity>() : visitedEntities;
                visitedEntities.add(this);

                Set<Entity> associatedEntities = new LinkedHashSet<Entity>();
                for (Property property : getAssociationProperties()) {
                    // Every association property's leaf type must be an EntityImpl, or this cast
                    // throws ClassCastException.
                    EntityImpl entity = (EntityImpl) property.getType().getLeafType();
                    associatedEntities.add(entity);
                    // Example with A associated to B and B to A, transitive: A's root walk adds B,
                    // B's nested walk adds A and gets null from A, so A caches {B, A}, which
                    // includes A itself.
                    if (transitive) {
                        Set<Entity> transitiveSet = entity.associatedEntities(transitive, traverseAggregations, visitedEntities);
                        if (transitiveSet != null) {
                            associatedEntities.addAll(transitiveSet);
                        }
                    }
                }
                // Each aggregated entity contributes its own associations through the shared
                // visited set; the aggregated entity itself is added only if it is also
                // associated.
                if (traverseAggregations) {
                    for (Entity aggregatedEntity : getAggregatedEntities(true)) {
                        Set<Entity> traverseSet = ((EntityImpl)aggregatedEntity).associatedEntities(transitive, traverseAggregations, visitedEntities);
                        if (traverseSet != null) {
                            associatedEntities.addAll(traverseSet);
                        }
                    }
                }
                if (root)
                    cachedCollections.put(key, associatedEntities);
                return associatedEntities;
            }
        }
    }

    public Collection<Entity> getAggregatedEntities(boolean transitive) {
        return aggregatedEntities(transitive, null);
    }

    /**
     * The same walk as associatedEntities over aggregation properties, with the same
     * null-on-revisit rule and root-only caching.
     */
    protected Set<Entity> aggregatedEntities(boolean closure, Set<Entity> visitedEntities) {
        if (visitedEntities != null && visitedEntities.contains(this))	{
            return null;
        } else {
            String keyTransitive = "getAggregatedEntities(true)";
            String keyNoTransitive = "getAggregatedEntities(false)";
            String key = closure ? keyTransitive : keyNoTransitive ;
            Set<Entity> entities = (Set<Entity>) cachedCollections.get(key);
            if (entities != null) {
                return entities;
            } else {
                boolean root = visitedEntities == null;
                visitedEntities = visitedEntities == null ? new HashSet<Entity>() : visitedEntities;
                visitedEntities.add(this);

                Set<Entity> aggregatedEntities = new LinkedHashSet<Entity>();
                for (Property property : getAggregationProperties()) {
                    EntityImpl entity = (EntityImpl) property.getType().getLeafType();
                    aggregatedEntities.add(entity);
                    if (closure) {
                        // Nested calls always pass true, which matches closure inside this branch.
                        Set<Entity> closureSet = entity.aggregatedEntities(true,  visitedEntities);
                        if (closureSet != null)	{
                            aggregatedEntities.addAll(closureSet);
                        }
                    }
                }
                if (root)
                    cachedCollections.put(key, aggregatedEntities);

                return aggregatedEntities;
            }
        }
    }

    private static final Predicate<EntityChild> isVariant = new Predicate<EntityChild>() {
        public boolean evaluate(EntityChild entityChild) {
            return entityChild.isVariant();
        }
    };

    public Collection<Variant> getVariants() {

        Collection<Variant> variants = (Collection<Variant>)
                cachedCollections.get(isVariant);

        if (variants == null) {
            // Variants come from the declared child list, not the built maps, so this needs no
            // structure check and never includes synthetic children.
            variants = IterableUtil.filterCollection(getChildList(), isVariant);
            cachedCollections.put(isVariant, variants);
        }
        return variants;

    }

    private static final Predicate<Property> isCollectionProperty = new Predicate<Property>() {
        public boolean evaluate(Property property) {
            // A property is a collection property when its type reports isCollectionType.
            return property.getType().isCollectionType();
        }
    };

    public Collection<Property> getCollectionProperties() {
        Collection<Property> properties = (Collection<Property>)
                cachedCollections.get(isCollectionProperty);

        if (properties == null) {
            properties = IterableUtil.filterCollection(getProperties(), isCollectionProperty);
            cachedCollections.put(isCollectionProperty, properties);
        }

        return properties;
    }


    public Collection<DerivedProperty> getDependentProperties(Property property, boolean closure) {
        // Needs core resolution complete; any earlier state throws IllegalStateException.
        if (coreResolutionComplete()) {
            String keyClosure = "dependentProperties(true)";
            String keyNoClosure = "dependentProperties(false)";
            String key = closure ? keyClosure : keyNoClosure;
            // Two cache layers: one map per closure flag under a literal key, then one result per
            // property, both kept until unresolve.
            Map<Property, Set<DerivedProperty>> dependentPropertiesMap = (Map<Property, Set<DerivedProperty>>) cachedCollections.get(key);
            if (dependentPropertiesMap == null) {
                dependentPropertiesMap = new HashMap<Property, Set<DerivedProperty>>();
                cachedCollections.put(key, dependentPropertiesMap);
            }

            // HashMap keyed by property, so this lookup uses Property's equals and hashCode.
            Set<DerivedProperty> dependentProperties = dependentPropertiesMap.get(property);
            if (dependentProperties == null) {
                dependentProperties = dependentProperties(property, closure);
                dependentPropertiesMap.put(property, dependentProperties);
            }
            return dependentProperties;
        } else {
            throw new IllegalStateException("not resolved");
        }
    }

    /**
     * Collect the derived properties whose property roots contain the given property,
     * following further derived properties when closure is requested.
     */
    protected Set<DerivedProperty> dependentProperties(Property property, boolean closure) {
        // Example: with b derived from a and c derived from b, the dependents of a are {b} without
        // closure and {b, c} with closure. Precondition: property roots among derived properties
        // form no cycle, as this recursion keeps no visited set.
        Set<DerivedProperty> dependentProperties = new LinkedHashSet<DerivedProperty>();
        for (DerivedProperty derivedProperty : getDerivedProperties()) {
            if (derivedProperty.getPropertyRoots().contains(property)) {
                dependentProperties.add(derivedProperty);
                if (closure) {
                    dependentProperties.addAll(dependentProperties(derivedProperty, true));
                }
            }
        }
        return dependentProperties;
    }

    public Collection<Property> getGuardDependentProperties(Property property, boolean closure) {
        if (coreResolutionComplete()) {
            String keyClosure = "guardDependentProperties(true)";
            String keyNoClosure = "guardDependentProperties(false)";
            // Same two-layer caching as getDependentProperties, under its own keys.
            String key = closure ? keyClosure : keyNoClosure;
            Map<Property, Set<Property>> dependentPropertiesMap =
                    (Map<Property, Set<Property>>) cachedCollections.get(key);
            if (dependentPropertiesMap == null) {
                dependentPropertiesMap = new HashMap<Property, Set<Property>>();
                cachedCollections.put(key, dependentPropertiesMap);
            }

            Set<Property> dependentProperties = dependentPropertiesMap.get(property);
            if (dependentProperties == null) {
                dependentProperties = guardDependentProperties(property, closure);
                dependentPropertiesMap.put(property, dependentProperties);
            }
            return dependentProperties;
        } else {
            throw new IllegalStateException("not resolved");
        }
    }

    protected Set<Property> styleDependentProperties(Property property, boolean closure) {
        // Direct dependents are properties that have a style and whose style expression references
        // contain the given property.
        Set<Property> dependentProperties = new LinkedHashSet<Property>();
        for (Property loopedProperty : getProperties()) {
        	Style style = loopedProperty.getStyle();
        	if (	style != null &&
        			loopedProperty.getStyleExpressionReferences().contains(property)) {
                dependentProperties.add(loopedProperty);
            }
        }
        if (closure) {
            // Example: if x's style refers to d, and d is derived from a, then x is a style
            // dependent of a only with closure.
            for (DerivedProperty loopedDerivedProperty : dependentProperties(property, true)) {
                dependentProperties.addAll(styleDependentProperties(loopedDerivedProperty, true));
            }
        }
        return dependentProperties;
	}

	protected Set<Property> guardDependentProperties(Property property, boolean closure) {
		// A guarded property depends on the given property when its guard roots contain it
		// directly or, with closure, contain a derived property that depends on it transitively.
		Set<Property> dependentProperties = new LinkedHashSet<Property>();
		for (Property guardedProperty : getGuardedProperties()) {
			if (guardedProperty.getGuardPropertyRoots().contains(property)) {
				dependentProperties.add(guardedProperty);
			}
			if (closure) {
				// Goes through the cached getDependentProperties, so closure needs core resolution
				// complete; the same set is returned on every loop pass. Example: a guard on d,
				// with d derived from a, makes the guarded property a dependent of a only when
				// closure is true.
				Collection<DerivedProperty> dependantProperties =
					getDependentProperties(property, true);
				for (Property propertyInGuard :	guardedProperty.getGuardPropertyRoots()) {
					if (	propertyInGuard instanceof DerivedProperty &&
							dependantProperties.contains(propertyInGuard)) {
						dependentProperties.add(guardedProperty);
					}
				}
			}
		}
		return dependentProperties;
	}

	public Collection<Service> getDependentOnServices() {
		// Collects, in first-seen order, the services behind function references of derived
		// properties and the service dependencies of validations in data-property styles; unlike
		// the other queries, this result is not cached.
		Set<Service> dependentOnServices = new LinkedHashSet<Service>();
		for (DerivedProperty property : getDerivedProperties()) {
			for (FunctionReference functionRef : property.getFunctionReferences()) {
				// Putting the literal first means a service with a null name is kept rather than
				// throwing; only services named Builtin are left out.
				if (!"Builtin".equals(functionRef.getService().getName())){
					dependentOnServices.add(functionRef.getService());
				}
			}
        }
        for (DataProperty dataProperty : getDataProperties()) {
            // Styles without validations are skipped before iterating; the null and size checks
            // guard getValidations.
            if (dataProperty.getStyle() != null &&
            	dataProperty.getStyle().getValidations() != null &&
            	dataProperty.getStyle().getValidations().size() > 0)	{
                for (Validation validation : dataProperty.getStyle().getValidations()) {
                	if (validation.getServiceDependencies() != null) {
	                	for (Service service : validation.getServiceDependencies()) {
	                		if  (!"Builtin".equals(service.getName())) {
	                			dependentOnServices.add(service);
	                		}
	                	}
                	}
                }
            }
        }

		return dependentOnServices;
	}

    /* method methods */

    /**
     * {@inheritDoc}
     */
    public Map<String, Method> getMethodMap() {
        // Returns the map itself with no build check; it is empty before buildStructure.
        return methodMap;
    }

    /**
     * {@inheritDoc}
     */
    public Method getMethod(String name) {
        if (structureBuilt()) {
            return methodMap.get(name);
        } else {
            throw new IllegalStateException("structure not built");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Method> getMethods() {
        if (structureBuilt()) {
            return methodMap.values();
        } else {
            throw new IllegalStateException("structure not built");
        }
    }

    /* filter methods */

    /**
     * {@inheritDoc}
     */
    public Map<String, Filter> getFilterMap() {
        return filterMap;
    }

    public Filter getFilter(String name) {
        // Kind.ALL returns the filter whatever its kind.
        return getFilter(name, Filter.Kind.ALL);
    }

    /**
     * {@inheritDoc}
     */
    public Filter getFilter(String name, Filter.Kind kind) {
        if (structureBuilt()) {
	    	Filter filter = filterMap.get(name);
	    	// A filter is withheld when its kind disagrees with the request: an implicit filter
	    	// asked for as DECLARED, or a declared one asked for as IMPLICIT, gives null; ALL or a
	    	// matching kind returns whatever the map holds, null included.
	    	if (!kind.equals(Filter.Kind.ALL) && filter != null &&
	    		(filter.isImplicit() && kind.equals(Filter.Kind.DECLARED) ||
	    		 !filter.isImplicit() && kind.equals(Filter.Kind.IMPLICIT))) {
	    		return null;
	    	} else {
	    		return filter;
	    	}
        } else {
            throw new IllegalStateException("Cannot access filters before entity structure is built.");
        }
    }

    private static final Predicate<Filter> isFilterImplicit = new Predicate<Filter>() {
        public boolean evaluate(Filter filter) {
            return filter.isImplicit();
        }
    };

    private static final Predicate<Filter> isFilterDeclared = new Predicate<Filter>() {
        public boolean evaluate(Filter filter) {
            return !filter.isImplicit();
        }
    };

    /**
     * {@inheritDoc}
     */
    public Collection<Filter> getFilters() {
        return getFilters(Filter.Kind.ALL);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Filter> getFilters(Filter.Kind kind) {
        if (structureBuilt()) {
            String key = "getFilters(" + kind + ")";
            Collection<Filter> filters = (Collection<Filter>) cachedCollections.get(key);

            // Only DECLARED and IMPLICIT results go through the cache; ALL returns the values view
            // of the filter map.
            switch (kind) {
                case DECLARED:
                if (filters == null) {
                    filters = IterableUtil.filterCollection(filterMap.values(), isFilterDeclared);
                    cachedCollections.put(key, filters);
                }
                return filters;
            case IMPLICIT:
                if (filters == null) {
                    filters = IterableUtil.filterCollection(filterMap.values(), isFilterImplicit);
                    cachedCollections.put(key, filters);
                }
                return filters;
            case ALL:
                return filterMap.values();
            default:
                // Unreachable for the three kinds handled above; with assertions disabled, any
                // other kind yields null.
                assert false;
                return null;
            }
        }
        else {
            throw new IllegalStateException("Cannot access filters before entity structure is built.");
        }
    }

    /**
     * build entity scope
     */
    public boolean buildStructure(Resolver resolver, BuildContext buildContext)
    {
        // Starts from a clean slate, clearing the state, built maps, synthetic children and
        // caches, so a rebuild never mixes old and new results.
        unresolve();

        // Each push is matched by a popErrorCount on the same path, and the popped count decides
        // whether this step succeeds.
        buildContext.pushErrorCount();

        for (EntityChild child : childList) {
            child.buildStructure(resolver, buildContext);
        }

        // Maps are built only when the children built without error; otherwise they stay empty and
        // the step fails at the pop below.
        if (buildContext.getCurrentErrorCount() == 0) {
            // build up built property and method maps of re-declared child constructs
            new EntityChildMapBuilder(this, resolver.getDefinitionFactory(), buildContext).build();
        }

         // The list was emptied by unresolve at the top, so whatever it holds now was added by the
         // child builds or the map builder; these children are built even after earlier errors.
         for (EntityChild child : syntheticChildList) {
            child.buildStructure(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0) {
            // The state is raised before validation because validateLocalDefinition reads
            // getIdProperties and getFilters, which throw IllegalStateException while the
            // structure is not built.
            buildState = DeclarationState.STRUCTURE_BUILT;

            if (!validateLocalDefinition(buildContext)) {
                // A failed local check discards the whole build, so structureBuilt below reports
                // false.
                unresolve();
            }
        }
        return structureBuilt();
    }

    /**
     * Validate the entity name and the children allowed by its persistence.
     */
    protected boolean validateLocalDefinition(BuildContext buildContext) {
        buildContext.pushErrorCount();

        // A bad name is reported but does not stop the persistence checks, so one pass can report
        // several errors.
        validateName(buildContext);

        if (persistent) {
            // PERSISTENT Entity
            if (	!getIdProperties().iterator().hasNext()) {
                buildContext.error(getLocation(),
                        "persistent entity \"{0}\" must define an id property",
                        getName());
            }
        } else {
            // NON-PERSISTENT Entity
            for (IdProperty idProperty : getIdProperties()) {
                buildContext.error(idProperty.getLocation(),
                        "id property only allowed in persistent entities");
            }
            for (VersionProperty versionProperty: getVersionProperties()) {
                buildContext.error(versionProperty.getLocation(),
                        "version property only allowed in persistent entities");
            }
            for (Filter filter : getFilters()) {
                buildContext.error(filter.getLocation(),
                        "filter only allowed in persistent entities");
            }
        }

        // done
        return (buildContext.popErrorCount() == 0);
    }

    protected void validateName(BuildContext buildContext) {
        if (!NameUtil.isValidName(getName(), NameUtil.NameType.ENTITY) ) {
            buildContext.error(location,
                    "\"{0}\" is not a valid entity name, it must begin with a " +
                    "capital letter and contain only letters, numbers or underscores",
                    getName());
        }
    }

    /**
     * States are ordered integers, so each of these predicates is true at its own stage and every
     * later one.
     */
    public boolean structureBuilt() {
        return  buildState >= DeclarationState.STRUCTURE_BUILT;
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        // Parsing needs the built structure; with assertions disabled, an out-of-order call is not
        // stopped here.
        assert structureBuilt();

        buildContext.pushErrorCount();

        // Children parse inside this entity's type scope; the scope is popped before the error
        // count is read, keeping the resolver's scope stack balanced.
        resolver.pushTypeScope(this);

        for (EntityChild child : childList) {
            child.parseTerms(resolver, buildContext);
        }

        for (EntityChild child : syntheticChildList) {
            child.parseTerms(resolver, buildContext);
        }

        resolver.popScope();

        if (buildContext.popErrorCount() == 0) {
            // On errors the state stays at STRUCTURE_BUILT.
            buildState = DeclarationState.TERMS_PARSED;
        }

        return termsParsed();
    }

    public boolean termsParsed() {
        return buildState >= DeclarationState.TERMS_PARSED;
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        assert termsParsed();

        if (buildContext.isDebug()) {
            buildContext.debug(location, "*** EntityImpl(\"{0}\").typeTerms ***", getName());
        }

        buildContext.pushErrorCount();

        resolver.pushTypeScope(this);

        // first property and method terms are typed before style validations
        // since style validations may reference properties and methods
        // which must be visible.
        for (EntityChild child : childList) {
            // do all child properties first (not validation)
            child.typeTerms(resolver, buildContext);
        }

        // Styles are typed for every property in the built map, inherited ones included, each
        // inside a style-validation scope pushed on top of the entity scope and popped right
        // after.
        for (Property property : getProperties()) {
        	if (property.getStyle() != null) {
        		resolver.pushStyleValidationScope(property);
        		property.getStyle().typeTerms(resolver, buildContext);
        		resolver.popScope();
			}
		}

        // Synthetic children are skipped once any error has been counted.
        if (buildContext.getCurrentErrorCount() == 0) {
            for (EntityChild child : syntheticChildList) {
                child.typeTerms(resolver, buildContext);
            }
        }

        resolver.popScope();

        // look for overrides in the built property map generated by
        // the EntityChildMapBuilder and finish up their configuration.
        if (buildContext.getCurrentErrorCount() == 0) {
            // Runs after the entity scope is popped, and only when everything above typed without
            // errors.
            new PropertyMapFinisher(this, resolver, buildContext).finish();
        }

        if (buildContext.popErrorCount() == 0) {
            buildState = DeclarationState.TERMS_TYPED;
        }

        return termsTyped();
    }

    public boolean termsTyped() {
        return buildState >= DeclarationState.TERMS_TYPED;
    }
    /**
     * Check guards and filter expressions can be resolved
     * all property and method predicates are type checked
     */
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        assert termsTyped();

        if (buildContext.isDebug()) {
            buildContext.debug(location, "*** EntityImpl(\"{0}\").checkGuards ***", getName());
        }

        buildContext.pushErrorCount();

        // Guards are checked on the built properties, methods and filters, inherited ones
        // included, and on the declared variants.
        for (Property property : getProperties()) {
            property.checkGuards(resolver, buildContext);
        }

        for (Method method : getMethods()) {
            method.checkGuards(resolver, buildContext);
        }

        for (Filter  filter : getFilters()) {
            filter.checkGuards(resolver, buildContext);
        }

        for (Variant variant : getVariants()) {
            variant.checkGuards(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0) {
            // With annotation validators in the model, the entity stops at
            // CORE_RESOLUTION_COMPLETE and waits for acceptAnnotationValidator to raise it to
            // RESOLVED; with none, it goes straight to RESOLVED. On errors it stays at
            // TERMS_TYPED.
            buildState = resolver.getModel().getAnnotationValidators().size() > 0 ? DeclarationState.CORE_RESOLUTION_COMPLETE : DeclarationState.RESOLVED;
        }

        return guardsChecked();
    }

    public boolean guardsChecked() {
        return buildState >= DeclarationState.GUARDS_CHECKED;
    }

    public boolean coreResolutionComplete() {
        return buildState >= DeclarationState.CORE_RESOLUTION_COMPLETE;
    }

    @SuppressWarnings("unchecked")
    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        // requiresCoreResolution always returns true here, so validators may run only after
        // checkGuards has finished.
        assert ! requiresCoreResolution() || coreResolutionComplete();

        boolean success = true;
        // A null validator counts as success and only re-derives the state from annotationsValid.
        if (validator != null) {
            success = concreteAcceptAnnotationValidator(validator);

            validator.getResolver().pushTypeScope(this);
            for (EntityChild child : childList) {
                // The non-short-circuit &= visits every declared child even after a failure, so
                // all of them report their errors; synthetic children are not visited.
                success &= child.acceptAnnotationValidator(validator);
            }
            validator.getResolver().popScope();
        }
        // Example: with two validators where the first fails and the second passes,
        // annotationsValid stays false and the state stays at CORE_RESOLUTION_COMPLETE until
        // unresolve.
        annotationsValid &= success;
        // The state is set from the accumulated flag whatever it was before this call.
        buildState = annotationsValid ? DeclarationState.RESOLVED : DeclarationState.CORE_RESOLUTION_COMPLETE;
        return success;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitEntity(this);
    }

    public boolean annotationsValidated() {
        return buildState >= DeclarationState.ANNOTATIONS_VALIDATED;
    }

    public boolean isResolved() {
        return buildState >= DeclarationState.RESOLVED;
    }

    public void unresolve() {
        // Keeps the name, persistence, annotations and declared children, and resets everything
        // derived from them to what a new instance holds.
        buildState = DeclarationState.UNRESOLVED;
        annotationsValid = true;
        syntheticChildList.clear();
        propertyMap.clear();
        methodMap.clear();
        filterMap.clear();
        cachedCollections.clear();
    }

    // Delegates to AnnotationsImpl
    public void setAnnotationItem(String group, String name, String value) {
        annotations.setAnnotationItem(group, name, value);
        // Always treated as a change, even when the stored value was already the same.
        annotationsChanged();
    }

    public String getAnnotationItem(String group, String name) {
        return annotations.getAnnotationItem(group, name);
    }

    public String removeAnnotationItem(String group, String name) {
        String removed = annotations.removeAnnotationItem(group, name);
        // Removing an absent item is not a change and leaves the state alone.
        if (removed != null) {
            annotationsChanged();
        }
        return removed;
    }

    public Map<String, String> getAnnotationGroup(String group) {
        return annotations.getAnnotationGroup(group);
    }

    public void setAnnotationGroup(String group, Map<String, String> map) {
        annotations.setAnnotationGroup(group, map);
        annotationsChanged();
    }

    public Map<String, String> removeAnnotationGroup(String group) {
        Map<String, String> removed = annotations.removeAnnotationGroup(group);
        if (removed != null) {
            annotationsChanged();
        }
        return removed;
    }

    public Map<String, Map<String, String>> getAnnotationGroups() {
        return annotations.getAnnotationGroups();
    }

    public Set<String> getAnnotationGroupNames() {
        return annotations.getAnnotationGroupNames();
    }

    protected void annotationsChanged()
    {
        // Only a resolved entity is lowered, and only to CORE_RESOLUTION_COMPLETE, so just
        // annotation validation has to run again; earlier states are left as they are and no built
        // map is cleared.
        if (annotations.requiresAnnotationResolution() && isResolved()) {
            // only need to resolve annotations - previous resolution ok
            buildState = DeclarationState.CORE_RESOLUTION_COMPLETE;
        }
    }

    public boolean requiresAnnotationResolution() {
		return annotations.requiresAnnotationResolution();
	}

    public void setRequiresAnnotationResolution(boolean req) {
    	annotations.setRequiresAnnotationResolution(req);
	}

    /**
     * Compares entities structurally, tracking visited entities to avoid cycles.
     * Subclasses such as service must implement their own equals methods.
     */
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
        if (this == object) return true;
        // Exact class match, so a subclass instance never equals a plain EntityImpl.
        if (object == null || getClass() != object.getClass()) return false;

        // Locks this entity's visited map, so concurrent comparisons against this entity do not
        // interleave entries.
        synchronized(equalsVisited) {
            EntityImpl entityImpl = (EntityImpl) object;
            // An entity already being compared against this one during the current outer call
            // counts as equal, which ends recursion through children that lead back to the same
            // pair.
            if (equalsVisited.containsKey(entityImpl)) {
                return true;
            } else {
                // The outermost call is the one that found the map empty; only it clears the map,
                // so nested calls keep the entries that end the cycle.
                boolean root = equalsVisited.isEmpty();
                equalsVisited.put(entityImpl, null);
                boolean equals = equalsHelper((EntityImpl) object, true);
                if (root) {
                    equalsVisited.clear();
                }
                return equals;
            }
        }
    }
    
    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration) return true;
        if (declaration == null || getClass() != declaration.getClass()) return false;

        // Ignores build state and compares children with unresolvedEquals, so two declarations can
        // match before either is built.
        return equalsHelper((EntityImpl) declaration, false);
    }

    public boolean requiresCoreResolution() {
		return true;
	}

    /**
     * Children are compared pairwise in list order, so the same children in another order are not
     * equal; this helper compares neither synthetic children, annotations nor built maps.
     */
    protected boolean equalsHelper(EntityImpl entityImpl, boolean includeResolution) {
        if (!super.equals(entityImpl)) return false;
        if (persistent != entityImpl.persistent) return false;
        if (includeResolution) {
            if (buildState != entityImpl.buildState) return false;
            if (!childList.equals(entityImpl.childList)) return false;
        } else {
            if (childList.size() != entityImpl.childList.size()) return false;
            for (int i = 0; i < childList.size(); ++i) {
                if (!childList.get(i).unresolvedEquals(entityImpl.childList.get(i))) return false;
            }
        }
        return true;
    }



    public int hashCode() {
        // Adds only the persistence flag, which equalsHelper also compares, to the base hash;
        // children do not take part.
        return super.hashCode() + (persistent ? 1 : 0);
    }


	@Override
	public boolean isStyle() {
		return false;
	}


	@Override
	public Collection<Property> getStyleDependentProperties(Property property,
			boolean closure) {
		// Same two-layer caching as getDependentProperties, under the style keys, and likewise
		// requires core resolution complete.
		if (coreResolutionComplete()) {
            String keyClosure = "styleDependentProperties(true)";
            String keyNoClosure = "styleDependentProperties(false)";
            String key = closure ? keyClosure : keyNoClosure;
            Map<Property, Set<Property>> dependentPropertiesMap =
                    (Map<Property, Set<Property>>) cachedCollections.get(key);
            if (dependentPropertiesMap == null) {
                dependentPropertiesMap = new HashMap<Property, Set<Property>>();
                cachedCollections.put(key, dependentPropertiesMap);
            }

            Set<Property> dependentProperties = dependentPropertiesMap.get(property);
            if (dependentProperties == null) {
                dependentProperties = styleDependentProperties(property, closure);
                dependentPropertiesMap.put(property, dependentProperties);
            }
            return dependentProperties;
        } else {
            throw new IllegalStateException("not resolved");
        }
	}
}
