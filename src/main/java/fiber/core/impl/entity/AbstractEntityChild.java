/*
 * Base class for the children of an entity. It sets every kind flag to false so that subclasses
 * turn on only their own. It holds an optional guard term, which can be read only after terms are
 * parsed. Collections derived from the guard can be read only after core resolution.
 * cachedCollections is a map shared with subclasses that memoizes derived collections, and
 * unresolve empties it along with the guard and the build state.
 */
package fiber.core.impl.entity;

import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.term.DataPropertyReferenceCollector;
import fiber.core.impl.term.DataPropertyRootCollector;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.PropertyRootCollector;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Abstract base for entity children
 */
public abstract class AbstractEntityChild extends AbstractDeclaration implements EntityChild {

    /**
     * Guard condition of this child, where null means it has no guard. It is set through
     * setGuardTerm, cleared by unresolve, and read only once termsParsed() reports true.
     */
    protected Term guardTerm;

    /**
     * Memo of derived collections, keyed by string literals. Because this is an identity map, a
     * lookup matches only the same String instance. That holds for identical literals, since Java
     * interns them. unresolve clears it.
     */
    protected Map<Object, Object> cachedCollections = new IdentityHashMap<Object, Object>();	

    // constructor
    public AbstractEntityChild(Location location) {
        super(location);
    }

    public boolean isProperty() {
        return false;
    }

    public boolean isVariant() {
        return false;
    }

    public boolean isInline() {
        return false;
    }

    public boolean isMethod() {
        return false;
    }
    
    public boolean isFilter() {
        return false;
    }

    /**
     * Throws IllegalStateException until termsParsed() is true, so a caller cannot mistake "not
     * parsed yet" for "no guard".
     */
    public boolean hasGuard() {
        if (!termsParsed())
            throw new IllegalStateException("terms not yet parsed");

        return guardTerm != null;
    }

    public Term getGuardTerm() {
        if (!termsParsed())
            throw new IllegalStateException("terms not yet parsed");

        return guardTerm;
    }
    
    public void setGuardTerm(Term guardTerm){
        this.guardTerm = guardTerm;
    }

    /**
     * Drops the cached collections and the guard and marks the declaration UNRESOLVED. The build
     * steps must then run again before the guard-derived accessors stop throwing.
     */
    public void unresolve() {
        cachedCollections.clear();        
        guardTerm = null;
        buildState = DeclarationState.UNRESOLVED;
    }

    /**
     * Requires core resolution. It looks in cachedCollections under its key and, when nothing is
     * stored there, runs DataPropertyRootCollector over the guard term. With no guard it returns
     * the shared immutable empty set. The three guard methods below follow the same steps, each
     * with its own key and collector.
     */
    public Collection<DataProperty> getGuardDataPropertyRoots() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");

        String key = "guardDataPropertyRoots";
        Collection<DataProperty> guardDataPropertyRoots = (Collection<DataProperty>)cachedCollections.get(key);
        if (guardDataPropertyRoots == null) {
            guardDataPropertyRoots = hasGuard() ? (new DataPropertyRootCollector()).collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardDataPropertyRoots;
    }

    public Collection<PropertyReference> getGuardDataPropertyReferences() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");

        String key = "guardDataPropertyReferences";
        Collection<PropertyReference> guardDataPropertyReferences = (Collection<PropertyReference>)cachedCollections.get(key);
        if (guardDataPropertyReferences == null) {
            guardDataPropertyReferences = hasGuard() ? (new DataPropertyReferenceCollector()).collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardDataPropertyReferences;
    }

    public Collection<Property> getGuardPropertyRoots() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");

        String key = "guardPropertyRoots";
        Collection<Property> guardPropertyRoots = (Collection<Property>)cachedCollections.get(key);
        if (guardPropertyRoots == null) {
            guardPropertyRoots = hasGuard() ? (new PropertyRootCollector()).collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardPropertyRoots;
    }

    public Collection<PropertyReference> getGuardPropertyReferences() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");

        String key = "guardPropertyReferences";
        Collection<PropertyReference> guardPropertyReferences = (Collection<PropertyReference>)cachedCollections.get(key);
        if (guardPropertyReferences == null) {
            guardPropertyReferences = hasGuard() ? (new PropertyReferenceCollector()).collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardPropertyReferences;
    }
}
