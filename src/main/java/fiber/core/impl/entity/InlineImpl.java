/*
 * Models a child that inlines another entity by name: building the structure resolves that name to
 * a non-persistent entity and builds it first, and typing terms waits until that entity is typed.
 * The STRUCTURE_BUILDING state doubles as a cycle guard. An inline has no terms of its own, so
 * term parsing only advances the state.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Inline;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;

public class InlineImpl extends AbstractEntityChild
        implements Inline
{

    protected final String entityName;
    /**
     * Resolved target, set during buildStructure and readable through getEntity only once the
     * structure is built.
     */
    protected Entity entity;

    public InlineImpl(Location location, String entityName)
    {
        super(location);
        this.entityName = entityName;
    }

    public boolean isInline()
    {
        return true;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitInline(this);
    }

    @Override
    public boolean requiresCoreResolution()
    {
        return false;
    }

    public String getEntityName()
    {
        return entityName;
    }

    public Entity getEntity()
    {
        if (! structureBuilt()) {
            throw new IllegalStateException("signature not built");
        }

        return entity;
    }

    /**
     * {@inheritDoc}
     */
    public Object accept(EntityChildVisitor entityChildVisitor)
    {
        return entityChildVisitor.visitInline(this);
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext)
    {
        // Arriving while already STRUCTURE_BUILDING means the nested build of an inlined entity
        // led back here, for example A inlines B and B inlines A.
        if (buildState != DeclarationState.STRUCTURE_BUILDING) {
            unresolve();
            // A fresh error count makes only errors raised during this build decide its outcome.
            buildContext.pushErrorCount();
            // Set before the target is resolved and built so that any re-entry is caught as a
            // cycle.
            buildState = DeclarationState.STRUCTURE_BUILDING;

            Type type = resolver.resolveTypeExpression(entityName, location, buildContext);
            if (type != null) {
                if (type.isEntity()) {
                    entity = (Entity) type;
                    if (entity.isPersistentEntity()) {
                        buildContext.error(location, "only non-persistent entities may be inlined");
                    } else if (! entity.structureBuilt()) {
                        // Building the target here is where a cycle would re-enter this method.
                        entity.buildStructure(resolver, buildContext);
                    }
                } else {
                    buildContext.error(location, "inlined type must be an entity");
                }
            } else {
                // A null type is expected only after the resolver has reported an error.
                assert buildContext.getCurrentErrorCount() > 0;
            }

            if (buildContext.popErrorCount() == 0) {
                buildState = DeclarationState.STRUCTURE_BUILT;
            } else {
                // Any error, including one from the target's build, rolls the resolution back
                // through unresolve.
                unresolve();
            }
        } else {
            buildContext.error(location, "inlined entity \"{0}\" creates a circular dependency", getEntityName());
        }

        return structureBuilt();
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        assert structureBuilt();

        buildState = DeclarationState.TERMS_PARSED;
        return termsParsed();
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        assert termsParsed();

        // Types the target on demand; this inline becomes TERMS_TYPED only once the target is
        // typed, otherwise its state is left as it was.
        if (! entity.termsTyped()) {
            entity.typeTerms(resolver, buildContext);
        }
        if (entity.termsTyped()) {
            buildState = DeclarationState.TERMS_TYPED;
        }

        return termsTyped();
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext)
    {
        return super.checkGuards(resolver, buildContext);
    }

    public boolean equals(Object object)
    {
        if (this == object) return true;

        if (object == null || getClass() != object.getClass()) return false;

        return equalsHelper((InlineImpl) object, true);
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;

        if (declaration == null || getClass() != declaration.getClass()) return false;

        return equalsHelper((InlineImpl) declaration, false);
    }

    protected boolean equalsHelper(InlineImpl inlineImpl, boolean includeResolution)
    {
        // Full equality also compares build state, guard term and resolved entity; unresolved
        // equality compares the entity name alone.
        if (includeResolution) {
            if (buildState != inlineImpl.buildState) return false;
            if (guardTerm != null ? !guardTerm.equals(inlineImpl.guardTerm) : inlineImpl.guardTerm != null) return false;
            if (entity != null ? !entity.equals(inlineImpl.entity) : inlineImpl.entity != null) return false;
        }
        if (entityName != null ? !entityName.equals(inlineImpl.entityName) : inlineImpl.entityName != null) return false;

        return true;
    }

    public int hashCode()
    {
        // Hashes only the entity name, the one field both equalities compare, so inlines equal in
        // either mode hash alike.
        return entityName.hashCode();
    }

}
