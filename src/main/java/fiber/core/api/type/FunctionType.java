/*
 * A function type built up in place: addParameter appends parameters, taking a BuildContext and a
 * Location, and setReturnType sets the return type separately. Parameters can then be read by
 * position or by name, and arity gives their count.
 */
package fiber.core.api.type;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import java.util.Collection;

public interface FunctionType extends Type
{
    void addParameter( BuildContext context, Location location, String name, Type type );

    void setReturnType( Type returnType );

    int getArity();

    Type getParameterType( int index );

    String getParameterName( int index );

    Type getParameterType( String paramName );

    int getParameterIndex( String name );

    boolean hasParameter( String name );

    Collection<Type> getParameterTypes();

    Collection<String> getParameterNames();

    Type getReturnType();
}
