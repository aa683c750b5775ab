/*
 * Call term for a function or method. Typing first calculates the type of the target and of the
 * arguments. It then requires the target to be a function type whose arity matches the argument
 * count. Finally it unifies each parameter type with its argument type through one shared binding
 * map. When every unification succeeds, each argument is converted to its bound parameter type,
 * and the substituted return type becomes the call's type. Errors name the callee through the
 * reference kinds handled in targetName.
 */
package fiber.core.impl.term.function;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;
import fiber.core.util.IterableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.Predicate;

/**
 * Basic implementation of {@link Invocation}.
 */
public class InvocationImpl extends AbstractTerm implements Invocation
{
    protected Term target;
    protected final List<Term> arguments;

    public InvocationImpl(Location location, Term target, Collection<Term> args) {
        super(location);
        this.target = target;
        // A List argument is kept as the same object, and resolveSignature later writes into it
        // with set. Other collections are copied into an ArrayList first.
        arguments = args instanceof List ? (List<Term>) args : new ArrayList<Term>(args);
    }

    public Term getTarget() {
        return target;
    }

    public Collection<Term> getArguments() {
        return arguments;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // The && short-circuits, so the arguments are typed only when the target's type was
        // calculated successfully.
        if (target.calculateType(resolver, buildContext) && IterableUtil.andReduce(arguments, resolveTerm(resolver, buildContext))) {
            if (!(target.getType() instanceof FunctionType))
                buildContext.error(location, "invocation of non-function/method");
            else {
                FunctionType functionType = (FunctionType) target.getType();
                // For example, a two-parameter function called with three arguments reports
                // "expected 2 arguments, got 3" and falls through to return null.
                if (functionType.getArity() == arguments.size()) // check number of parameters
                    return resolveSignature(functionType, buildContext);
                else
                    buildContext.error(location, "expected {0} arguments, got {1} in call to function/method \"{2}\"",
                                                 functionType.getArity(), arguments.size(), targetName(target));
            }
        }
        return null;
    }

    /**
     * This wraps calculateType as a predicate, so the argument list can be reduced to a single
     * success flag.
     */
    protected static Predicate<Term> resolveTerm(final Resolver resolver, final BuildContext buildContext) {
        return new Predicate<Term>() {
            public boolean evaluate(Term term) { return term.calculateType(resolver, buildContext); }
        };
    }

    protected Type resolveSignature(FunctionType functionType, BuildContext buildContext) {
        // fix the types of the parameters to match the arguments
        buildContext.pushErrorCount();

        // One map is shared by every parameter's unify call, so a binding recorded while unifying
        // an earlier argument is visible to later ones.
        Map<String, Type> typeBindings = new HashMap<String, Type>();
        for (int i = 0; i < arguments.size(); i++) {
            Term arg = arguments.get(i);
            Type argType = arg.getType();
            Type paramType = functionType.getParameterType(i);

            // A failed unification is reported for that argument, and the loop continues, so every
            // mismatching argument gets its own error.
            if (!paramType.unify(argType, typeBindings, buildContext)) {
                buildContext.error(arg.getLocation(), "type mismatch in invocation of \"{0}\", parameter \"{1}\": argument type \"{2}\" incompatible with parameter type \"{3}\"",
                                                      targetName(target), functionType.getParameterName(i), argType.getExpression(), paramType.getExpression());
            }
        }
        // Arguments are rewritten only when popErrorCount, matched with the earlier push, returns
        // zero. Otherwise the call's type is null and the arguments are left untouched.
        if (buildContext.popErrorCount() == 0) {
            for (int i = 0; i < arguments.size(); i++) {
                Term arg = arguments.get(i);
                // Each argument is replaced in the list by its conversion to the parameter type
                // with the bindings applied, which is why arguments must be a mutable List.
                arguments.set(i, arg.asType(functionType.getParameterType(i).subst(typeBindings))); // make types agree
            }
            return functionType.getReturnType().subst(typeBindings);
        }
        return null;
    }

    /**
     * A late-bound dot reference is unwrapped recursively to its resolved term. Function and
     * method references give their names, and anything else is labelled "(lambda)".
     */
    protected String targetName(Term term) {
        return term instanceof LateBoundDotReference ? targetName(((LateBoundDotReference) term).getResolved()) :
               term instanceof FunctionReference ? ((FunctionReference) term).getFunctionName() :
               term instanceof MethodReference ? ((MethodReference) term).getMethodName() :
               "(lambda)";
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitInvocation(this);
    }

    /**
     * Equality depends only on the target and the arguments, in order. Location and calculated
     * type are ignored, and hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvocationImpl that = (InvocationImpl) o;

        if (!arguments.equals(that.arguments)) return false;
        if (!target.equals(that.target)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = target.hashCode();
        result = 29 * result + arguments.hashCode();
        return result;
    }
}
