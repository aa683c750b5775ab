/*
 * Models a method declared in an entity: a function that is never a property, variant, inline or
 * filter and never carries a guard. Guard checking passes a null guard to the resolver, checks the
 * body only for non-prototypes, and completes core resolution when the checks hold. The four guard
 * root and reference queries all return empty sets.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.MethodType;
import fiber.core.impl.service.FunctionImpl;

import java.util.Collection;
import java.util.Collections;

public class MethodImpl extends FunctionImpl
        implements Method
{

    public MethodImpl(Location location, String name, String argumentList, String returnTypeExpression)
    {
        // Passes a null body to the inherited function.
        super(location, name, argumentList, null, returnTypeExpression);
    }

    public MethodImpl(Location location, String name, String argumentList, String bodyExpression,
                      String returnTypeExpression)
    {
        super(location, name, argumentList, bodyExpression, returnTypeExpression);
    }

    @Override
    public MethodType getSignature()
    {
        // Narrows the inherited signature by cast; a signature that is not a MethodType would
        // throw ClassCastException.
        return (MethodType) super.getSignature();
    }

    public boolean isProperty()
    {
        return false;
    }

    public boolean isVariant()
    {
        return false;
    }

    public boolean isInline()
    {
        return false;
    }

    public boolean isMethod()
    {
        return true;
    }

    public boolean isFilter()
    {
        return false;
    }

    public Object accept(EntityChildVisitor entityChildVisitor)
    {
        return entityChildVisitor.visitMethod(this);
    }

    public boolean hasGuard()
    {
        return false;
    }

    public Term getGuardTerm()
    {
        return null;
    }

    public void setGuardTerm(Term guardTerm)
    {
        // A non-null guard fails the assertion; with assertions disabled the value is dropped,
        // since nothing stores it.
        assert guardTerm == null : "method within variant";
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext)
    {
        assert termsTyped();

        Term body = lambda.getBody();
        // Both checks use the null guard: first the guard itself, then, unless the method is a
        // prototype, the body against it; core resolution completes only when both hold, and the
        // result is read back through guardsChecked.
        if (resolver.checkGuardSatisfaction(buildContext, null, getGuardTerm()) &&
                (isPrototype() || resolver.checkGuardSatisfaction(buildContext, getGuardTerm(), body))) {
            completeCoreResolution(resolver);
        }

        return guardsChecked();
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitMethod(this);
    }

    public Collection<DataProperty> getGuardDataPropertyRoots()
    {
        // Empty immutable sets, since a method has no guard to take roots or references from.
        return Collections.emptySet();
    }

    public Collection<Property> getGuardPropertyRoots()
    {
        return Collections.emptySet();
    }

    public Collection<PropertyReference> getGuardDataPropertyReferences()
    {
        return Collections.emptySet();
    }

    public Collection<PropertyReference> getGuardPropertyReferences()
    {
        return Collections.emptySet();
    }

}
