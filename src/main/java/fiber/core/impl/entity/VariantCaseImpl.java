/*
 * Represents one case of a variant as an entity whose name is derived from the case's selector
 * expression. parseTerms turns that expression into a literal selector value and parses the case
 * body only if this step raised no errors. checkGuards then checks the guards of nested variants
 * and advances the build state only when no errors were raised. Equality compares the expression
 * always and the parsed literal only when resolution is included.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.impl.DeclarationState;

public class VariantCaseImpl extends EntityImpl implements VariantCase
{
    public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";
    protected final String selectorExpression;
    /**
     * Stays null until parseTerms succeeds, and also when the expression is not a literal.
     */
    protected Literal selectorValue;


    public VariantCaseImpl(Location location, String selectorExpression)
    {
        // The entity name wraps the expression, e.g. "case(1)", and so would not pass ordinary
        // name rules.
        super(location, "case(" + selectorExpression + ")", false);

        this.selectorExpression = selectorExpression;
    }


    public String getSelectorExpression()
    {
        return selectorExpression;
    }


    public Literal getSelectorValue()
    {
        return selectorValue;
    }


    @Override
    protected void validateName(BuildContext buildContext)
    {
        // bypass normal name checking
    }


    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        assert(structureBuilt());
        buildContext.pushErrorCount();

        // A null expression leaves selectorValue unset without raising an error.
        if (selectorExpression != null)
        {
            Term selectorTerm = resolver.parseTerm(selectorExpression, location, buildContext);
            if (selectorTerm != null)
            {
                if (selectorTerm.isLiteral())
                {
                    this.selectorValue = (Literal) selectorTerm;
                }
                else
                {
                    buildContext.error(getLocation(), "case value expression must be a literal constant");
                }
            }
        }

        // The body is parsed only when the selector raised no errors; otherwise termsParsed()
        // reports the failure.
        if (buildContext.popErrorCount() == 0)
        {
            super.parseTerms(resolver, buildContext);
        }

        return termsParsed();
    }


    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext)
    {
        assert(termsParsed());
        buildContext.pushErrorCount();

        // Nested variants are checked first; their errors are counted through the push/pop pair
        // and block the state change.
        for (Variant variant : getVariants())
        {
            variant.checkGuards(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0)
        {            
            // The build state is set to 6 when annotation validators still need to run and to 7
            // when there are none.
            buildState = (resolver.getModel().getAnnotationValidators().size() > 0) ? DeclarationState.CORE_RESOLUTION_COMPLETE : DeclarationState.RESOLVED;
        }

        return guardsChecked();
    }


    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitVariantCase(this);
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return equalsHelper((VariantCaseImpl) o, true);
    }


    @Override
    public boolean unresolvedEquals(Declaration o)
    {
        // Same as equals except that the parsed selector value is ignored, so it works before
        // parseTerms has run.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return equalsHelper((VariantCaseImpl) o, false);
    }


    protected boolean equalsHelper(VariantCaseImpl that, boolean includeResolution)
    {
        if (!super.equalsHelper(that, includeResolution))
            return false;
        if (includeResolution && (selectorValue != null ? !selectorValue.equals(that.selectorValue) : that.selectorValue != null))
            return false;
        if (selectorExpression != null ? !selectorExpression.equals(that.selectorExpression) : that.selectorExpression != null)
            return false;

        return true;
    }


    @Override
    public int hashCode()
    {
        // Hashes only the expression, which both equals and unresolvedEquals compare, so the hash
        // does not change when the selector value is parsed.
        int result = super.hashCode();
        result = 31 * result + (selectorExpression != null ? selectorExpression.hashCode() : 0);
        return result;
    }
}
