package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;
import fiber.core.impl.term.TermDumper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link SwitchTerm}.
 */
public class SwitchTermImpl extends AbstractTerm implements SwitchTerm {
    /** The selector term. */
    private final Term selectorTerm;

    /** The cases. */
    private final List<SwitchCase> cases;

    /** The term under default. */
    private Term defaultTerm;

    /** "Compiled" map from selector literal values to cases. */
    private final Map<Literal, SwitchCase> caseMap;

    /**
     * If set to false in {@link #getCalculatedTypeNoDefaultCheck(fiber.core.api.scope.Resolver, fiber.core.api.BuildContext)},
     * no errors are reported if the default term is missing.
     */
    private boolean enforceDefault;

    /**
     * Creates a switch term.
     * @param location the location of the term in the source code; may not be null.
     * @param selectorTerm the selector term; may not be null.
     * @param cases the cases; may not be null.
     * @param defaultTerm the term evaluated in the default case; may be null, if and only if the set of cases match all possible
     *        selector term values.
     */
    public SwitchTermImpl(Location location, Term selectorTerm, Collection<SwitchCase> cases, Term defaultTerm) {
        super(location);
        this.selectorTerm = selectorTerm;
        // A List argument is kept by reference, so later addCase calls change the caller's list.
        this.cases = cases instanceof List ? (List<SwitchCase>) cases : new ArrayList<SwitchCase>(cases);
        this.defaultTerm = defaultTerm;
        // Insertion order keeps the case map in source order of the cases.
        caseMap = new LinkedHashMap<Literal, SwitchCase>();
        enforceDefault = true;
    }

    /**
     * Creates a switch term without cases.
     * @param location the location of the term in the source code; may not be null.
     * @param selectorTerm the selector term; may not be null.
     */
    public SwitchTermImpl(Location location, Term selectorTerm) {
        this(location, selectorTerm, new ArrayList<SwitchCase>(), null);
    }

    /** {@inheritDoc} */
    public Term getSelectorTerm() {
        return selectorTerm;
    }

    /** {@inheritDoc} */
    public Collection<SwitchCase> getCases() {
        return cases;
    }

    /** {@inheritDoc} */
    public Map<Literal, SwitchCase> getCaseMap() {
        return caseMap;
    }

    /** {@inheritDoc} */
    public void addCase(SwitchCase switchCase) {
        if (isTyped()) {
            throw new IllegalStateException("already typed");
        }
        cases.add(switchCase);
    }

    /** {@inheritDoc} */
    public boolean hasDefaultTerm() {
        return defaultTerm != null;
    }

    /** {@inheritDoc} */
    public Term getDefaultTerm() {
        return defaultTerm;
    }

    /** {@inheritDoc} */
    public void setDefaultTerm(Term defaultTerm) {
        if (isTyped()) {
            throw new IllegalStateException("already typed");
        }
        this.defaultTerm = defaultTerm;
    }

    /** {@inheritDoc} */
    public Type getCalculatedTypeNoDefaultCheck(Resolver resolver, BuildContext buildContext) {
        // The flag is restored only if getCalculatedType returns normally; an exception leaves
        // default checking turned off.
        enforceDefault = false;
        Type resultType = getCalculatedType(resolver, buildContext);
        enforceDefault = true;
        return resultType;
    }

    /** {@inheritDoc} */
    public boolean needsDefault() {
        // This compares the number of cases and not the distinct values, so duplicate selectors
        // can make a switch look complete while a value is still uncovered.
        return !selectorTerm.getType().isFiniteType()
                || cases.size() < selectorTerm.getType().getCardinality();
    }

    /**
     * Ensures that the switch case definitions are consistent.
     * <ul>
     * <li>The selector literal values for each case must be type-compatible with the selector term type</li>
     * <li>Each selector literal value must appear in only one case</li>
     * <li>The case result terms and the default term must be type-compatible to the result term type</li>
     * <li>The presence or absence of a default term must be consistent with the selector term type and the case definitions</li>
     * </ul>
     * @return the common super type of all case result types and the default term result types
     */
    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        buildContext.pushErrorCount();
        // The map is rebuilt on every calculation, so a repeated calculation does not report every
        // case as a duplicate.
        caseMap.clear();
        selectorTerm.calculateType(resolver, buildContext);

        Type resultType = null;
        for (SwitchCase switchCase : cases) {
            resultType = calculateCaseType(resolver, buildContext, switchCase, resultType);
        }

        resultType = calculateDefaultTermType(resolver, buildContext, resultType);

