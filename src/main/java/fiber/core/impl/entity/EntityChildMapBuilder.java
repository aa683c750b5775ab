/*
 * Fills an entity's property, method and filter maps from its declared children by visiting each
 * one, and adds implicit filters. build first reports an internal error if any map is already
 * filled. For persistent entities it then registers a getAll filter, and finally it dispatches
 * every child to the matching visit method. For data and derived properties the first of a given
 * name wins, and later duplicates stay out of the map. Variant and inline members are flattened
 * into the same entity, while id, version, inline, method and filter children are rejected when
 * the entity is a variant case.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.util.StringUtils;

public class EntityChildMapBuilder implements EntityChildVisitor {

    /**
     * The entity whose property, method and filter maps and synthetic child list this builder
     * changes.
     */
    private final Entity entity;
    private final DefinitionFactory definitionFactory;
    private final BuildContext buildContext;


    public EntityChildMapBuilder(Entity entity, DefinitionFactory definitionFactory, BuildContext buildContext) {
        this.entity = entity;
        this.definitionFactory = definitionFactory;
        this.buildContext = buildContext;
    }


    public void build() {
        // Runs first because the maps must start empty. Errors are reported, but building still
        // continues.
        checkStructs();

        if (entity.isPersistentEntity()) {
            // Added before any child is visited, so a user filter named getAll replaces it through
            // visitFilter's implicit-override path.
            buildImplicitGetAllFilter();
        }

        for (EntityChild child : entity.getChildList()) {
            child.accept(this);
        }
    }


    protected void checkStructs() {
        if (!entity.getPropertyMap().isEmpty()) {
            buildContext.error(
                entity.getLocation(),
                "internal error: property map not empty when resolving entity \"{0}\"", 
                entity.getName()
            );
        }

        if (!entity.getMethodMap().isEmpty()) {
            buildContext.error(
                entity.getLocation(),
                "internal error: method map not empty when resolving entity \"{0}\"", 
                entity.getName()
            );
        }

        if (!entity.getFilterMap().isEmpty()) {
            buildContext.error(
                entity.getLocation(),
                "internal error: filter map not empty when resolving entity \"{0}\"", 
                entity.getName()
            );
        }
    }


    protected void buildImplicitGetAllFilter() {
        Filter implicitFilter = definitionFactory.newImplicitFilter(entity.getLocation(), "getAll", null);
        // Implicit filters go into both the synthetic child list and the filter map; visitFilter
        // removes them from the list when a user filter overrides them.
        entity.getSyntheticChildList().add(implicitFilter);
        entity.getFilterMap().put("getAll", implicitFilter);
    }


    //
    //  Definition map construction...
    //


    public Object visitDataProperty(DataProperty dataProperty) {
        // On a duplicate name, a plain data property is excluded from core resolution, while an id
        // or version property keeps it even though the map keeps the earlier entry.
        final Property existingProperty = entity.getPropertyMap().get(dataProperty.getName());

        if (existingProperty == null) {
            entity.getPropertyMap().put(dataProperty.getName(), dataProperty);

            if (entity.isPersistentEntity()) {
                // Each newly mapped data property of a persistent entity gets a filter named getBy
                // followed by its capitalized name.
                deriveImplicitFilter(dataProperty);
            }
        } else if (!dataProperty.isId() && !dataProperty.isVersion()) {
            dataProperty.setRequiresCoreResolution(false);
        }

        return null;
    }


    protected void deriveImplicitFilter(DataProperty dataProperty) {
        String implicitName = "getBy" + StringUtils.capitalize(dataProperty.getName());

        // An existing filter with that name is left in place, whether it is implicit or
        // user-declared.
        if (entity.getFilterMap().get(implicitName) == null) {
            Filter implicitFilter = definitionFactory.newImplicitFilter(
                dataProperty.getLocation(), implicitName, dataProperty.getName()
            );

            entity.getSyntheticChildList().add(implicitFilter);
            entity.getFilterMap().put(implicitName, implicitFilter);
        }
    }

    
    public Object visitIdProperty(IdProperty idProperty) {
        // Id properties overwrite any same-named entry and get a getBy filter even on a
        // non-persistent entity.
        if (entity instanceof VariantCase) {
            buildContext.error(
                idProperty.getLocation(),
                "id properties are not allowed inside variants"
            );
        } else {
            entity.getPropertyMap().put(idProperty.getName(), idProperty);
            deriveImplicitFilter(idProperty);
        }

        return null;
    }


    public Object visitVersionProperty(VersionProperty versionProperty) {
        if (entity instanceof VariantCase) {
            buildContext.error(
                versionProperty.getLocation(),
                "version properties are not allowed inside variants"
            );
        } else {
            // Apart from the variant check, version properties take the data-property path,
            // including the duplicate rule that keeps them resolvable.
            return visitDataProperty(versionProperty);
        }

        return null;
    }


    public Object visitDerivedProperty(DerivedProperty derivedProperty) {
        final Property existingProperty = entity.getPropertyMap().get(derivedProperty.getName());

        if (existingProperty == null) {
            entity.getPropertyMap().put(derivedProperty.getName(), derivedProperty);
        } else {
            // A duplicate derived property stays out of the map and is excluded from core
            // resolution, and no error is raised here.
            derivedProperty.setRequiresCoreResolution(false);
        }

        return null;
    }


    // Process by simply visiting as a derived property.
    //
    public Object visitConstraint(Constraint constraint) {
        // A constraint is passed on as a derived property, so constraints share the property map's
        // name space.
        return visitDerivedProperty(constraint);
    }


    public Object visitVariant(Variant variant) {
        // Case and default properties are merged into this entity's maps, so a name used in
        // several cases follows the same duplicate-name rules.
        for (VariantCase variantCase : variant.getCases()) {
            for (Property property : variantCase.getPropertyMap().values()) {
                property.accept(this);
            }
        }

        VariantDefault variantDefault = variant.getDefault();

        if (variantDefault != null) {
            for (Property property : variantDefault.getPropertyMap().values()) {
                property.accept(this);
            }
        }

        return null;
    }


    public Object visitInline(Inline inline) {
        if (entity instanceof VariantCase) {
            buildContext.error(
                inline.getLocation(),
                "inlines are not currently supported within variants"
            );
        } else {
            // Inlined members are dispatched again against this entity, so they follow the same
            // duplicate and implicit-filter rules as members declared directly.
            for (Property property : inline.getEntity().getPropertyMap().values()) {
                property.accept(this);
            }

            for (Method method : inline.getEntity().getMethodMap().values()) {
                method.accept(this);
            }

            for (Filter filter : inline.getEntity().getFilterMap().values()) {
                filter.accept(this);
            }
        }

        return null;
    }


    public Object visitMethod(Method method) {
        if (entity instanceof VariantCase) {
            buildContext.error(
                method.getLocation(),
                "methods are not allowed within variants"
            );
        } else {
            // Methods have no override rule: any duplicate name is an error, and the first
            // definition stays.
            final Method existingMethod = entity.getMethodMap().get(method.getName());

            if (existingMethod == null) {
                entity.getMethodMap().put(method.getName(), method);
            } else {
                buildContext.error(
                    method.getLocation(),
                    "method \"{0}\" already defined at location [{1}]",
                    method.getName(), existingMethod.getLocation()
                );
            }
        }

        return null;
    }
    

    public Object visitFilter(Filter filter) {
        if (entity instanceof VariantCase) {
            buildContext.error(
                filter.getLocation(),
                "filters are not allowed within variants"
            );
        } else {
            final Filter existingFilter = entity.getFilterMap().get(filter.getName());

            // A user filter replaces an implicit one of the same name; for example, a declared
            // getAll displaces the filter added by buildImplicitGetAllFilter. A clash between two
            // user filters is an error.
            if (existingFilter == null || existingFilter.isImplicit()) {
                entity.getFilterMap().put(filter.getName(), filter);

                if (existingFilter != null) {
                    // Remove the implicit filter from the synthetic children because
                    // the client has defined a filter with the same name.

                    entity.getSyntheticChildList().remove(existingFilter);
                }
            } else {
                buildContext.error(
                    filter.getLocation(),
                    "filter \"{0}\" already defined at location [{1}]",
                    filter.getName(), existingFilter.getLocation()
                );
            }
        }

        return null;
    }

}
