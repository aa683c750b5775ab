/*
 * Function type built from parallel lists of parameter names and types plus a return type. Its
 * expression, such as "R(a : A, b : B)", is rebuilt whenever the return type is set, or when a
 * parameter is added after a return type exists. Keeping it current matters because base-class
 * equality and hashing use the expression. Parameters can be looked up by position or by name.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.VoidType;
import fiber.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a function type.
 */
public class FunctionTypeImpl extends AbstractType implements FunctionType
{
    /**
     * paramNames and paramTypes are kept index-aligned, so position i in one matches position i in
     * the other.
     */
    protected final List<String> paramNames;
    protected final List<Type> paramTypes;
    protected Type returnType;

    public FunctionTypeImpl() {
        // With no return type, the expression stays null until setReturnType is called.
        super(null);

        paramNames = new ArrayList<String>();
        paramTypes = new ArrayList<Type>();
    }

    public FunctionTypeImpl(List<String> paramNames, List<Type> paramTypes, Type returnType)
    {
        super(null);

        // The lists are stored as given, not copied, so changes made through the caller's
        // references also change this type.
        this.paramNames = paramNames;
        this.paramTypes = paramTypes;
        // A null return type leaves the expression null, because buildTypeExpression reads the
        // return type.
        if (returnType != null) {
            setReturnType(returnType);
        }
    }

    public void addParameter(BuildContext buildContext, Location location, String name, Type type) {
        // A duplicate name is reported and the parameter is dropped, which keeps the names unique.
        if (paramNames.contains(name)) {
            buildContext.error(location, "parameter \"{0}\" already defined", name);
        } else {
            // A void parameter type is reported but is still added, unlike a duplicate name.
            if (type instanceof VoidType) {
                buildContext.error(location, type.getExpression() + " is not a valid parameter type");
            }

            paramNames.add(name);
            paramTypes.add(type);
            // Without a return type, building the expression is left to setReturnType.
            if (returnType != null) {
                expression = buildTypeExpression();
            }
        }
    }

    /**
     * The expression includes the return type and the parameters, so it is rebuilt on every change.
     */
    public void setReturnType(Type type) {
        returnType = type;
        expression = buildTypeExpression();
    }

    public int getArity() {
        return paramTypes.size();
    }

    public Type getParameterType(int pos) {
        // Out-of-range positions, including the -1 that getParameterIndex returns for an unknown
        // name, give null instead of an exception.
        return pos >= 0 && pos < paramTypes.size() ? paramTypes.get(pos) : null;
    }

    public Type getParameterType(String name) {
        return getParameterType(getParameterIndex(name));
    }

    public String getParameterName(int pos) {
        return pos >= 0 && pos < paramTypes.size() ? paramNames.get(pos) : null;
    }

    public int getParameterIndex(String name) {
        return paramNames.indexOf(name);
    }

    public boolean hasParameter(String name) {
        return getParameterIndex(name) >= 0;
    }

    public Collection<Type> getParameterTypes() {
        return paramTypes;
    }

    public Collection<String> getParameterNames() {
        return paramNames;
    }

    public Type getReturnType() {
        return returnType;
    }

    /**
     * Return type is covariant and parameters contravariant; both types must have the same arity.
     */
    public boolean isSubtypeOf(Type type)
    {
        if (type instanceof FunctionType) {
            FunctionType functionType = (FunctionType) type;

            // This requires returnType to be set on this type, since it is called on that field.
            if (getArity() == functionType.getArity() && returnType.isSubtypeOf(functionType.getReturnType())) {
                for (int i = 0; i < paramTypes.size(); i++) {
                    // Each parameter type of the other function must be a subtype of ours, so this
                    // function accepts at least what the other one accepts.
                    if (!functionType.getParameterType(i).isSubtypeOf(paramTypes.get(i))) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    public Object accept(TypeVisitor typeVisitor) {
        return typeVisitor.visitFunctionType(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals compares the class and the expression first; the lists and the return type
        // are then compared directly.
        if (!super.equals(o)) return false;

        FunctionTypeImpl that = (FunctionTypeImpl) o;

        if (!paramNames.equals(that.paramNames)) return false;
        if (!paramTypes.equals(that.paramTypes)) return false;

        return returnType.equals(that.returnType);
    }

    public int hashCode() {
        // Only the expression is hashed, which is consistent with equals because equals also
        // requires equal expressions.
        return super.hashCode();
    }

    protected String buildTypeExpression() {
        List<String> paramTypeNames = new ArrayList<String>(paramTypes.size());
        Iterator<String> nameIter = this.paramNames.iterator();
        Iterator<Type> typeIter = this.paramTypes.iterator();

        while (nameIter.hasNext()) {
            paramTypeNames.add(nameIter.next() + " : " + typeIter.next().getExpression());
        }

        // For return type R and parameters x : A and y : B, the result is "R(x : A, y : B)".
        return returnType.getExpression() + "(" + StringUtils.join(paramTypeNames.iterator(), ", ") + ")";
    }
}
