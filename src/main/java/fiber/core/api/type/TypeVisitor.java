/*
 * A visitor over the type hierarchy, with one Object-returning callback for each kind of type,
 * reached through Type.accept. It also holds a BuildContext that callers can read and replace
 * through a getter and a setter.
 */
package fiber.core.api.type;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.base.BlobType;
import fiber.core.api.type.base.BooleanType;
import fiber.core.api.type.base.CharType;
import fiber.core.api.type.base.DateType;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.api.type.base.StringType;
import fiber.core.api.type.base.VoidType;
import fiber.core.impl.type.AbstractNumericType;
import fiber.core.impl.type.base.OpaqueTypeImpl;

public interface TypeVisitor
{
    Object visitBooleanType( BooleanType type );

    Object visitCharType( CharType type );

    Object visitDateType( DateType type );

    /**
     * Takes the implementation class AbstractNumericType rather than an API interface, so this
     * visitor depends on the impl package; visitOpaqueType does the same with OpaqueTypeImpl.
     */
    Object visitNumericType( AbstractNumericType type );

    Object visitDoubleType( DoubleType type );

    Object visitFloatType( FloatType type );

    Object visitIntegerType( IntegerType integerType );

    Object visitLongType( LongType longType );

    Object visitOpaqueType( OpaqueTypeImpl opaqueType );

    Object visitStringType( StringType stringType );

    Object visitVoidType( VoidType voidType );

    Object visitBlobType( BlobType blobType );

    Object visitEntity( Entity entity );

    Object visitCollectionType( CollectionType collectionType );

    Object visitFunctionType( FunctionType functionType );

    Object visitMethodType( MethodType methodType );

    Object visitTypeVariable( TypeVariable typeVariable );

    /**
     * The context lives on the visitor itself, so a visitor reused across builds sees whichever
     * context was set last.
     */
    BuildContext getBuildContext();

    void setBuildContext( BuildContext buildContext );
}
