/*
 * Provides a default TypeVisitor whose leaf visits return null and whose composite visits walk
 * into component types, so subclasses override only the cases they need. Collection, function and
 * method types recurse through accept on each component, discarding each child result and
 * returning null. The buildContext field is held for subclasses and set through setBuildContext
 * before visiting; no method here reads it.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;
import fiber.core.api.type.TypeVariable;
import fiber.core.api.type.TypeVisitor;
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
import fiber.core.impl.type.base.OpaqueTypeImpl;

public class TypeVisitorBase implements TypeVisitor {
	/**
	 * Null until setBuildContext is called.
	 */
	protected BuildContext buildContext;
	
	public Object visitBooleanType(BooleanType booleanType) {
	    return null;
	}

	public Object visitCharType(CharType charType) {
	    return null;
	}

	public Object visitDateType(DateType dateType) {
	    return null;
	}

	/**
	 * The numeric types shown dispatch to visitDoubleType, visitFloatType, visitIntegerType and
	 * visitLongType, so overriding only this method does not catch them.
	 */
	public Object visitNumericType(AbstractNumericType numericType) {
	    return null;
	}

	public Object visitDoubleType(DoubleType doubleType) {
		return null;
	}

	public Object visitFloatType(FloatType floatType) {
		return null;
	}

	public Object visitIntegerType(IntegerType integerType) {
		return null;
	}

	public Object visitLongType(LongType longType) {
		return null;
	}

	public Object visitOpaqueType(OpaqueTypeImpl opaqueType) {
	    return null;
	}

	public Object visitStringType(StringType stringType) {
	    return null;
	}

	public Object visitVoidType(VoidType voidType) {
	    return null;
	}

	public Object visitBlobType(BlobType blobType) {
        return null;
    }

	public Object visitEntity(Entity entity) {
        return null;
    }

	public Object visitCollectionType(CollectionType collectionType) {
	    // Recurse into the element type so nested types, e.g. a collection of collections, are
	    // visited too; the child's result is dropped.
	    collectionType.getElementType().accept(this);
	    return null;
	}

	public Object visitFunctionType(FunctionType functionType) {
	    // Parameters are visited in declared order, then the return type.
	    for (Type paramType : functionType.getParameterTypes()) {
	        paramType.accept(this);
	    }
	    functionType.getReturnType().accept(this);
	    return null;
	}

	public Object visitMethodType(MethodType methodType) {
	    // The owning entity is visited first, then the parameters, then the return type.
	    methodType.getEntity().accept(this);
	    for (Type paramType : methodType.getParameterTypes()) {
	        paramType.accept(this);
	    }
	    methodType.getReturnType().accept(this);
	    return null;
	}

	public Object visitTypeVariable(TypeVariable typeVariable) {
	    return null;
	}

	public BuildContext getBuildContext() {
		return buildContext;
	}

	public void setBuildContext(BuildContext buildContext) {
		this.buildContext = buildContext;
	}
}
