/*
 * Scope subtype for services that adds no members to Scope.
 */
package fiber.core.api.scope;

public interface ServiceScope extends Scope {
}
