package fiber.core.api.type.base;

import fiber.core.api.type.Type;

import java.util.Collection;

/**
 * Factory of types corresponding to standard Java primitive types.
 * 
 */
public interface BaseTypes {

	/**
	 * Retrieves the base opaque type.
	 * 
	 * @returns The base opaque type.
	 */
	public OpaqueType getOpaqueType();

	/**
	 * Retrieves the base void type.
	 * 
	 * @returns The base void type.
	 */
	public VoidType getVoidType();
	
	/**
	 * Retrieves the base boolean type.
	 * 
	 * @return The base boolean type.
	 */
	public BooleanType getBooleanType();

	/**
	 * Retrieves the base integer type.
	 * 
	 * @return The base integer type.
	 */
	public IntegerType getIntegerType();

	/**
	 * Retrieves the base long type.
	 * 
	 * @return The base long type.
	 */
	public LongType getLongType();

	/**
	 * Retrieves the base float type.
	 * 
	 * @return The base float type.
	 */
	public FloatType getFloatType();

	/**
	 * Retrieves the base character type.
	 * 
	 * @return The base character type.
	 */
	public CharType getCharType();

	/**
	 * Retrieves the base double type.
	 * 
	 * @return The base double type.
	 */
	public DoubleType getDoubleType();

	/**
	 * Retrieves the base string type.
	 * 
	 * @return The base string type.
	 */
	public StringType getStringType();

	/**
	 * Retrieves the base date type.
	 * 
	 * @return The base date type.
	 */
	public DateType getDateType();
	
	/**
	 * Retrieves the base blob type.
	 * 
	 * @return The base blob type.
	 */
	public BlobType getBlobType();

	/**
	 * Looks up a type.
	 * 
	 * @param typeName The name of the type to fetch.
	 * @return The type matching the given name.
	 */
	public Type getType(String typeName);

	/**
	 * Retrieves all types.
	 * 
	 * @return A collection of all types.
	 */
	public Collection<Type> getAllTypes();
}
