/*
 * Supplies shared defaults for style children. The three kind queries answer false until a
 * subclass overrides one. Guard checking always succeeds: it marks the child as needing core
 * resolution and moves it to GUARDS_CHECKED.
 */
package fiber.core.impl.style;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.StyleChild;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.DeclarationState;

public abstract class AbstractStyleChild extends AbstractDeclaration implements StyleChild
{
    /**
     * Set by checkGuards only; it stays false from construction until guards are checked.
     */
    protected boolean requiresCoreResolution;

    public AbstractStyleChild (final Location location)
    {
        super (location);
        requiresCoreResolution = false;
    }

    public boolean isMask ()
    {
        return false;
    }

    public boolean isMessage ()
    {
        return false;
    }

    public boolean isValidation ()
    {
        return false;
    }

    @Override
    public boolean requiresCoreResolution ()
    {
        return requiresCoreResolution;
    }

    @Override
    public boolean checkGuards (final Resolver resolver, final BuildContext context)
    {
        // Guards may only be checked once terms are typed.
        assert termsTyped ();
        requiresCoreResolution = true;
        buildState = DeclarationState.GUARDS_CHECKED;
        return true;
    }
}
