/*
 * A built-in service whose build phases (parsing terms, building structure, checking guards,
 * typing terms) all return true at once, and whose state queries report every stage as complete. A
 * built-in service therefore needs no resolution pass of its own. It also holds shared type
 * constants that subclasses use to declare function signatures. ANY is a type variable named "T",
 * NUMERIC is a "T" variable bounded by the abstract numeric type, and a collection type is built
 * over each.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.type.Type;
import fiber.core.impl.type.AbstractNumericType;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.TypeVariableImpl;
import fiber.core.impl.type.base.BooleanTypeImpl;
import fiber.core.impl.type.base.CharTypeImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.DoubleTypeImpl;
import fiber.core.impl.type.base.FloatTypeImpl;
import fiber.core.impl.type.base.IntegerTypeImpl;
import fiber.core.impl.type.base.LongTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;

import java.util.Map;

public class BuiltinService extends ServiceImpl {
    protected final static Type BOOLEAN = BooleanTypeImpl.getInstance();
    protected final static Type STRING = StringTypeImpl.getInstance();
    protected final static Type CHAR = CharTypeImpl.getInstance();
    protected final static Type DATE = DateTypeImpl.getInstance();
    protected final static Type INTEGER = IntegerTypeImpl.getInstance();
    protected final static Type DOUBLE = DoubleTypeImpl.getInstance();
    protected final static Type FLOAT = FloatTypeImpl.getInstance();
    protected final static Type LONG = LongTypeImpl.getInstance();
    /**
     * ANY and NUMERIC both use the variable name "T"; NUMERIC differs only by its numeric bound.
     */
    protected final static Type ANY = new TypeVariableImpl("T");
    protected final static Type COLLECTION = new CollectionTypeImpl(ANY);
    /**
     * NUMERIC is the only public constant here, so code outside subclasses can reuse the bounded
     * variable.
     */
    public final static Type NUMERIC = new TypeVariableImpl("T", AbstractNumericType.getInstance());
    protected final static Type NUM_COLLECTION = new CollectionTypeImpl(NUMERIC);

    /**
     * Without a function map the service starts with whatever ServiceImpl gives it; subclasses
     * such as FilterFunctionsService then add functions one by one.
     */
    public BuiltinService(Location location,
                          String name) {
        super(location, name);
    }

    public BuiltinService(Location location,
                          String name,
                          Map<String, Function> functionMap) {
        super(location, name, functionMap);
    }

    @Override
    public boolean parseTerms(Resolver resolver,
                              BuildContext buildContext) {
        // Each phase reports success without touching the resolver or build context, since nothing
        // here needs parsing or typing.
        return (true);
    }

    @Override
    public boolean buildStructure(Resolver resolver,
                                  BuildContext buildContext) {
        return (true);
    }

    @Override
    public boolean checkGuards(Resolver resolver,
                               BuildContext buildContext) {
        return (true);
    }

    @Override
    public boolean typeTerms(Resolver resolver,
                             BuildContext buildContext) {
        return (true);
    }

    @Override
    public void unresolve() {
    }

    @Override
    public boolean isResolved() {
        return (true);
    }

    @Override
    public boolean structureBuilt() {
        return (true);
    }

    @Override
    public boolean termsParsed() {
        return (true);
    }

    @Override
    public boolean termsTyped() {
        return (true);
    }

    @Override
    protected void completeCoreResolution(Resolver resolver) {
    }

    @Override
    public boolean guardsChecked() {
        return (true);
    }

    @Override
    public boolean coreResolutionComplete() {
        return (true);
    }

    @Override
    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        // Accepts the validator without handing it any function, so annotation validation always
        // succeeds here.
        return (true);
    }

    @Override
    public boolean annotationsValidated() {
        return (true);
    }

    @Override
    public boolean requiresCoreResolution() {
        // Together with the state queries above returning true, these false answers mark the
        // service as needing no further resolution work.
        return (false);
    }

    @Override
    public boolean requiresAnnotationResolution() {
        return (false);
    }
}
