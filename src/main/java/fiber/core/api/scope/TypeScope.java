/*
 * Scope created for a type, exposing that type through getType.
 */
package fiber.core.api.scope;

import fiber.core.api.type.Type;

public interface TypeScope extends Scope {

  Type getType();
}
