/*
 * Entity child that carries a name, shared by Property and Method.
 */
package fiber.core.api.entity;

public interface NamedEntityChild extends EntityChild {

  String getName();
}
