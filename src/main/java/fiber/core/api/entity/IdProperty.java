/*
 * Marker subtype of DataProperty with no added members, which Entity lists and looks up
 * separately.
 */
package fiber.core.api.entity;

public interface IdProperty extends DataProperty {
}
