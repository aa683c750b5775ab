/*
 * Serves as the registry of built-in base types, exposing each singleton through a typed getter
 * and by its expression text. The static fields take each type class's shared instance, and a
 * static initializer keys them in a LinkedHashMap by getExpression(), so getType finds a type by
 * its written name and getAllTypes yields them in registration order, opaque first and blob last.
 * The registry is itself a singleton reached through getInstance, and the map is static and filled
 * once when the class loads.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.type.base.BlobType;
import fiber.core.api.type.base.BooleanType;
import fiber.core.api.type.base.CharType;
import fiber.core.api.type.base.DateType;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.api.type.base.OpaqueType;
import fiber.core.api.type.base.StringType;
import fiber.core.api.type.base.VoidType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseTypesImpl implements BaseTypes {
	/**
	 * Created before the type fields below are assigned; the implicit constructor reads none of
	 * them, and the getters read them only after class initialization finishes.
	 */
	private static final BaseTypesImpl INSTANCE = new BaseTypesImpl();
	
	private static final OpaqueType OPAQUE_TYPE = OpaqueTypeImpl.getInstance();
	private static final VoidType VOID_TYPE = VoidTypeImpl.getInstance();
	private static final BooleanType BOOLEAN_TYPE = BooleanTypeImpl.getInstance();
	private static final IntegerType INTEGER_TYPE = IntegerTypeImpl.getInstance();
	private static final LongType LONG_TYPE = LongTypeImpl.getInstance();
	private static final FloatType FLOAT_TYPE = FloatTypeImpl.getInstance();
	private static final DoubleType DOUBLE_TYPE = DoubleTypeImpl.getInstance();
	private static final CharType CHAR_TYPE = CharTypeImpl.getInstance();
	private static final StringType STRING_TYPE = StringTypeImpl.getInstance();
	private static final DateType DATE_TYPE = DateTypeImpl.getInstance();
	private static final BlobType BLOB_TYPE = BlobTypeImpl.getInstance();

	/**
	 * Keys are each type's getExpression() text; insertion order fixes the order of getAllTypes,
	 * and a repeated expression would overwrite the earlier entry.
	 */
	private static final Map<String,Type> typeMap = new LinkedHashMap<String, Type>();
	static {
		typeMap.put(OPAQUE_TYPE.getExpression(), OPAQUE_TYPE);
		typeMap.put(VOID_TYPE.getExpression(), VOID_TYPE);
		typeMap.put(BOOLEAN_TYPE.getExpression(), BOOLEAN_TYPE);
		typeMap.put(INTEGER_TYPE.getExpression(), INTEGER_TYPE);
		typeMap.put(LONG_TYPE.getExpression(), LONG_TYPE);
		typeMap.put(FLOAT_TYPE.getExpression(), FLOAT_TYPE);
		typeMap.put(DOUBLE_TYPE.getExpression(), DOUBLE_TYPE);
		typeMap.put(CHAR_TYPE.getExpression(), CHAR_TYPE);
		typeMap.put(STRING_TYPE.getExpression(), STRING_TYPE);
		typeMap.put(DATE_TYPE.getExpression(), DATE_TYPE);
		typeMap.put(BLOB_TYPE.getExpression(), BLOB_TYPE);
	}

	public OpaqueType getOpaqueType() {
		return OPAQUE_TYPE;
	}

	public VoidType getVoidType() {
		return VOID_TYPE;
	}

	public BooleanType getBooleanType() {
		return BOOLEAN_TYPE;
	}

	public IntegerType getIntegerType() {
		return INTEGER_TYPE;
	}

	public LongType getLongType() {
		return LONG_TYPE;
	}

	public FloatType getFloatType() {
		return FLOAT_TYPE;
	}
	
	public CharType getCharType() {
		return CHAR_TYPE;
	}

	public DoubleType getDoubleType() {
		return DOUBLE_TYPE;
	}

	public StringType getStringType() {
		return STRING_TYPE;
	}

	public DateType getDateType() {
		return DATE_TYPE;
	}

	public BlobType getBlobType() {
		return BLOB_TYPE;
	}
	
	public Type getType(String name) {
		// Returns null for an unknown name; matching is exact and case-sensitive, as for any
		// String key.
		return typeMap.get(name);
	}
	
	public static BaseTypesImpl getInstance() {
		return INSTANCE;
	}

	public Collection<Type> getAllTypes() {
		// Returns the map's live values view, not a copy, so a removal through it changes the
		// registry.
		return typeMap.values();
	}
}
