/*
 * A collection type with an element type and an optional fixed size, read through isFixedSize and
 * getFixedSize.
 */
package fiber.core.api.type;

public interface CollectionType extends Type
{
    Type getElementType();

    boolean isFixedSize();

    int getFixedSize();
}
