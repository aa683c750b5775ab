/*
 * Lambda variant built from a method type. It reuses the lambda's typing and only narrows getType,
 * which returns the stored type cast to MethodType.
 */
package fiber.core.impl.term.function;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.type.MethodType;

/**
 * Implementation of {@link fiber.core.api.term.function.MethodLambda}.
 */
public class MethodLambdaImpl extends LambdaImpl implements MethodLambda
{
    public MethodLambdaImpl(Location location, MethodType methodType, Term body) {
        super(location, methodType, body);
    }

    public MethodType getType() {
        return (MethodType) type;
    }
}
