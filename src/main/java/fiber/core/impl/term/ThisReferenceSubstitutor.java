/*
 * Replaces every this reference in a term with one given term, using the inherited rebuild so only
 * the ancestors of each occurrence are recreated.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.ThisReference;

public class ThisReferenceSubstitutor extends TermSubstitutorBase
{
    protected Term thisRefSubst;

    public ThisReferenceSubstitutor(Resolver resolver)
    {
        super(resolver);
    }

    public Term subst(Term term, Term thisRefSubst, BuildContext buildContext)
    {
        this.thisRefSubst = thisRefSubst;

        return super.subst(term, buildContext);
    }

    @Override
    public Object visitThisReference(ThisReference thisReference)
    {
        // The same object is inserted at each occurrence.
        return thisRefSubst;
    }

}
