/*
 * A function declaration, either parsed from source text or built directly as a typed prototype.
 * The text form holds an argument list, an optional body and an optional return-type expression.
 * parseTerms wraps these into a lambda expression, typeTerms infers or resolves its type, and
 * checkGuards then calls completeCoreResolution. Each step advances buildState and asserts the one
 * before, so they must run in that order. The array form builds the lambda and its function type
 * in the constructor and starts RESOLVED. Equality compares either the full resolution state or
 * only the source texts.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.term.function.LambdaImpl;
import fiber.core.impl.type.FunctionTypeImpl;
import fiber.core.impl.type.base.IntegerTypeImpl;

import java.util.Arrays;
import java.util.List;

public class FunctionImpl extends AbstractDeclaration implements Function {
    protected final String name;
    protected final String argumentList;
    protected final String returnTypeExpression;
    protected final String bodyExpression;
    /**
     * For text-based functions this stays null until parseTerms runs; the array-based constructor
     * sets it immediately.
     */
    protected Lambda lambda;
    /**
     * Filled in by typeTerms from returnTypeExpression, or given directly by the array-based
     * constructor.
     */
    protected Type declaredReturnType;

    public FunctionImpl(Location location,
                        String name,
                        String argumentList,
                        String bodyExpression,
                        String returnTypeExpression) {
        super(location);
        this.name = name;
        this.argumentList = argumentList;
        this.bodyExpression = bodyExpression;
        this.returnTypeExpression = returnTypeExpression;
        // At least one is required: a function with neither a body nor a return type would have
        // nothing to type from.
        if (bodyExpression == null && returnTypeExpression == null)
            throw (new IllegalArgumentException("body expression and return type expression both null"));
    }

    public FunctionImpl(Location location,
                        String name,
                        List<String> argumentNames,
                        List<Type> argumentTypes,
                        Type returnType) {
        super(location);
        this.name = name;
        this.declaredReturnType = returnType;
        // All text fields are null, so this form counts as a prototype, and isExplicitlyTyped
        // returns false even though a return type is given.
        this.argumentList = null;
        this.returnTypeExpression = null;
        this.bodyExpression = null;
        FunctionTypeImpl functionType = new FunctionTypeImpl(argumentNames, argumentTypes, returnType);
        // The lambda body is the integer type's default value term; since bodyExpression stays
        // null, isPrototype still holds.
        Term body = IntegerTypeImpl.getInstance().getDefaultValue();
        lambda = new LambdaImpl(location, functionType, body);
        buildState = DeclarationState.RESOLVED;
    }

    public static FunctionImpl newPrototype(Location location,
                                            String name,
                                            String argumentList,
                                            String returnTypeExpression) {
        // With no body, returnTypeExpression must be non-null, or the constructor throws.
        return (new FunctionImpl(location, name, argumentList, null, returnTypeExpression));
    }

    public static FunctionImpl newPrototype(Location location,
                                            String name,
                                            String[] argumentNames,
                                            Type[] argumentTypes,
                                            Type returnType) {
        // Arrays.asList wraps the caller's arrays rather than copying them into a new list.
        List<String> names = Arrays.asList(argumentNames);
        List<Type> types = Arrays.asList(argumentTypes);
        return (new FunctionImpl(location, name, names, types, returnType));
    }

    public static FunctionImpl newExplicitlyTyped(Location location,
                                                  String name,
                                                  String argumentList,
                                                  String bodyExpression,
                                                  String returnTypeExpression) {
        return (new FunctionImpl(location, name, argumentList, bodyExpression, returnTypeExpression));
    }

    public static FunctionImpl newImplicitlyTyped(Location location,
                                                  String name,
                                                  String argumentList,
                                                  String bodyExpression) {
        // No return type expression, so typeTerms takes the return type only from the body.
        return (new FunctionImpl(location, name, argumentList, bodyExpression, null));
    }


    public boolean isEntity() {
        return (false);
    }

    public boolean isFunction() {
        return (true);
    }

    public String getName() {
        return (name);
    }

    public String getArgumentListExpression() {
        return (argumentList);
    }

    public String getBodyExpression() {
        return (bodyExpression);
    }

    public String getReturnTypeExpression() {
        return (returnTypeExpression);
    }

    public boolean isExplicitlyTyped() {
        return (returnTypeExpression != null);
    }

    public FunctionType getSignature() {
        // The signature exists only after typing, because text-based functions have no lambda type
        // until then.
        if (!termsTyped())
            throw (new IllegalStateException("terms not yet typed"));
        return (lambda.getType());
    }

    public boolean isPrototype() {
        return (bodyExpression == null);
    }

    public Term getBody() {
        // The body is available only once core resolution has finished.
        if (!coreResolutionComplete())
            throw (new IllegalStateException("not resolved"));
        return (lambda.getBody());
    }

    @Override
    public boolean buildStructure(Resolver resolver,
                                  BuildContext buildContext) {
        // No structure is built here; the method only advances the state so later phases may run.
        buildState = DeclarationState.STRUCTURE_BUILT;
        return (true);
    }

    @Override
    public boolean parseTerms(Resolver resolver,
                              BuildContext buildContext) {
        // Text form: for arguments "x, y" and body "x + y" this gives "{x, y|x + y}"; no arguments
        // with body "1" gives "{1}"; a prototype with arguments "x" gives "{x|0}". The "0" body
        // gives a prototype a parsable lambda.
        String lambdaExpression = "{" +
                argumentList +
                (argumentList.length() > 0 ? "|" : "") +
                (bodyExpression != null ? bodyExpression : "0") +
                "}";
        // The cast relies on the resolver returning a Lambda for a braced expression.
        lambda = (Lambda) resolver.parseTerm(lambdaExpression, location, buildContext);
        buildState = DeclarationState.TERMS_PARSED;
        return (termsParsed());
    }

    @Override
    public boolean typeTerms(Resolver resolver,
                             BuildContext buildContext) {
        assert (termsParsed());
        if (!termsTyped()) {
            // The error count is saved so the state advances only if popErrorCount reports no new
            // errors; otherwise the method returns false and the function stays untyped.
            buildContext.pushErrorCount();
            if (isPrototype()) {
                if (returnTypeExpression != null) {
                    // For a prototype, the resolved return type replaces the lambda's return type;
                    // if resolution gives null, the lambda keeps its type.
                    declaredReturnType = resolver.resolveTypeExpression(returnTypeExpression, location, buildContext);
                    if (declaredReturnType != null)
                        lambda.getType().setReturnType(declaredReturnType);
                } else
                    buildContext.error(location, "internal error: value expression and return type both unspecified in declaration \"{0}\"", name);
            } else {
                // Non-prototype path: the return type is inferred from the body and, for an
                // explicitly typed function, compared against the declared return type.
                lambda.calculateType(resolver, buildContext);
                if (returnTypeExpression != null)
                    declaredReturnType = resolver.resolveTypeExpression(returnTypeExpression, location, buildContext);
                // Checked only when both the declared type and the lambda type are known; for
                // example, a body inferring an integer under a declared string type is reported.
                if (declaredReturnType != null && lambda.isTyped() && !lambda.getType().getReturnType().isSubtypeOf(declaredReturnType))
                    buildContext.error(location, "function \"{0}\" declares return type \"{1}\", but returns a value of unrelated type \"{2}\"", name, declaredReturnType.getExpression(), lambda.getType().getReturnType().getExpression());
            }
            if (buildContext.popErrorCount() == 0)
                buildState = DeclarationState.TERMS_TYPED;
        }
        return (termsTyped());
    }

    @Override
    public boolean checkGuards(Resolver resolver,
                               BuildContext buildContext) {
        assert (termsTyped());
        // Prototypes have no real body, so they skip the guard check and go straight to core
        // resolution.
        if (isPrototype() || resolver.checkGuardSatisfaction(buildContext, null, lambda.getBody()))
            completeCoreResolution(resolver);
        return (guardsChecked());
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return (validator.visitFunction(this));
    }

    @Override
    public void unresolve() {
        // Only the state is reset; lambda and declaredReturnType keep their values until the next
        // parse and typing pass.
        buildState = DeclarationState.UNRESOLVED;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return (true);
        if (object == null || getClass() != object.getClass())
            return (false);
        // Full equality also compares build state, lambda and declared return type.
        return (equalsHelper((FunctionImpl) object, true));
    }

    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration)
            return (true);
        if (declaration == null || getClass() != declaration.getClass())
            return (false);
        // Compares only name and source texts. Two array-built prototypes with the same name are
        // equal here whatever their types, since all their text fields are null.
        return (equalsHelper((FunctionImpl) declaration, false));
    }

    protected boolean equalsHelper(FunctionImpl functionImpl,
                                   boolean includeResolution) {
        if (includeResolution) {
            if (buildState != functionImpl.buildState)
                return (false);
            if (lambda != null ? !lambda.equals(functionImpl.lambda) : functionImpl.lambda != null)
                return (false);
            if (declaredReturnType != null ? !declaredReturnType.equals(functionImpl.declaredReturnType) : functionImpl.declaredReturnType != null)
                return (false);
        }
        if (name != null ? !name.equals(functionImpl.name) : functionImpl.name != null)
            return (false);
        if (argumentList != null ? !argumentList.equals(functionImpl.argumentList) : functionImpl.argumentList != null)
            return (false);
        if (returnTypeExpression != null ? !returnTypeExpression.equals(functionImpl.returnTypeExpression) : functionImpl.returnTypeExpression != null)
            return (false);
        if (bodyExpression != null ? !bodyExpression.equals(functionImpl.bodyExpression) : functionImpl.bodyExpression != null)
            return (false);
        return (true);
    }

    @Override
    public int hashCode() {
        // Hashes only the name and texts, the fields compared in both modes, so objects equal
        // under either method hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (argumentList != null ? argumentList.hashCode() : 0);
        result = 31 * result + (returnTypeExpression != null ? returnTypeExpression.hashCode() : 0);
        result = 31 * result + (bodyExpression != null ? bodyExpression.hashCode() : 0);
        return result;
    }
}
