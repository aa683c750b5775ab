/*
 * Entity child that is also a Function, carrying a method signature.
 */
package fiber.core.api.entity;

import fiber.core.api.service.Function;
import fiber.core.api.type.MethodType;

public interface Method extends Function, NamedEntityChild {

  MethodType getSignature();
}
