/*
 * Entity child that names another entity and gives access to that Entity.
 */
package fiber.core.api.entity;

public interface Inline extends EntityChild {

  String getEntityName();

  Entity getEntity();
}
