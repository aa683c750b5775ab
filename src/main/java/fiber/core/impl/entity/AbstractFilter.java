/*
 * Base class for filter children. It reports itself as a filter, sends visitors to visitFilter,
 * and keeps a name plus a method signature. During term typing the signature's return type is set
 * to a collection of the resolver's ambient entity. unresolve also drops the signature, so
 * something must set it again before typeTerms runs.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Filter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.MethodType;
import fiber.core.impl.type.CollectionTypeImpl;

/**
 * Abstract base for filters 
 */
public abstract class AbstractFilter extends AbstractEntityChild implements Filter {

    protected final String name;    
    protected MethodType signature;

    public AbstractFilter(Location location, String name) {
        super(location);
        this.name = name;
    }

    public boolean isFilter() {
        return true;
    }

    public void unresolve() {
        super.unresolve();       
        signature = null;
    }

    public boolean isPassthrough() {
        return false;
    }

    public boolean isCriteriaBased() {
        return false;
    }

    public Object accept(EntityChildVisitor entityChildVisitor) {
        return entityChildVisitor.visitFilter(this);
    }
    
    public boolean typeTerms(Resolver resolver, BuildContext context) {
        // The signature must already have been set by an earlier step. Its return type is then
        // fixed to a collection of the ambient entity, and typing always reports success.
        assert signature != null;
        signature.setReturnType(new CollectionTypeImpl(resolver.getAmbientEntity()));
        return true;
    }
    
    public boolean checkGuards(Resolver resolver, BuildContext context) {        
        return super.checkGuards(resolver, context);
    }

    public String getName() {
        return name;
    }

    /**
     * Throws IllegalStateException until core resolution completes, even if the field is already
     * set.
     */
    public MethodType getSignature() {
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter signature not resolved.");

        return signature;
    }    
    
    public boolean isImplicit() {
        return false;    
    }
}
