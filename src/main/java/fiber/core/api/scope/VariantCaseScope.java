/*
 * Scope created for one variant case, exposing that case.
 */
package fiber.core.api.scope;

import fiber.core.api.entity.VariantCase;

public interface VariantCaseScope extends Scope {

  VariantCase getVariantCase();
}
