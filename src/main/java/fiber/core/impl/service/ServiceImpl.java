/*
 * A service declaration that holds named functions and moves through staged build phases. Each
 * phase runs the same phase on every function, with an error count pushed on the BuildContext
 * before and popped after. The service moves to the next DeclarationState only when that phase
 * recorded no errors. Renaming, adding or removing a function resets the state to UNRESOLVED, so
 * the phases must be run again in order. Equality comes in two forms: full, which also compares
 * build state, and unresolved, which compares functions by their own unresolved equality.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.DeclarationState;
import fiber.core.util.NameUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceImpl
extends AbstractDeclaration
implements Service {

    protected String name;
    /**
     * Keyed by function name; insertion order decides the order in which every phase visits the
     * functions.
     */
    protected final Map<String, Function> functionMap;
    protected boolean implicit;
    protected Entity correspondingEntity;

    public ServiceImpl(Location location,
                       String name) {
        super(location);
        implicit = false;
        correspondingEntity = null;
        this.name = name;
        functionMap = new LinkedHashMap<String, Function>();
    }

    protected ServiceImpl(Location location,
                       String name,
                       Map<String, Function> functionMap) {
        super(location);
        implicit = false;
        correspondingEntity = null;
        this.name = name;
        // The map is copied, so later changes to the caller's map do not reach this service.
        this.functionMap = new LinkedHashMap<String, Function>(functionMap);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The name is checked in buildStructure, so a rename must invalidate any build state.
        unresolve();
        this.name = name;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isService() {
        return true;
    }

    public void addFunction(Function function) {
        unresolve();
        // A function with an existing name replaces the earlier one and keeps its original
        // position in iteration order.
        functionMap.put(function.getName(), function);
    }

    public Function removeFunction(String name) {
        Function function = functionMap.remove(name);
        // Removing an absent name returns null and leaves the build state as it was.
        if (function != null) {
            unresolve();
        }
        return function;
    }

    public Function getFunction(String name) {
        return functionMap.get(name);
    }

    public Collection<Function> getFunctions() {
        return functionMap.values();
    }

    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // Starting from UNRESOLVED means a failed build leaves the service unresolved, not at some
        // earlier successful stage.
        unresolve();
        // Only errors recorded between this push and the matching pop decide whether the state
        // advances.
        buildContext.pushErrorCount();

        validateLocalDefinition(buildContext);

        // Functions are still built when the service name is invalid, so one pass reports all
        // errors.
        for (Function function : getFunctions()) {
            function.buildStructure(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0) {
            // structure built
            buildState = DeclarationState.STRUCTURE_BUILT;
        }
        return structureBuilt();
    }

    protected void validateLocalDefinition(BuildContext buildContext) {
        if (!NameUtil.isValidName(getName(), NameUtil.NameType.SERVICE)) {
            buildContext.error(location, "\"{0}\" is not a valid service name, it must begin with a capital letter and contain only letters, numbers or underscores", getName());
        }
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        // The assert only runs with assertions enabled; without them, calling this out of order is
        // not caught here.
        assert(structureBuilt());
        buildContext.pushErrorCount();
        for (Function function : getFunctions()) {
            function.parseTerms(resolver, buildContext);
        }
        if (buildContext.popErrorCount() == 0) {
            // terms parsed
            buildState = DeclarationState.TERMS_PARSED;
        }
        return termsParsed();
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        assert(termsParsed());
        buildContext.pushErrorCount();
        for (Function function : getFunctions()) {
            function.typeTerms(resolver, buildContext);
        }
        if (buildContext.popErrorCount() == 0) {
            // terms typed
            buildState = DeclarationState.TERMS_TYPED;
        }
        return termsTyped();
    }

    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        assert(termsTyped());
        buildContext.pushErrorCount();
        for (Function function : getFunctions()) {
            function.checkGuards(resolver, buildContext);
        }
        if (buildContext.popErrorCount() == 0) {
            // The last phase leaves the state change to completeCoreResolution, and the result is
            // read back through guardsChecked().
            completeCoreResolution(resolver);
        }
        return guardsChecked();
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        boolean success = validator.visitService(this);
        for (Function function : getFunctions()) {
            // The non-short-circuit &= still validates every function after a failure. The result
            // is true only if the visitor and all functions succeed.
            success &= function.acceptAnnotationValidator(validator);
        }
        return success;
    }

    public void unresolve() {
        buildState = DeclarationState.UNRESOLVED;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        return equalsHelper((ServiceImpl) object, true);
    }

    public boolean unresolvedEquals(Declaration object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        return equalsHelper((ServiceImpl) object, false);
    }

    protected boolean equalsHelper(ServiceImpl service, boolean includeResolution) {

        if (name != null ? !name.equals(service.name) : service.name != null) {
            return false;
        }
        if (includeResolution) {
            // Map.equals ignores iteration order, so two services that added the same functions in
            // different orders compare equal.
            if (!functionMap.equals(service.functionMap)) {
                return false;
            }
            if (buildState != service.buildState) {
                return false;
            }
        } else {
            // To do an unresolved compare, we can't just compare hashmaps
            // Because Function.equals() will attempt to compare resolved variables
            // But we can check each function against unresolved equality
            if (functionMap.size() != service.functionMap.size()) {
                return false;
            }
            // The sizes already match, so finding every key of this map in the other proves both
            // key sets are equal.
            for (Map.Entry<String, Function> entry : functionMap.entrySet()) {
                Function function = service.getFunction(entry.getKey());
                if (function == null) {
                    return false;
                }
                if (!entry.getValue().unresolvedEquals(function)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the name is hashed, which agrees with both equality forms, since equal services
        // always have equal names.
        return name != null ? name.hashCode() : 0;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }

    public Entity getCorrespondingEntity() {
        return correspondingEntity;
    }

    public void setCorrespondingEntity(Entity correspondingEntity) {
        this.correspondingEntity = correspondingEntity;
    }

    public boolean isStyle() {
        return false;
    }
}
