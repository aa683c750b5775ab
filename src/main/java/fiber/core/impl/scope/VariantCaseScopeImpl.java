/*
 * Scope that only records a variant case. Every name lookup falls back to AbstractScope and
 * returns null, and it does not block.
 */
package fiber.core.impl.scope;

import fiber.core.api.entity.VariantCase;
import fiber.core.api.scope.VariantCaseScope;

public class VariantCaseScopeImpl extends AbstractScope implements VariantCaseScope {
	protected final VariantCase variantCase;

	public VariantCaseScopeImpl(VariantCase variantCase) {
	    this.variantCase = variantCase;
	}

	@Override
	public VariantCase getVariantCase() {
		return variantCase;
	}
}
