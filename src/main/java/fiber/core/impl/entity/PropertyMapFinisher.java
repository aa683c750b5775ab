/*
 * Checks and merges an entity's property declarations after parsing, visiting each child of the
 * entity once through finish(). A declaration that is not the entry in the entity's property map
 * is matched against that entry. It is reported as a duplicate, as incompatible or as hidden, or
 * else its guard is ORed into the map entry's guard. Inside a variant, each case's properties
 * first get the case test ANDed into their guards. Their derived values and style aspects are then
 * gathered into switch terms on the variant's selector, which are completed with type default
 * values once all cases are seen.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.term.logic.TermLogic;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyMapFinisher implements EntityChildVisitor
{
    public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";
    private final Entity entity;
    private final Resolver resolver;
    private final TermFactory termFactory;
    private final TermLogic termLogic;
    private final BuildContext buildContext;
    /**
     * Maps a property name to the case in which the map's own declaration was visited; a null
     * value means it was seen outside any variant, which containsKey still distinguishes from
     * never seen.
     */
    private final Map<String, VariantCase> firstSeenPropertyCases;
    /**
     * Non-null only while visitVariant runs; style combination and switch building depend on it.
     */
    private Variant currentVariant;
    private VariantCase currentCase;
    /**
     * Keyed by object identity, so two derived properties that compare equal still get separate
     * switch terms; cleared at the start of each variant.
     */
    private final IdentityHashMap<DerivedProperty,SwitchTerm> combinedPropertyTerms;
    /**
     * Property name to aspect key (mask type, or message name plus "_" plus attribute) to the
     * switch term shared with that property's style.
     */
    private final Map<String,Map<String,SwitchTerm>> combinedStyleTerms;


    public PropertyMapFinisher(Entity entity, Resolver resolver, BuildContext buildContext)
    {
        this.entity = entity;
        this.resolver = resolver;
        this.termFactory = resolver.getTermFactory();
        this.termLogic = new TermLogic(resolver);
        this.buildContext = buildContext;
        this.firstSeenPropertyCases = new HashMap<String, VariantCase>();
        this.combinedPropertyTerms = new IdentityHashMap<DerivedProperty, SwitchTerm>();
        this.combinedStyleTerms = new HashMap<String,Map<String,SwitchTerm>>();
    }


    /**
     * Entry point; the visitor return values are ignored, and the seen-map is cleared so a second
     * call does not report every property as a duplicate.
     */
    public void finish()
    {
        firstSeenPropertyCases.clear();
        for (EntityChild child : entity.getChildList())
        {
            child.accept(this);
        }
    }


    public Object visitDataProperty(DataProperty dataProperty)
    {
        // Whichever declaration the entity's map holds for this name acts as the merge target for
        // all others.
        Property mapProperty = entity.getPropertyMap().get(dataProperty.getName());
        if (mapProperty != dataProperty)
        {
            // Same guard, or both unguarded, means two declarations apply under the same
            // condition.
            if (guardsEqual(dataProperty, mapProperty))
            {
                duplicatePropertyError(dataProperty, mapProperty);
            }
            else if (!dataProperty.equalsModuloTermsAndStyles(mapProperty))
            {
                propertyCompatibilityError(dataProperty, mapProperty);
            }
            else
            {
                // Data properties carry no value term, so the result saying whether values need
                // merging is not used.
                combineGuardTerms(dataProperty, mapProperty);
            }
        }
        else if (firstSeenPropertyCases.containsKey(dataProperty.getName()))
        {
            duplicatePropertyError(dataProperty, mapProperty);
        }
        else
        {
            firstSeenPropertyCases.put(dataProperty.getName(), currentCase);
        }

        // Style merging runs for the map's own declaration too, so its case also gets an entry in
        // the style switch terms.
        if (currentVariant != null)
        {
            combineStyleAspects(dataProperty, mapProperty);
        }

        return null;
    }


    private void duplicatePropertyError(Property newProperty, Property existingProperty)
    {
        buildContext.error(newProperty.getLocation(), "property \"{0}\" has already been declared in this scope, at {1}", newProperty.getName(), existingProperty.getLocation());
    }


    private void propertyCompatibilityError(Property newProperty, Property existingProperty)
    {
        buildContext.error(newProperty.getLocation(), "declaration of property \"{0}\" is incompatible with previous declaration ({1})", newProperty.getName(), existingProperty.getLocation().toString());
    }


    private boolean guardsEqual(Property p, Property q)
    {
        // An unguarded p equals only an unguarded q; otherwise the guard terms are compared with
        // equals.
        return p.hasGuard() ? p.getGuardTerm().equals(q.getGuardTerm()) : !q.hasGuard();
    }


    private boolean guardImplies(Property p, Property q)
    {
        if (buildContext.isDebug())
        {
            buildContext.debug("guardImplies[{0} ({1}), {2} ({3})]",
                    p.getName(), p.getLocation(),
                    q.getName(), q.getLocation());
        }

        // An unguarded q is implied by anything; an unguarded p implies only an unguarded q;
        // otherwise the implication is decided by TermLogic.
        return !q.hasGuard() || (p.hasGuard() && termLogic.implies(p.getGuardTerm(), q.getGuardTerm(), buildContext));
    }


    /**
     * @return true if the caller needs to call {@link #combineValueTerms} as well (only relevant for derived properties).
     */
    private boolean combineGuardTerms(Property newProperty, Property existingProperty)
    {
        // If one guard implies the other, the declaration with the narrower guard can never be
        // chosen, so it is reported as hidden and nothing is merged.
        if (guardImplies(newProperty, existingProperty))
        {
            hiddenPropertyError(newProperty, existingProperty);
        }
        else if (guardImplies(existingProperty, newProperty))
        {
            hiddenPropertyError(existingProperty, newProperty);
        }
        else
        {
            // Both guards are non-null here, because an unguarded side would have made one of the
            // implications above true.
            Term existingGuardTerm = existingProperty.getGuardTerm();
            Term newGuardTerm = newProperty.getGuardTerm();
            Term guardTerm = termFactory.newOrTerm(newGuardTerm.getLocation(), existingGuardTerm, newGuardTerm);

            existingProperty.setGuardTerm(guardTerm);
            return true;
        }

        return false;
    }


    /**
     * Callers reach this only inside a variant, because the switch terms built below read
     * currentVariant.
     */
    private void combineStyleAspects(Property newProperty, Property existingProperty)
    {
        Style newStyle = newProperty.getStyle();
        Style existingStyle = existingProperty.getStyle();

        if (newStyle != null)
        {
            // The existing property adopts the new style object, so the later calls update a style
            // that both properties share.
            if (existingStyle == null)
            {
                existingProperty.setStyle(newStyle);
                existingStyle = newStyle;
            }

            // Validations are copied only between distinct style objects, so a shared style does
            // not get its own validations added twice.
            if (newStyle != existingStyle)
            {
                combineStyleValidations(newStyle, existingStyle);
            }

            combineStyleMasks(newProperty, newStyle, existingStyle);
            combineStyleMessages(newProperty, newStyle, existingStyle);
        }
    }


    private void combineStyleMessages(Property newProperty, Style newStyle, Style existingStyle)
    {
        for (LocalizeableStyleMessage message : newStyle.getMessageAspects().values())
        {
            combineStyleMessageAspect(newProperty, existingStyle, message, "key");
            combineStyleMessageAspect(newProperty, existingStyle, message, "text");
            combineStyleMessageAspect(newProperty, existingStyle, message, "bundle");
            combineStyleMessageAspect(newProperty, existingStyle, message, "tokens");
        }
    }


    /**
     * For a message named m and attribute "text", the key is "m_text"; the attribute is skipped
     * when this message does not set it.
     */
    private void combineStyleMessageAspect(Property newProperty, Style existingStyle, LocalizeableStyleMessage message, String attributeName)
    {
        String mapKey = message.getName() + "_" + attributeName;

        if (message.getAttributeTerm(attributeName) != null)
        {
            SwitchTerm combinedTerm = getCombinedStyleTermsForProperty(newProperty).get(mapKey);
            // A switch term is attached to the existing style only when it is first created; later
            // cases add to the same object, so the style already sees them.
            boolean needUpdate = (combinedTerm == null);
            Term newTerm = message.getAttributeTerm(attributeName);

            combinedTerm = combineStyleTerms(combinedTerm, newTerm);

            if (needUpdate)
            {
                existingStyle.setAspectTerm(message.getName(), attributeName, combinedTerm, message);
                getCombinedStyleTermsForProperty(newProperty).put(mapKey, combinedTerm);
            }
        }
    }


    /**
     * Edit and display masks are handled alike, each keyed by its mask type, so two masks with the
     * same type would share one switch term.
     */
    private void combineStyleMasks(Property newProperty, Style newStyle, Style existingStyle)
    {
        if (newStyle.getEditMask() != null)
        {
            String mapKey = newStyle.getEditMask().getMaskType();
            SwitchTerm combinedTerm = getCombinedStyleTermsForProperty(newProperty).get(mapKey);
            boolean needUpdate = (combinedTerm == null);
            Term newTerm = newStyle.getEditMask().getMaskTerm();

            combinedTerm = combineStyleTerms(combinedTerm, newTerm);

            if (needUpdate)
            {
                if (existingStyle.getEditMask() != null)
                {
                    existingStyle.getEditMask().setMaskTerm(combinedTerm);
                }
                else
                {
                    // The new mask object is moved onto the existing style and then has its term
                    // replaced by the switch.
                    existingStyle.setEditMask(newStyle.getEditMask());
                    existingStyle.getEditMask().setMaskTerm(combinedTerm);
                }

                getCombinedStyleTermsForProperty(newProperty).put(mapKey, combinedTerm);
            }
        }

        if (newStyle.getDisplayMask() != null)
        {
            String mapKey = newStyle.getDisplayMask().getMaskType();
            SwitchTerm combinedTerm = getCombinedStyleTermsForProperty(newProperty).get(mapKey);
            boolean needUpdate = (combinedTerm == null);
            Term newTerm = newStyle.getDisplayMask().getMaskTerm();

            combinedTerm = combineStyleTerms(combinedTerm, newTerm);

            if (needUpdate)
            {
                if (existingStyle.getDisplayMask() != null)
                {
                    existingStyle.getDisplayMask().setMaskTerm(combinedTerm);
                }
                else
                {
                    existingStyle.setDisplayMask(newStyle.getDisplayMask());
                    existingStyle.getDisplayMask().setMaskTerm(combinedTerm);
                }

                getCombinedStyleTermsForProperty(newProperty).put(mapKey, combinedTerm);
            }
        }
    }


    private void combineStyleValidations(Style newStyle, Style existingStyle)
    {
        for (Validation validation : newStyle.getValidations())
        {
            existingStyle.addValidation(validation);
        }
    }


    /**
     * Each call contributes the current case's value: a default case sets the switch default, any
     * other case adds an arm for its selector literal.
     */
    private SwitchTerm combineStyleTerms(SwitchTerm combinedTerm, Term newTerm)
    {
        if (combinedTerm == null)
        {
            combinedTerm = termFactory.newSwitchTerm(currentVariant.getLocation(), currentVariant.getSelectorTerm());
        }

        if (currentCase instanceof VariantDefault)
        {
            combinedTerm.setDefaultTerm(newTerm);
        }
        else
        {
            combinedTerm.addCase(termFactory.newSwitchCase(currentCase.getSelectorValue(), newTerm));
        }

        return combinedTerm;
    }


    /**
     * Creates the per-property map on first use; it is cleared, not removed, when a new variant
     * starts.
     */
    private Map<String,SwitchTerm> getCombinedStyleTermsForProperty(Property property)
    {
        Map<String,SwitchTerm> combinedTerms = combinedStyleTerms.get(property.getName());
        if (combinedTerms == null)
        {
            combinedTerms = new HashMap<String,SwitchTerm>();
            combinedStyleTerms.put(property.getName(), combinedTerms);
        }
        return combinedTerms;
    }


    private void hiddenPropertyError(Property hiddenProperty, Property hidingProperty)
    {
        buildContext.error(hiddenProperty.getLocation(), "declaration of property \"{0}\" is hidden by declaration at {1}", hiddenProperty.getName(), hidingProperty.getLocation());
    }


    public Object visitIdProperty(IdProperty idProperty)
    {
        return visitDataProperty(idProperty);
    }


    public Object visitVersionProperty(VersionProperty versionProperty)
    {
        return visitDataProperty(versionProperty);
    }


    /**
     * Same checks as for data properties, but when guards are merged the value terms must be
     * merged as well.
     */
    public Object visitDerivedProperty(DerivedProperty derivedProperty)
    {
        Property mapProperty = entity.getPropertyMap().get(derivedProperty.getName());
        if (mapProperty != derivedProperty)
        {
            if (guardsEqual(derivedProperty, mapProperty))
            {
                duplicatePropertyError(derivedProperty, mapProperty);
            }
            else if (!derivedProperty.equalsModuloTermsAndStyles(mapProperty))
            {
                propertyCompatibilityError(derivedProperty, mapProperty);
            }
            else if (combineGuardTerms(derivedProperty, mapProperty))
            {
                // The cast holds because equalsModuloTermsAndStyles has accepted the map property
                // as compatible.
                combineValueTerms(derivedProperty, (DerivedProperty) mapProperty);
            }
        }
        else if (firstSeenPropertyCases.containsKey(derivedProperty.getName()))
        {
            duplicatePropertyError(derivedProperty, mapProperty);
        }
        else
        {
            firstSeenPropertyCases.put(derivedProperty.getName(), currentCase);
        }

        if (currentVariant != null)
        {
            combineStyleAspects(derivedProperty, mapProperty);
        }

        return null;
    }


    /**
     * Assumes that a merged derived property is already been added to the
     * context when the parameters are valid. So if the context has no
     * terms for this derived property, a new switch term will be created
     * together with a case for the parameter property and a case for the
     * variant case where the derived property was first seen, or a default
     * when it was first seen outside any variant.
     */
    private void combineValueTerms(DerivedProperty overrideProperty, DerivedProperty mapProperty)
    {
        // For example, derived p declared with value a in case 1 and b in case 2 gives, on the
        // second visit, switch(selector){case 1: a; case 2: b}, which becomes the map property's
        // value.
        SwitchTerm combinedTerm = combinedPropertyTerms.get(mapProperty);
        if (combinedTerm == null)
        {
            combinedTerm = termFactory.newSwitchTerm(currentVariant.getLocation(), currentVariant.getSelectorTerm());

            VariantCase firstCase = firstSeenPropertyCases.get(mapProperty.getName());
            // A map property first seen outside any variant has no case, so its value becomes the
            // switch default.
            if (firstCase == null)
                combinedTerm.setDefaultTerm(mapProperty.getValueTerm());
            else
                combinedTerm.addCase(termFactory.newSwitchCase(firstCase.getSelectorValue(), mapProperty.getValueTerm()));

            // The map property's value is replaced with the switch, so later cases extend it in
            // place through combinedPropertyTerms.
            mapProperty.setValueTerm(combinedTerm);
            combinedPropertyTerms.put(mapProperty, combinedTerm);
        }

        if (currentCase instanceof VariantDefault)
        {
            combinedTerm.setDefaultTerm(overrideProperty.getValueTerm());
        }
        else
        {
            combinedTerm.addCase(termFactory.newSwitchCase(currentCase.getSelectorValue(), overrideProperty.getValueTerm()));
        }

        if (buildContext.isDebug())
        {
            buildContext.debug("* {0}: combined = {1}", mapProperty.getName(), TermDumper.dump(combinedTerm));
        }
    }


    public Object visitConstraint(Constraint constraint)
    {
        // A constraint goes through the same checks and value merging as a derived property.
        return visitDerivedProperty(constraint);
    }


    /**
     * Filters take no part in property merging.
     */
    public Object visitFilter(Filter filter)
    {
        return null;
    }


    public Object visitVariant(Variant variant)
    {
        trackVariant(variant);

        // Computed before the cases are processed, because processing adds the case test to every
        // case property's guard, and guarded properties never count as saturated.
        Collection<String> saturatedPropertyNames = getSaturatedPropertyNames(variant);

        // process case test terms:
        Term selectorTerm = variant.getSelectorTerm();
        for (VariantCase variantCase : variant.getCases())
        {
            // Cases whose equality test fails to type are skipped entirely, so their properties
            // are neither guarded nor merged.
            Term caseTest = termLogic.caseEqualityTest(variantCase.getLocation(), selectorTerm, variantCase.getSelectorValue(), buildContext);
            if (caseTest.isTyped())
            {
                processVariantCase(variantCase, caseTest);
            }
        }

        // process default test expression:
        VariantDefault variantDefault = variant.getDefault();
        if (variantDefault != null)
        {
            // The default test is built from the selector and the selector literals of all
            // declared cases.
            Term defaultTest = termLogic.switchDefaultTest(variantDefault.getLocation(), selectorTerm, variant.getCaseMap().keySet(), buildContext);
            if (defaultTest.isTyped())
            {
                processVariantCase(variantDefault, defaultTest);
            }
        }

        // Switch terms are completed only after every case and the default have added their arms.
        finishCombinedProperties(variant);
        // Runs after the cases, because merging during processing ORs guards onto the map
        // properties and would otherwise replace the cleared guards.
        finishSaturatedProperties(saturatedPropertyNames);
        finishStyleTerms(variant);

        // Reset so that properties visited after the variant are treated as declared outside any
        // variant.
        currentVariant = null;
        currentCase = null;

        return null;
    }


    private void trackVariant(Variant variant)
    {
        // Switch terms from an earlier variant must not receive arms from this one.
        combinedPropertyTerms.clear();
        for (Map<String,SwitchTerm> combinedStyleTermMap : combinedStyleTerms.values())
        {
            combinedStyleTermMap.clear();
        }
        currentVariant = variant;
    }


    private void trackVariantCase(VariantCase variantCase)
    {
        // The case must belong to the variant being visited, either as one of its cases or as its
        // default.
        assert((currentVariant != null) && (currentVariant.getCases().contains(variantCase) || currentVariant.getDefault().equals(variantCase)));
        currentCase = variantCase;
    }


    private void processVariantCase(VariantCase variantCase, Term caseTest)
    {
        // process properties:
        trackVariantCase(variantCase);
        for (Property property : variantCase.getPropertyMap().values())
        {
            // Guarding happens before accept, so the duplicate, hidden and compatibility checks
            // compare the case-qualified guards.
            addGuard(caseTest, property);

            if (property.getStyle() != null)
            {
                addStyleValidationGuard(caseTest, property.getStyle());                
            }

            property.accept(this);
        }
    }


    private void addStyleValidationGuard(final Term guard, Style style)
    {
        for (Validation validation : style.getValidations())
        {
            if (validation.getValidationTerm() == null)
            {
                // skip a validation without a validation term
                continue;
            }

            Term currentTerm = validation.getValidationTerm();
            // The validation becomes "not guard or test", so it can fail only when this case
            // applies.
            Term notGuard = termFactory.newNotTerm(validation.getLocation(), guard);
            Term combinedTerm = termFactory.newOrTerm(validation.getLocation(), notGuard, currentTerm);

            // Types are computed right away, because the combined term replaces the original
            // validation expression.
            combinedTerm.calculateType(resolver, buildContext);
            validation.setValidationExpression(combinedTerm);
        }
    }


    private void addGuard(Term guard, Property property)
    {
        // An existing guard is kept and ANDed with the case test; an unguarded property simply
        // takes the case test as its guard.
        if (property.hasGuard())
        {
            guard = termFactory.newAndTerm(property.getLocation(), guard, property.getGuardTerm());
            guard.calculateType(resolver, buildContext);
        }

        property.setGuardTerm(guard);
    }


    private void finishCombinedProperties(Variant variant)
    {
        for (DerivedProperty combinedProperty : combinedPropertyTerms.keySet())
        {
            finishCombinedProperty(variant, combinedProperty);
        }
    }


    private void finishStyleTerms(Variant variant)
    {
        for (Map.Entry<String,Map<String,SwitchTerm>> entry : combinedStyleTerms.entrySet())
        {
            String propertyName = entry.getKey();
            Map<String,SwitchTerm> propertySwitchTerms = entry.getValue();

            for (Map.Entry<String,SwitchTerm> termEntry : propertySwitchTerms.entrySet())
            {
                SwitchTerm switchTerm = termEntry.getValue();
                finishSwitchTerm(variant, switchTerm);

                if (buildContext.isDebug())
                {
                    buildContext.debug("* finished style switch term for property \"{0}\", attribute \"{1}\" = {2}",
                            propertyName, termEntry.getKey(), TermDumper.dump(switchTerm));
                }
            }
        }

    }


    private void finishCombinedProperty(Variant variant, DerivedProperty combinedProperty)
    {
        SwitchTerm switchTerm = (SwitchTerm) combinedProperty.getValueTerm();
        finishSwitchTerm(variant, switchTerm);

        if (buildContext.isDebug())
        {
            buildContext.debug("* {0}: finished = {1}", combinedProperty.getName(), TermDumper.dump(switchTerm));
        }
    }


    private void finishSwitchTerm(Variant variant, SwitchTerm switchTerm)
    {
        // The type is taken before the missing arms exist, skipping the default check that a
        // partly filled switch would fail.
        Type switchType = switchTerm.getCalculatedTypeNoDefaultCheck(resolver, buildContext);

        Map<Literal, SwitchCase> caseMap = switchTerm.getCaseMap();
        // For example, cases 1, 2 and 3 with only case 1 in the switch get arms 2 and 3 holding
        // the switch type's default value.
        for (VariantCase variantCase : variant.getCases())
        {
            Literal caseSelector = variantCase.getSelectorValue();

            if (!caseMap.containsKey(caseSelector))
            {
                Term defaultValue = getSwitchCaseDefaultValueTerm(switchType, variantCase.getLocation());
                if (defaultValue != null)
                {
                    switchTerm.addCase(termFactory.newSwitchCase(caseSelector, defaultValue));
                }
            }
        }

        // A default is added only when the switch has none and reports that it needs one; its
        // location is the variant default's if present, else the variant's.
        if ((switchTerm.getDefaultTerm() == null) && switchTerm.needsDefault())
        {
            VariantDefault variantDefault = variant.getDefault();
            Location location = (variantDefault != null) ? variantDefault.getLocation() : variant.getLocation();
            Term defaultValue = getSwitchCaseDefaultValueTerm(switchType, location);

            if (defaultValue != null)
            {
                switchTerm.setDefaultTerm(defaultValue);
            }
        }

        // Types the switch again now that its arms and default are complete.
        switchTerm.calculateType(resolver, buildContext);
    }


    private Term getSwitchCaseDefaultValueTerm(Type type, Location location)
    {
        // Returns null after reporting the error, and callers then skip adding the arm or the
        // default.
        Term defaultValue = type.getDefaultValue();
        if (defaultValue == null)
        {
            buildContext.error(location, "internal error building switch case default value term: no default value available for type \"{0}\"", type.getExpression());
        }
        return defaultValue;
    }


    private void finishSaturatedProperties(Collection<String> saturatedPropertyNames)
    {
        for (String name : saturatedPropertyNames)
        {
            // A saturated property applies under every selector value, so its case guard always
            // holds and is removed.
            entity.getProperty(name).setGuardTerm(null);
        }
    }


    private Collection<String> getSaturatedPropertyNames(Variant variant)
    {
        Type selType = variant.getSelectorTerm().getType();

        // Saturation needs a default, or a finite selector type with as many cases as it has
        // values; for a boolean selector that means two cases.
        if ((variant.getDefault() == null) && (!selType.isFiniteType() || (variant.getCases().size() != selType.getCardinality())))
        {
            return Collections.emptySet();
        }

        // The map stays null only when the variant has no cases and no default.
        Map<String,Property> saturatedPropertyMap = null;
        for (VariantCase variantCase : variant.getCases())
        {
            saturatedPropertyMap = updateSaturatedPropertyMap(saturatedPropertyMap, variantCase);
        }

        VariantDefault variantDefault = variant.getDefault();
        if (variantDefault != null)
        {
            saturatedPropertyMap = updateSaturatedPropertyMap(saturatedPropertyMap, variantDefault);
        }

        if (saturatedPropertyMap != null)
        {
            for (Property property : saturatedPropertyMap.values())
            {
                if (property != null)
                {
                    // A non-null entry means every case declared the property identically.
                    buildContext.info(property.getLocation(), "identical variant property declarations for \"{0}\" may be converted to a single invariant declaration", property.getName());
                }
            }

            return saturatedPropertyMap.keySet();
        }
        else
        {
            return Collections.emptySet();
        }
    }


    /**
     * Keeps the names declared unguarded in this case that were also kept by the earlier cases. A
     * name maps to its property while all declarations so far are equal, and to null once any
     * differ. On the first call, the case's own map acts as the earlier result.
     */
    private Map<String, Property> updateSaturatedPropertyMap(Map<String, Property> saturatedPropertyMap, VariantCase variantCase)
    {
        if (saturatedPropertyMap == null)
        {
            saturatedPropertyMap = variantCase.getPropertyMap();
        }

        // The shared empty map is immutable, so a LinkedHashMap replaces it before the first put.
        Map<String,Property> result = Collections.emptyMap();
        for (Property property : variantCase.getProperties())
        {
            if (!property.hasGuard() && saturatedPropertyMap.containsKey(property.getName()))
            {
                if (result.isEmpty())
                {
                    result = new LinkedHashMap<String,Property>();
                }

                Property mapProperty = saturatedPropertyMap.get(property.getName());
                if (mapProperty != null)
                {
                    // For a boolean selector with x declared unguarded in both cases, x stays
                    // mapped to its property only if both declarations are equal.
                    result.put(property.getName(), property.equals(mapProperty) ? mapProperty : null);
                }
                else
                {
                    // A null entry from an earlier mismatch stays null.
                    result.put(property.getName(), null);
                }
            }
        }

        return result;
    }


    /**
     * Only the inlined entity's properties are checked, as if declared directly here; its other
     * children are not visited.
     */
    public Object visitInline(Inline inline)
    {
        for (Property property : inline.getEntity().getPropertyMap().values())
        {
            property.accept(this);
        }
        return null;
    }


    public Object visitMethod(Method method)
    {
        // this visitor is not concerned with method declarations:
        return null;
    }
}
