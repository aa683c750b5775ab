/*
 * Holds a model's named definitions (entities, styles and services) in one insertion-ordered map,
 * alongside two predefined services supplied by the definition factory, and drives their
 * multi-pass resolution. Every successful add or remove calls unresolve, which drops the build
 * state to unresolved and empties the shared cache of filtered collections and entity-relationship
 * results. resolve runs consistency, structure, term-parsing, typing and guard passes, first over
 * the predefined services and then over the definitions. Only after all of those succeed does it
 * run each registered annotation validator. Annotation edits and newly registered validators
 * demote a resolved model back to core-resolved, so the next non-forced resolve reruns only the
 * validators.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.SerializationContext;
import fiber.core.api.entity.Entity;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.util.IterableUtil;
import fiber.core.util.NameUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class ModelImpl implements Model {
    //#region State
    protected Location location;
    protected SerializationContext serializationContext;

    protected String name;
    /**
     * Model-level annotation store. The set and remove methods below route changes through
     * annotationsChanged so that the build state follows the edit.
     */
    protected final Annotations annotations = new AnnotationsImpl();

    protected final DefinitionFactory definitionFactory;

    protected final TermFactory termFactory;

    protected final BaseTypes baseTypes;

    /**
     * Keyed by each service's own name and kept apart from definitionMap, so these services never
     * appear in getDefinitions or getServices. Each resolution pass handles them before the user
     * definitions.
     */
    protected final Map<String, Service> predefinedServices;

    /**
     * Insertion-ordered, so every pass and every filtered collection visits definitions in the
     * order they were added. Keys are the names at the time of adding, and checkConsistency
     * compares them against the current names.
     */
    protected final Map<String, Definition> definitionMap;
    /**
     * Keyed by validator id, so registering a second validator with the same id replaces the
     * first. resolve runs the validators in registration order.
     */
    protected final Map<String, AnnotationValidator> annotationValidators;
    //#endregion

    //#region Build State
    // 0 = unbuilt, 2 = structure built, 6 = core validated, 7 = resolved
    protected int buildState;
    //#endregion

    //#region Cache
    protected Map cachedCollections;

    //#endregion

    //#region Construction
    public ModelImpl(DefinitionFactory definitionFactory) {
        // The term factory and base types are fetched once here and handed out unchanged by the
        // getters below for the model's lifetime.
        this.definitionFactory = definitionFactory;
        this.termFactory = definitionFactory.newTermFactory();

        this.baseTypes = definitionFactory.getBaseTypes();

        predefinedServices = new LinkedHashMap<String, Service>();

        Service standardFunctions = definitionFactory.newStandardFunctionsService();
        // Both services are keyed by their own names; if the two names matched, the second put
        // would replace the first.
        predefinedServices.put(standardFunctions.getName(), standardFunctions);

        Service filterFunctions = definitionFactory.newFilterFunctionsService();
        predefinedServices.put(filterFunctions.getName(), filterFunctions);

        this.definitionMap = new LinkedHashMap<String, Definition>();
        this.annotationValidators = new LinkedHashMap<String, AnnotationValidator>();
        // IdentityHashMap compares keys by reference. Each static predicate object gets its own
        // slot, and the string-literal keys used by the relationship queries also work, because
        // equal compile-time constant strings are the same interned object.
        this.cachedCollections = new IdentityHashMap();
    }
    //#endregion

    //#region Properties
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public SerializationContext getSerializationContext() {
        return serializationContext;
    }

    public void setSerializationContext(SerializationContext serializationContext) {
        this.serializationContext = serializationContext;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The name is validated before it is assigned, so a rejected call leaves the previous name
        // in place.
        if (!NameUtil.isValidName(name, NameUtil.NameType.GENERAL))
            throw new IllegalArgumentException("invalid model name: '" + name + "'.  Names must contain only letters, numbers or underscores");
        this.name = name;
    }
    //#endregion

    //#region Annotations

    protected void annotationsChanged() {
        // annotation changes invalidate annotation resolution
        if (this.annotations.requiresAnnotationResolution() && this.isResolved())
            this.buildState = DeclarationState.CORE_RESOLUTION_COMPLETE;
    }

    /**
     * Each mutating annotation call goes through annotationsChanged. That method acts only when
     * the model is fully resolved and its annotations require annotation resolution; it then drops
     * the state to core-resolved so the validators must run again, while the core passes and
     * cached collections stay valid.
     */
    @Override
    public void setAnnotationItem(String groupName, String itemName, String itemValue ) {
        this.annotations.setAnnotationItem(groupName, itemName, itemValue);
        annotationsChanged();
    }

    @Override
    public String getAnnotationItem(String groupName, String itemName) {
        return this.annotations.getAnnotationItem(groupName, itemName);
    }

    @Override
    public String removeAnnotationItem(String groupName, String itemName) {
        // Only a removal that actually found an item counts as a change, so removing a missing
        // item leaves the build state alone.
        String item = this.annotations.removeAnnotationItem(groupName, itemName);
        if(item != null) {
            annotationsChanged();
        }
        return item;
    }

    @Override
    public Map<String, String> getAnnotationGroup(String groupName) {
        return this.annotations.getAnnotationGroup(groupName);
    }

    @Override
    public void setAnnotationGroup(String groupName, Map<String, String> group) {
        this.annotations.setAnnotationGroup(groupName, group);
        annotationsChanged();
    }

    @Override
    public Map<String, String> removeAnnotationGroup(String groupName) {
        Map<String, String> group = this.annotations.removeAnnotationGroup(groupName);
        if (group != null) {
            annotationsChanged();
        }
        return group;
    }

    @Override
    public Map<String, Map<String, String>> getAnnotationGroups() {
        return this.annotations.getAnnotationGroups();
    }

    @Override
    public Set<String> getAnnotationGroupNames() {
        return this.annotations.getAnnotationGroupNames();
    }

    @Override
    public boolean requiresAnnotationResolution() {
        return this.annotations.requiresAnnotationResolution();
    }

    @Override
    public void setRequiresAnnotationResolution(boolean req) {
        // Setting this flag does not touch the build state by itself; annotationsChanged reads it
        // at the next annotation edit.
        this.annotations.setRequiresAnnotationResolution(req);
    }

    //#endregion

    //#region BaseTypes
    public BaseTypes getBaseTypes() {
        return baseTypes;
    }
    //#endregion

    //#region Type

    @Override
    public Definition getDefinition(String name) {
        return definitionMap.get(name);
    }

    @Override
    public Definition removeDefinition(String name) {
        // Looks up any kind of definition under the name. Only a real removal invalidates
        // resolution, so removing an absent name keeps the model resolved.
        Definition definition = getDefinition(name);
        if (definition != null) {
            definitionMap.remove(name);
            unresolve();
        }
        return definition;
    }

    @Override
    public Collection<Definition> getDefinitions() {
        return definitionMap.values();
    }

    @Override
    public void addEntity(Entity entity) {
        // Entities share the type namespace with base types, and getType checks base types first.
        // An entity named like a base type could never be returned by getType, so it is rejected.
        if (baseTypes.getType(entity.getName()) != null)
            throw new IllegalArgumentException("entity name '" + entity.getName() + "' collides with base type name");
        // Both checks run before unresolve, so a rejected entity leaves the model's state and
        // caches untouched.
        checkTopLevelCollision(entity);
        this.unresolve();
        definitionMap.put(entity.getName(), entity);
    }

    @Override
    public void addStyle(Style style) {
        // Styles are checked only against existing definitions, not base types; getType never
        // returns a style.
        checkTopLevelCollision(style);
        this.unresolve();
        definitionMap.put(style.getName(), style);
    }

    @Override
    public Entity removeEntity(String name) {
        Entity entity = getEntity(name);
        if (entity != null) {
            definitionMap.remove(name);
            this.unresolve();
        }

        return entity;
    }

    @Override
    public Style removeStyle(String name) {
        Style style = getStyle(name);
        if (style != null) {
            definitionMap.remove(name);
            this.unresolve();
        }

        return style;
    }

    @Override
    public Type getType(String name) {
        // Base types take precedence over entities. Styles and services are never returned, even
        // when their name exists in definitionMap.
        Type type = baseTypes.getType(name);
        if (type == null)
            type = getEntity(name);
        return type;
    }

    @Override
    public Entity getEntity(String name) {
        Definition d = getDefinition(name);
        // A name held by a style or service yields null here rather than a failed cast.
        return (d != null && d.isEntity()) ? (Entity) d : null;
    }

    @Override
    public Style getStyle(String name) {
        Definition d = getDefinition(name);
        return (d != null && d.isStyle()) ? (Style) d : null;
    }

    /**
     * These static predicates double as cache keys in cachedCollections, so each filter's result
     * is stored once until the next unresolve.
     */
    private static final Predicate<Definition> isEntity = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isEntity();
        }
    };
    private static final Predicate<Definition> isStyle = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isStyle();
        }
    };
    private static final Predicate<Definition> isNonStyle = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return !definition.isStyle();
        }
    };

    @Override
    public Collection<Entity> getEntities() {
        // Filtered once from the definition map and reused until unresolve clears the cache. Adds
        // and removes both call unresolve, so the result is rebuilt after any change to the
        // definitions through this class.
        Collection<Entity> entities = (Collection<Entity>) this.cachedCollections.get(isEntity);
        if (entities == null) {
            entities = IterableUtil.filterCollection(getDefinitions(), isEntity);
            cachedCollections.put(isEntity, entities);
        }

        return entities;
    }

    @Override
    public Collection<Style> getStyles() {
        Collection<Style> styles = (Collection<Style>) this.cachedCollections.get(isStyle);
        if (styles == null) {
            styles = IterableUtil.filterCollection(getDefinitions(), isStyle);
            cachedCollections.put(isStyle, styles);
        }
        return styles;
    }

    @Override
    public Collection<Definition> getNonStyleDefinitions() {
        Collection<Definition> nonStyles = (Collection<Definition>) this.cachedCollections.get(isNonStyle);
        if (nonStyles == null) {
            nonStyles = IterableUtil.filterCollection(getDefinitions(), isNonStyle);
            cachedCollections.put(isNonStyle, nonStyles);
        }
        return nonStyles;
    }

    private static final Predicate<Definition> isPersistentEntity = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            // The isEntity test guards the cast, so styles and services are skipped rather than
            // failing.
            return definition.isEntity() && ((Entity) definition).isPersistentEntity();
        }
    };
    @Override
    public Collection<Entity> getPersistentEntities() {
        Collection<Entity> pentities = (Collection<Entity>) this.cachedCollections.get(isPersistentEntity);
        if (pentities == null) {
            pentities = IterableUtil.filterCollection(getDefinitions(), isPersistentEntity);
            cachedCollections.put(isPersistentEntity, pentities);
        }
        return pentities;
    }

    private static final Predicate<Definition> isNonPersistentEntity = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isEntity() && ((Entity) definition).isNonPersistentEntity();
        }
    };

    @Override
    public Collection<Entity> getNonPersistentEntities() {
        Collection<Entity> npentities = (Collection<Entity>) this.cachedCollections.get(isNonPersistentEntity);
        if (npentities == null) {
            npentities = IterableUtil.filterCollection(getDefinitions(), isNonPersistentEntity);
            cachedCollections.put(isNonPersistentEntity, npentities);
        }
        return npentities;
    }

    /**
     * Requires a fully resolved model and throws IllegalStateException otherwise. Results are
     * memoised per entity and per flag pair until unresolve clears the cache.
     */
    @Override
    public Set<Entity> getAssociatingEntities(Entity entity, boolean transitive, boolean traverseAggregations) {
        if (!this.isResolved())
            throw new IllegalStateException("not resolved");

        // The cache key covers both flags, so each combination keeps its own results.
        String cacheKey = transitive
                ? (traverseAggregations ? "associatingEntities(true, true)" : "associatingEntities(true, false)")
                : (traverseAggregations ? "associatingEntities(false, true)" : "associatingEntities(false, false)");

        // One map per key, created lazily; e.g. with transitive=true and traverseAggregations=false
        // every entity's result shares the map under "associatingEntities(true, false)".
        Map<Entity, Set<Entity>> associatingEntityMap = (Map<Entity, Set<Entity>>) this.cachedCollections.get(cacheKey);
        if (associatingEntityMap == null) {
            associatingEntityMap = new HashMap<Entity, Set<Entity>>();
            cachedCollections.put(cacheKey, associatingEntityMap);
        }

        Set<Entity> associatingEntities = associatingEntityMap.get(entity);
        if (associatingEntities == null) {
            associatingEntities = associatingEntities(entity, transitive, traverseAggregations);
            associatingEntityMap.put(entity, associatingEntities);
        }

        return associatingEntities;
    }

    // calculates associating entities - not cached
    public Set<Entity> associatingEntities(Entity entity, boolean transitive, boolean traverseAggregations) {
        // Scans every entity and keeps those whose associated set, computed with the same flags,
        // contains the target, preserving definition order. An entity associated with itself is
        // included. Each uncached call does a full pass over the entities.
        Set<Entity> associatingEntities = new LinkedHashSet<Entity>();

        // find all entities with an association to entity
        for (Entity assoc : getEntities())
            if (assoc.getAssociatedEntities(transitive, traverseAggregations).contains(entity))
                associatingEntities.add(assoc);
        return associatingEntities;
    }

    @Override
    public Set<Entity> getAggregatingEntities(Entity entity, boolean closure) {
        if (!this.isResolved())
            throw new IllegalStateException("not resolved");

        // There is only one flag here, so two keys suffice: closure=true and closure=false each
        // keep a separate per-entity map.
        String cacheKey = closure ? "aggregatingEntities(true)" : "aggregatingEntities(false)";

        Map<Entity, Set<Entity>> aggregatingEntityMap = (Map<Entity, Set<Entity>>) this.cachedCollections.get(cacheKey);
        if (aggregatingEntityMap == null) {
            aggregatingEntityMap = new HashMap<Entity, Set<Entity>>();
            cachedCollections.put(cacheKey, aggregatingEntityMap);
        }

        Set<Entity> aggregatingEntities = aggregatingEntityMap.get(entity);
        if (aggregatingEntities == null) {
            aggregatingEntities = aggregatingEntities(entity, closure);
            aggregatingEntityMap.put(entity, aggregatingEntities);
        }

        return aggregatingEntities;
    }

    // calculates aggregating entities - not cached
    protected Set<Entity> aggregatingEntities(Entity entity, boolean closure) {
        // Keeps each entity whose aggregated set, computed with the given closure flag, contains
        // the target, preserving definition order.
        Set<Entity> aggregatingEntities = new LinkedHashSet<Entity>();

        // find all entities that aggregate entity
        for (Entity aggregator : getEntities()) {
            if (aggregator.getAggregatedEntities(closure).contains(entity))
                aggregatingEntities.add(aggregator);
        }
        return aggregatingEntities;
    }
    //#endregion

    //#region Service
    @Override
    public void addService(Service service) {
        // Predefined services live outside definitionMap, so checkTopLevelCollision would not see
        // them. This explicit check stops a user service from taking a predefined service's name.
        if (predefinedServices.get(service.getName()) != null)
            throw new IllegalArgumentException("service name '" + service.getName() + "' collides with a predefined service name");
        checkTopLevelCollision(service);
        this.unresolve();
        definitionMap.put(service.getName(), service);
    }

    @Override
    public Service removeService(String name) {
        Service service = getService(name);
        if (service != null) {
            definitionMap.remove(service.getName());
            this.unresolve();
        }

        return service;
    }

    @Override
    public Service getService(String name) {
        Definition d = getDefinition(name);
        return (d != null && d.isService()) ? (Service) d : null;
    }

    private static final Predicate<Definition> isService = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isService();
        }
    };

    @Override
    public Collection<Service> getServices() {
        // Cached under its predicate key like the other filtered views. It is built from
        // definitionMap only, so predefined services are not included.
        Collection<Service> services = (Collection<Service>) this.cachedCollections.get(isService);
        if (services == null) {
            services = IterableUtil.filterCollection(getDefinitions(), isService);
            cachedCollections.put(isService, services);
        }
        return services;
    }

    @Override
    public Collection<Service> getPredefinedServices() {
        // Returns the values view of the predefined map, in construction order.
        return predefinedServices.values();
    }

    @Override
    public Service getPredefinedService(String name) {
        return predefinedServices.get(name);
    }
    //#endregion

    //#region Functional Operations
    @Override
    public void addModelDefinitions(Model model) {
        // adding model definitions invalidates resolution
        this.unresolve();
        // Unlike loadModelDefinitions, no collision check is done here. A definition whose name
        // already exists replaces the current one, and the same definition objects are stored in
        // both models.
        for (Definition d : model.getDefinitions())
            definitionMap.put(d.getName(), d);
    }

    @Override
    public boolean loadModelDefinitions(Model model, BuildContext buildContext) {
        // adding model definitions invalidates resolution
        this.unresolve();

        // The push/pop pair scopes the error count to this call. Success therefore means no
        // duplicate was reported here, regardless of earlier errors in the context.
        buildContext.pushErrorCount();

        // On a clash, the definition already in this model is kept and the incoming one is
        // reported. For example, loading a model holding "Order" into one that already has "Order"
        // adds nothing for that name and returns false.
        for(Definition d: model.getDefinitions()) {
            Definition modelDef = getDefinition(d.getName());
            if (modelDef == null)
                definitionMap.put(d.getName(), d);
            else
                buildContext.error(d.getLocation(), "definition \"{0}\" already declared at location [{1}]", d.getName(), modelDef.getLocation());
        }

        return buildContext.popErrorCount() == 0;
    }

    public boolean resolve(BuildContext buildContext, boolean forceCoreResolution) {
        // One resolver is shared by the core passes and the annotation validators, so both resolve
        // names against the same model.
        Resolver resolver = new ResolverImpl(this);
        // A non-forced call skips the core passes when they already completed, for example after
        // an annotation edit demoted the state, and goes straight to the validators.
        if (forceCoreResolution || !coreResolutionComplete()) {
            this.unresolve();

            // The && chain stops at the first failing pass, so later passes never run after an
            // earlier pass fails. The state then stays unresolved from the unresolve call above.
            if (checkConsistency(buildContext) &&
                    buildStructure(resolver, buildContext) &&
                    parseTerms(resolver, buildContext) &&
                    typeTerms(resolver, buildContext) &&
                    checkGuards(resolver, buildContext)) {
                this.buildState = DeclarationState.CORE_RESOLUTION_COMPLETE;
            }
        }

        if (coreResolutionComplete()) {
            boolean success = true;
            // Every validator runs even after one fails, because &= always evaluates its right
            // side. The model is marked resolved only when all validators succeed.
            for (AnnotationValidator av : this.getAnnotationValidators()) {
                av.setResolver(resolver);
                av.setBuildContext(buildContext);
                success &= this.acceptAnnotationValidator(av);
            }
            this.buildState = success ? DeclarationState.RESOLVED : DeclarationState.CORE_RESOLUTION_COMPLETE;
        }

        // When a core pass fails, the state stays unresolved and the validators are skipped, so
        // this returns false.
        return this.isResolved();
    }

    @Override
    public boolean resolve(BuildContext buildContext) {
        // The public entry point always forces the core passes, which clears the caches and
        // rebuilds from scratch.
        return resolve(buildContext, true);
    }

    @Override
    // Builds the structure only
    public boolean buildStructure(BuildContext buildContext) {
        Resolver resolver = new ResolverImpl(this);
        // Builds the predefined services and definitions without the other passes. On success the
        // state is set to structure-built whatever it was before, and the caches are not cleared
        // here.
        boolean result = buildStructure(resolver, buildContext);
        if (result)
            this.buildState = DeclarationState.STRUCTURE_BUILT;
        return result;
    }

    protected boolean checkConsistency(BuildContext buildContext) {
        buildContext.pushErrorCount();

        // Keys are the names captured when definitions were added. A definition renamed
        // afterwards, say added as "Order" and later named "Purchase", no longer matches its key
        // and is reported, since a lookup by its new name would miss it.
        for (Map.Entry<String, Definition> entry : this.definitionMap.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().getName()))
                buildContext.error(entry.getValue().getLocation(),"consistency error: entity \"{0}\" has been renamed \"{1}\"", entry.getKey(), entry.getValue().getName());
        }

        return buildContext.popErrorCount() == 0;
    }

    protected boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        boolean success = true;

        // In this and every following pass, predefined services go first and then definitions in
        // insertion order. &= keeps going after a failure, so every definition is processed and
        // can report its own errors.
        for (Service service : getPredefinedServices())
            success &= service.buildStructure(resolver, buildContext);

        for (Definition definition : getDefinitions())
            success &= definition.buildStructure(resolver, buildContext);

        return success;
    }

    protected boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        boolean success = true;

        for (Service service : getPredefinedServices())
            success &= service.parseTerms(resolver, buildContext);

        for (Definition definition : getDefinitions())
            success &= definition.parseTerms(resolver, buildContext);

        return success;
    }


    protected boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        boolean success = true;

        for (Service service : getPredefinedServices())
            success &= service.typeTerms(resolver, buildContext);

        for (Definition definition : getDefinitions())
            success &= definition.typeTerms(resolver, buildContext);

        return success;
    }

    protected boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        boolean success = true;

        for (Service service : getPredefinedServices())
            success &= service.checkGuards(resolver, buildContext);

        for (Definition definition : getDefinitions())
            success &= definition.checkGuards(resolver, buildContext);

        return success;
    }

    protected boolean acceptAnnotationValidator(AnnotationValidator av) {
        // The assert only fires when assertions are enabled; callers here invoke this only after
        // the core passes.
        assert this.coreResolutionComplete();

        // The steps run in a fixed order: preProcess, the model itself, each definition, then
        // postProcess. Each result is ANDed in, so a single failure marks the run failed without
        // stopping the later steps.
        boolean success = av.preProcess();

        success &= av.visitModel(this);

        for (Definition definition : getDefinitions())
            success &= definition.acceptAnnotationValidator(av);

        success &= av.postProcess();
        // successful only if every validation step succeeds
        this.buildState = success ? DeclarationState.RESOLVED : DeclarationState.CORE_RESOLUTION_COMPLETE;

        return success;
    }

    @Override
    // Resets the build state and clears cached collections
    public boolean unresolve() {
        // Returns whether the model was fully resolved before the reset.
        boolean prior = this.isResolved();
        this.buildState = DeclarationState.UNRESOLVED;
        this.cachedCollections.clear();
        return prior;
    }

    @Override
    public boolean coreResolutionComplete() {
        // Build states are compared with >=, so they are ordered: a resolved model also counts as
        // core-resolved and structure-built.
        return buildState >= DeclarationState.CORE_RESOLUTION_COMPLETE;
    }

    @Override
    public boolean isResolved() {
        return buildState >= DeclarationState.RESOLVED;
    }

    @Override
    public boolean isStructureBuilt() {
        return buildState >= DeclarationState.STRUCTURE_BUILT;
    }

    //#endregion

    //#region Factories
    @Override
    public DefinitionFactory getDefinitionFactory() {
        return definitionFactory;
    }

    @Override
    public TermFactory getTermFactory() {
        return termFactory;
    }
    //#endregion

    //#region Annotation Validators

    @Override
    public void registerAnnotationValidator(AnnotationValidator annotationValidator) {
        // A registration with an existing id replaces the earlier validator. An already
        // core-resolved model is held at core-resolved so the new validator runs on the next
        // resolve, while an unresolved model keeps its lower state.
        this.annotationValidators.put(annotationValidator.getId(), annotationValidator);
        // new annotation validators invalidates annotation resolution
        if (this.coreResolutionComplete())
            this.buildState = DeclarationState.CORE_RESOLUTION_COMPLETE;
    }

    @Override
    public AnnotationValidator getAnnotationValidator(String id) {
        return annotationValidators.get(id);
    }

    @Override
    public Collection<AnnotationValidator> getAnnotationValidators() {
        return annotationValidators.values();
    }

    @Override
    public AnnotationValidator removeAnnotationValidator(String id) {
        // Returns the removed validator, or null if none had that id. The build state is not
        // changed.
        return annotationValidators.remove(id);
    }

    //#endregion

    //#region Helper Methods
    private void checkTopLevelCollision(Definition toAdd) {
        // fail if any existing definition uses the same name
        if (definitionMap.containsKey(toAdd.getName())) {
            // Both definition kinds are named in the message, for example a style clashing with an
            // entity of the same name. The exception is thrown before any model state changes.
            String existingDefintionType = NameUtil.getDefinitionNameForError(definitionMap.get(toAdd.getName()));
            String newDefinitionType = NameUtil.getDefinitionNameForError(toAdd);
            throw new IllegalArgumentException(newDefinitionType + " name '" + toAdd.getName() + "' collides with " + existingDefintionType + " of the same name");
        }
    }

    //#endregion
}
