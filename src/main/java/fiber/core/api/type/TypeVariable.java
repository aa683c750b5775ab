/*
 * A Type that also carries a string name.
 */
package fiber.core.api.type;

public interface TypeVariable extends Type
{
	String getName();
}