        // Errors from the selector, the cases and the default all cancel the result, even when a
        // result type was found.
        if (buildContext.popErrorCount() != 0) {
            return null;
        }
        // Bodies are coerced once the common type is final, so those before a widening step
        // match it too.
        for (SwitchCase switchCase : cases) {
            if (switchCase.getBody().isTyped()) {
                switchCase.setBody(switchCase.getBody().asType(resultType));
            }
        }
        return resultType;
    }

    /**
     * Checks the selector value of a case, registers it in the case map and merges the case body type
     * into the result type collected so far.
     * @return the common result type including this case
     */
    protected Type calculateCaseType(Resolver resolver, BuildContext buildContext, SwitchCase switchCase,
            Type switchResultType) {
        Literal caseSelectorValue = switchCase.getSelectorValue();
        // A selector literal that cannot be typed is neither checked nor registered, but its body
        // is still typed.
        if (caseSelectorValue.calculateType(resolver, buildContext)) {
            Type commonType = caseSelectorValue.getType().getCommonCoercion(
                    selectorTerm.getType());
            if (commonType == null) {
                buildContext
                        .error(
                                caseSelectorValue.getLocation(),
                                "case selector value \"{0}\" is not type-compatible with switch selector term \"{1}\" of type \"{2}\"",
                                TermDumper.dump(caseSelectorValue), TermDumper.dump(selectorTerm),
                                selectorTerm.getType().getExpression());
            } else if (caseMap.keySet().contains(caseSelectorValue)) {
                buildContext
                        .error(
                                caseSelectorValue.getLocation(),
                                "selector value \"{0}\" appears in more than one case",
                                TermDumper.dump(caseSelectorValue));
            } else {
                caseMap.put(caseSelectorValue, switchCase);
            }
        }
        // calculate type of case result
        Term caseBody = switchCase.getBody();
        if (caseBody.calculateType(resolver, buildContext)) {
            // determine common super type of result types
            if (switchResultType == null) {
                switchResultType = caseBody.getType();
            } else {
                Type commonType = switchResultType.getCommonCoercion(caseBody.getType());
                if (commonType == null) {
                    buildContext
                            .error(
                                    caseBody.getLocation(),
                                    "case result type \"{0}\" is incompatible with ambient result type \"{1}\"",
                                    caseBody.getType().getExpression(), switchResultType.getExpression());
                } else {
                    switchResultType = commonType;
                }
            }
        }
        return switchResultType;
    }

    /**
     * Reports a missing default term if required, or merges the default term type into the result type
     * collected so far.
     * @return the common result type including the default term
     */
    protected Type calculateDefaultTermType(Resolver resolver, BuildContext buildContext, Type switchResultType) {
        // With no default, completeness is only checked when it is enforced;
        // getCalculatedTypeNoDefaultCheck turns this check off.
        if (defaultTerm == null) {
            if (enforceDefault) {
                // check if set of cases is complete
                if (!selectorTerm.getType().isFiniteType()) {
                    buildContext
                            .error(location, "switch term over selector type \"{0}\" requires a default case",
                                    selectorTerm.getType().getExpression());
                } else if (cases.size() < selectorTerm.getType().getCardinality()) {
                    buildContext
                            .error(
                                    location,
                                    "switch term over selector type \"{0}\" requires either a complete set of cases or a default case",
                                    selectorTerm.getType().getExpression());
                }
            }
        } else {
            // determine common super type of result types
            if (defaultTerm.calculateType(resolver, buildContext)) {
                if (switchResultType == null) {
                    switchResultType = defaultTerm.getType();
                } else {
                    Type commonType = switchResultType.getCommonCoercion(defaultTerm.getType());
                    if (commonType == null) {
                        buildContext
                                .error(
                                        defaultTerm.getLocation(),
                                        "case result type \"{0}\" is incompatible with ambient result type \"{1}\"",
                                        defaultTerm.getType().getExpression(), switchResultType.getExpression());
                    } else {
                        switchResultType = commonType;
                        // The default term is replaced by its coerced form, so later calls to
                        // getDefaultTerm return the wrapped term.
                        defaultTerm = defaultTerm.asType(switchResultType);
                    }
                }
            }
        }
        return switchResultType;
    }

    /** Calls {@link TermVisitor#visitSwitchTerm(SwitchTerm)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitSwitchTerm(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SwitchTermImpl that = (SwitchTermImpl) o;

        // The case map and the flag are left out, so equality depends only on the selector, the
        // cases and the default.
        if (cases != null ? !cases.equals(that.cases) : that.cases != null) {
            return false;
        }
        if (defaultTerm != null ? !defaultTerm.equals(that.defaultTerm) : that.defaultTerm != null) {
            return false;
        }
        if (selectorTerm != null ? !selectorTerm.equals(that.selectorTerm) : that.selectorTerm != null) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = selectorTerm != null ? selectorTerm.hashCode() : 0;
        result = 31 * result + (cases != null ? cases.hashCode() : 0);
        result = 31 * result + (defaultTerm != null ? defaultTerm.hashCode() : 0);
        return result;
    }
}
