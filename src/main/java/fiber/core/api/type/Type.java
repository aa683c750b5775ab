/*
 * Root type interface. Besides naming itself through getExpression, it answers subtype and
 * coercion queries against another type and classifies itself through boolean predicates. It
 * unifies and substitutes type variables through a map from String to Type, and it dispatches to a
 * TypeVisitor through accept.
 */
package fiber.core.api.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;

import java.util.Map;

public interface Type
{
    String getExpression();

    boolean isSubtypeOf( Type other );

    Type getCommonSuper( Type other );

    boolean canCoerceTo( Type other );

    Type getCommonCoercion( Type other );

    boolean isFiniteType();

    boolean isEqualityType();

    boolean isOrderedType();

    boolean isNumericType();

    boolean isEntity();

    boolean isPersistentEntity();

    boolean isNonPersistentEntity();

    boolean isCollectionType();

    Type getLeafType();

    boolean isVariable();

    boolean unify( Type other, Map<String, Type> varSubst, BuildContext context );

    Type subst( Map<String, Type> varSubst );

    Object accept( TypeVisitor visitor );

    boolean hasDefaultValue();

    Term getDefaultValue();

    int getCardinality();
}
