/*
 * Defines the built-in filter and ordering functions as typed prototypes, together with the static
 * Java methods that evaluate them. The static initializer builds each prototype through
 * createFunction. It then indexes the criteria prototypes by operator symbol and word alias, and
 * the ordering ones by "asc" and "desc". matchCriteriaFunction and matchOrderFunction lower-case
 * the symbol before lookup, and the constructor registers all the prototypes on a service
 * instance. The evaluators compare runtime values, and like turns an SQL-style pattern into a Java
 * regex through escapeLikeClause.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.type.Type;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.type.TypeVariableImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterFunctionsService extends BuiltinService {
    public final static String serviceName = "FilterFunctions";
    protected final static String PREDEFINED_FILTER = "predefined:filter";
    /**
     * A second, independent type variable, so a function can take two arguments whose types need
     * not match.
     */
    private final static Type ANY2 = new TypeVariableImpl("U");
    public final static Function EQUALS;
    public final static Function NOT_EQUALS;
    public final static Function LIKE;
    public final static Function NOT_LIKE;
    public final static Function CONTAINS;
    public final static Function NOT_CONTAINS;
    public final static Function GREATER_THAN;
    public final static Function GREATER_EQUALS;
    public final static Function LESS_THAN;
    public final static Function LESS_EQUALS;
    public final static Function ASCENDING;
    public final static Function DESCENDING;
    private final static Map<String, Function> criteriaFunctionMap;
    private final static Map<String, Function> orderFunctionMap;

    static {
        // equals and notEquals take ANY and ANY2, so prop and param may have different types; like
        // requires two strings, and the ordering comparisons bind both sides to the one NUMERIC
        // variable.
        EQUALS = createFunction("equals", new String[]{"prop", "param"}, new Type[]{ANY, ANY2}, BOOLEAN);
        NOT_EQUALS = createFunction("notEquals", new String[]{"prop", "param"}, new Type[]{ANY, ANY2}, BOOLEAN);
        LIKE = createFunction("like", new String[]{"prop", "param"}, new Type[]{STRING, STRING}, BOOLEAN);
        NOT_LIKE = createFunction("notLike", new String[]{"prop", "param"}, new Type[]{STRING, STRING}, BOOLEAN);
        // Here the collection's element variable and param are both ANY, so the searched value is
        // typed like the elements.
        CONTAINS = createFunction("contains", new String[]{"collection", "param"}, new Type[]{COLLECTION, ANY}, BOOLEAN);
        NOT_CONTAINS = createFunction("notContains", new String[]{"collection", "param"}, new Type[]{COLLECTION, ANY}, BOOLEAN);
        GREATER_THAN = createFunction("greaterThan", new String[]{"prop", "param"}, new Type[]{NUMERIC, NUMERIC}, BOOLEAN);
        GREATER_EQUALS = createFunction("greaterEquals", new String[]{"prop", "param"}, new Type[]{NUMERIC, NUMERIC}, BOOLEAN);
        LESS_THAN = createFunction("lessThan", new String[]{"prop", "param"}, new Type[]{NUMERIC, NUMERIC}, BOOLEAN);
        LESS_EQUALS = createFunction("lessEquals", new String[]{"prop", "param"}, new Type[]{NUMERIC, NUMERIC}, BOOLEAN);
        // asc and desc take a single property and declare a boolean return type.
        ASCENDING = createFunction("asc", new String[]{"prop"}, new Type[]{ANY}, BOOLEAN);
        DESCENDING = createFunction("desc", new String[]{"prop"}, new Type[]{ANY}, BOOLEAN);
        // All keys are lower case and lookups lower-case the symbol, so "EQ" or "Not Like" match
        // as well; multi-word keys need exactly one space.
        criteriaFunctionMap = new HashMap<>();
        criteriaFunctionMap.put("==", EQUALS);
        criteriaFunctionMap.put("eq", EQUALS);
        criteriaFunctionMap.put("!=", NOT_EQUALS);
        criteriaFunctionMap.put("neq", NOT_EQUALS);
        criteriaFunctionMap.put("like", LIKE);
        criteriaFunctionMap.put("not like", NOT_LIKE);
        criteriaFunctionMap.put("contains", CONTAINS);
        criteriaFunctionMap.put("not contains", NOT_CONTAINS);
        criteriaFunctionMap.put(">", GREATER_THAN);
        criteriaFunctionMap.put("gt", GREATER_THAN);
        criteriaFunctionMap.put(">=", GREATER_EQUALS);
        criteriaFunctionMap.put("gte", GREATER_EQUALS);
        criteriaFunctionMap.put("<", LESS_THAN);
        criteriaFunctionMap.put("lt", LESS_THAN);
        criteriaFunctionMap.put("<=", LESS_EQUALS);
        criteriaFunctionMap.put("lte", LESS_EQUALS);
        orderFunctionMap = new HashMap<>();
        orderFunctionMap.put("asc", ASCENDING);
        orderFunctionMap.put("desc", DESCENDING);
    }

    public static Function matchCriteriaFunction(String symbol) {
        // A null symbol gives null, and so does an unknown one, because HashMap.get returns null
        // for a missing key.
        return symbol != null ? criteriaFunctionMap.get(symbol.toLowerCase()) : null;
    }

    public static Function matchOrderFunction(String symbol) {
        return symbol != null ? orderFunctionMap.get(symbol.toLowerCase()) : null;
    }

    /**
     * The criteria functions are added under their names, then the ordering functions, so the
     * service exposes both groups.
     */
    public FilterFunctionsService() {
        super(new LocationImpl(PREDEFINED_FILTER), serviceName);
        // values() yields one entry per alias, so EQUALS and each other aliased prototype is
        // passed to addFunction more than once.
        for (Function function : criteriaFunctionMap.values())
            addFunction(function);
        addFunction(ASCENDING);
        addFunction(DESCENDING);
    }

    private static Function createFunction(String name,
                                           String[] argNames,
                                           Type[] argTypes,
                                           Type returnType) {
        // The names and types are paired by index, so arrays of different lengths are rejected
        // before any prototype is built.
        if (argNames.length != argTypes.length)
            throw (new IllegalArgumentException("different number of argument names than types for function " + name));
        // The location is the prefix with the name appended directly, e.g.
        // "predefined:filterequals".
        return (FunctionImpl.newPrototype(new LocationImpl(PREDEFINED_FILTER + name), name, argNames, argTypes, returnType));
    }

    public static boolean equals(Object arg1,
                                 Object arg2) {
        // arg1 must be non-null because the result comes from arg1's own equals method; notEquals
        // is its exact negation.
        return (arg1.equals(arg2));
    }

    public static boolean notEquals(Object arg1,
                                    Object arg2) {
        return (!arg1.equals(arg2));
    }

    public static boolean like(Object arg1,
                               Object arg2,
                               boolean casesenstive) {
        // If either side is null, like gives false, and therefore notLike gives true.
        if (arg1 == null || arg2 == null)
            return (false);
        String lhs = arg1.toString();
        String rhs = arg2.toString();
        String pattern = escapeLikeClause(rhs);
        // The pattern is compiled on every call; case-insensitive matching adds UNICODE_CASE so
        // non-ASCII letters fold too.
        Pattern p = Pattern.compile(pattern, casesenstive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final Matcher m = p.matcher(lhs);
        // matches() must cover the whole input: "abc" like "b" is false, while "abc" like "%b%" is
        // true.
        if (m.matches())
            return (Boolean.TRUE);
        else
            return (Boolean.FALSE);
    }

    /**
     * Converts a LIKE pattern to a regex: % becomes ".*", _ becomes ".", regex metacharacters are
     * escaped, and a backslash makes the next % or _ literal. For example, "50\%_off." becomes
     * "50%.off\.".
     */
    private static String escapeLikeClause(String rhs) {
        final int length = rhs.length();
        // The extra 10 characters are only initial capacity for the escapes the loop may add.
        StringBuilder sb = new StringBuilder(length + 10);
        char next;
        for (int i = 0; i < length; ++i) {
            char c = rhs.charAt(i);
            switch (c) {
                case '%':
                    sb.append(".*");
                    break;
                case '_':
                    sb.append('.');
                    break;
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                case '*':
                case '+':
                case '?':
                case '^':
                case '$':
                case '.':
                case '|':
                    sb.append('\\').append(c);
                    break;
                case '\\':
                    // At the end of the string next is 0, so a trailing backslash falls through to
                    // the literal-backslash branch.
                    next = i < length - 1 ? rhs.charAt(i + 1) : 0;
                    if (next == '_' || next == '%') {
                        sb.append(next);
                        ++i;
                    } else if (next == '\\') {
                        // A doubled backslash is consumed as one pair and becomes a single literal
                        // backslash in the regex.
                        sb.append("\\\\");
                        ++i;
                    } else
                        sb.append("\\\\");
                    break;
                default:
                    sb.append(c);
            }
        }
        return (sb.toString());
    }

    public static boolean notLike(Object arg1,
                                  Object arg2,
                                  boolean casesensitive) {
        // Negates like with the same case setting, including the result for null inputs.
        return (!like(arg1, arg2, casesensitive));
    }

    /**
     * Membership uses List.contains, so elements are compared with equals; notContains negates it.
     */
    public static boolean contains(List<?> arg1,
                                   Object arg2) {
        return (arg1.contains(arg2));
    }

    public static boolean notContains(List<?> arg1,
                                      Object arg2) {
        return (!arg1.contains(arg2));
    }

    public static boolean greaterThan(Object arg1,
                                      Object arg2) {
        // arg1 must be Comparable or IllegalArgumentException is thrown. The raw compareTo may
        // throw ClassCastException for an incompatible arg2, such as an Integer compared with a
        // Long.
        if (arg1 instanceof Comparable)
            return (((Comparable) arg1).compareTo(arg2) > 0);
        else
            throw (new IllegalArgumentException("not comparable"));
    }

    public static boolean greaterEquals(Object arg1,
                                        Object arg2) {
        // Same rule as greaterThan, but equal values (compareTo returns 0) give true.
        if (arg1 instanceof Comparable)
            return (((Comparable) arg1).compareTo(arg2) >= 0);
        else
            throw (new IllegalArgumentException("not comparable"));
    }

    public static boolean lessThan(Object arg1,
                                   Object arg2) {
        // Same rule as greaterThan, true only when compareTo is negative.
        if (arg1 instanceof Comparable)
            return (((Comparable) arg1).compareTo(arg2) < 0);
        else
            throw (new IllegalArgumentException("not comparable"));
    }

    public static boolean lessEquals(Object arg1,
                                     Object arg2) {
        // Same rule as greaterThan, true when compareTo is zero or negative.
        if (arg1 instanceof Comparable)
            return (((Comparable) arg1).compareTo(arg2) <= 0);
        else
            throw (new IllegalArgumentException("not comparable"));
    }
}
