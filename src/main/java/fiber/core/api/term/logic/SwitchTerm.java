/*
 * Models a switch as a selector term and cases added one by one through addCase. The cases can be
 * read either as a collection or as a map keyed by each case's literal. A default term may be
 * absent, which hasDefaultTerm reports, and it can be set later.
 */
package fiber.core.api.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.Type;

import java.util.Collection;
import java.util.Map;

public interface SwitchTerm extends Term
{
    Term getSelectorTerm();

    Collection<SwitchCase> getCases();

    Map<Literal, SwitchCase> getCaseMap();

    void addCase(SwitchCase caze);

    boolean hasDefaultTerm();

    Term getDefaultTerm();

    void setDefaultTerm(Term defaultTerm);

    Type getCalculatedTypeNoDefaultCheck( Resolver resolver, BuildContext buildContext );

    boolean needsDefault();
}
