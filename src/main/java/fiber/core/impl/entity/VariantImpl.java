/*
 * Holds a variant declaration: a selector expression, an ordered list of cases and an optional
 * default, and drives them through the staged build. buildStructure, parseTerms, typeTerms and
 * checkGuards must run in that order. Each one asserts the state left by the one before and
 * advances buildState only when its own stage reported no error. parseTerms also fills caseMap
 * from each successfully parsed case's selector literal. getSelectorServiceReferences becomes
 * usable once checkGuards has completed core resolution.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.term.PropertyRootCollector;
import fiber.core.impl.term.ServiceReferenceCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of Variant.
 *
 */
public class VariantImpl extends AbstractEntityChild
  implements Variant
{
  public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";

  // state
  private final String selectorExpression;
  /**
   * Kept in insertion order; comparing without resolution matches cases position by position, so
   * reordering the cases makes two variants unequal.
   */
  private final List<VariantCase> cases;
  /**
   * Null when no default was set; every build stage and the validator skip it in that case.
   */
  private VariantDefault variantDefault;

  // results of build
  private Term selectorTerm;
  /**
   * Filled only in parseTerms and cleared by unresolve; the LinkedHashMap keeps entries in the
   * order the cases were declared.
   */
  private final Map<Literal, VariantCase> caseMap;

  public VariantImpl(Location location, String selectorExpression)
  {
    super(location);

    this.selectorExpression = selectorExpression;
    this.cases = new ArrayList<VariantCase>();
    this.caseMap = new LinkedHashMap<Literal, VariantCase>();
  }

  @Override
  public boolean isVariant()
  {
    return true;
  }


  @Override
  protected boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator)
  {
    // The &= form, unlike &&, still visits every case and the default after an earlier validation
    // has failed, so all problems are reported in one pass.
    boolean success = annotationValidator.visitVariant(this);
    for (VariantCase variantCase: cases) {
      success &= variantCase.acceptAnnotationValidator(annotationValidator);
    }
    if (variantDefault != null)
      success &= variantDefault.acceptAnnotationValidator(annotationValidator);
    return success;
  }

  public Object accept(EntityChildVisitor visitor)
  {
    return visitor.visitVariant(this);
  }


  public String getSelectorExpression()
  {
    return selectorExpression;
  }

  public Term getSelectorTerm()
  {
    return selectorTerm;
  }


  public Collection<VariantCase> getCases()
  {
    return cases;
  }

  public Map<Literal, VariantCase> getCaseMap()
  {
    // Entries exist as soon as parseTerms has run, but the map is handed out only once typing has
    // also succeeded.
    if (!termsTyped())
      throw new IllegalStateException("terms not yet typed");
    return caseMap;
  }

  public VariantDefault getDefault()
  {
    return variantDefault;
  }


  public VariantCase addCase(VariantCase variantCase)
  {
    // Changing the case list after resolution would leave caseMap and the build results stale, so
    // it is refused.
    if (isResolved())
      throw new IllegalStateException("already resolved");
    cases.add(variantCase);
    return variantCase;
  }

  public void setDefault(VariantDefault variantDefault)
  {
    if (isResolved())
      throw new IllegalStateException("already resolved");
    this.variantDefault = variantDefault;
  }

  @Override
  public boolean buildStructure(Resolver resolver, BuildContext buildContext)
  {
    // Earlier results, caseMap included, are reset first. Without this, a second parseTerms would
    // find every selector value already present and report each case as a duplicate.
    unresolve();
    // Errors are counted per stage: popErrorCount returns how many were reported since this push.
    // The state therefore advances only when this stage, nested cases included, added none.
    buildContext.pushErrorCount();

    for (VariantCase variantCase: cases) {
      variantCase.buildStructure(resolver, buildContext);
    }

    if (variantDefault != null)
      variantDefault.buildStructure(resolver, buildContext);

    if (buildContext.popErrorCount() == 0)
      buildState = DeclarationState.STRUCTURE_BUILT; // structure built
    return structureBuilt();
  }

  @Override
  public boolean parseTerms(Resolver resolver, BuildContext buildContext)
  {
    assert structureBuilt();

    buildContext.pushErrorCount();

    // parse selector
    selectorTerm = resolver.parseTerm(selectorExpression, location, buildContext);

    // If the selector fails to parse, the counter already shows an error, so the cases and the
    // default are not parsed at all.
    if (buildContext.getCurrentErrorCount() == 0) {
      // build cases map and parse terms
      for (VariantCase variantCase: cases) {
        // A case whose terms fail to parse gets no caseMap entry, so a later case with the same
        // value is not reported as its duplicate.
        if (variantCase.parseTerms(resolver, buildContext)) {
          Literal caseSelectorValue = variantCase.getSelectorValue();
          // The first case with a given value keeps the slot. For example, cases with values 1, 2,
          // 1 yield two entries and one error at the third case's location, and that error also
          // stops buildState advancing.
          if (caseMap.containsKey(caseSelectorValue)) {
            buildContext.error(variantCase.getLocation(), "variant case selector value appears more than once");
          } else {
            caseMap.put(caseSelectorValue, variantCase);
          }
        }
      }

      // parse default
      if (variantDefault != null)
        variantDefault.parseTerms(resolver, buildContext);
    }

    if (buildContext.popErrorCount() == 0)
      buildState = DeclarationState.TERMS_PARSED; // terms parsed
    return termsParsed();
  }

  @Override
  public boolean typeTerms(Resolver resolver, BuildContext buildContext)
  {
    assert termsParsed();

    buildContext.pushErrorCount();

    // The selector is typed first; the cases and the default are typed only if that adds no error.
    selectorTerm.calculateType(resolver, buildContext);

    if (buildContext.getCurrentErrorCount() == 0) {
      for (VariantCase variantCase: cases) {
        variantCase.typeTerms(resolver, buildContext);
      }

      if (variantDefault != null)
        variantDefault.typeTerms(resolver, buildContext);
    }

    if (buildContext.popErrorCount() == 0)
      buildState = DeclarationState.TERMS_TYPED; // terms typed
    return termsTyped();
  }

  @Override
  public boolean checkGuards(Resolver resolver, BuildContext buildContext)
  {
    assert termsTyped();

    buildContext.pushErrorCount();

    for (VariantCase variantCase: cases) {
      variantCase.checkGuards(resolver, buildContext);
    }

    if (variantDefault != null)
      variantDefault.checkGuards(resolver, buildContext);

    // Core resolution is completed only when the guard checks reported no error; the return value
    // is read back from the resulting state.
    if (buildContext.popErrorCount() == 0) {
      completeCoreResolution(resolver);
    }
    return guardsChecked();
  }

  public Collection<Service> getSelectorServiceReferences(boolean includeStandard, boolean includeImpliedServices)
  {
    if (!coreResolutionComplete())
      throw new IllegalStateException("not resolved");

    // get cached collection
    String keyTT = "serviceReferences(true, true)";
    String keyTF = "serviceReferences(true, false)";
    String keyFT = "serviceReferences(false, true)";
    String keyFF = "serviceReferences(false, false)";
    // Each combination of the two flags has its own entry in cachedCollections. For example,
    // (false, true) never returns the collection cached for (true, true).
    String key = includeStandard ?
                 (includeImpliedServices ? keyTT : keyTF) :
                 (includeImpliedServices ? keyFT : keyFF);
    Collection<Service> serviceReferences = (Collection<Service>) cachedCollections.get(key);

    // build it if we didn't find it
    if (serviceReferences == null) {
      if (includeImpliedServices) {
        // A fresh set gathers the selector's own references plus those of the derived properties
        // it reads.
        serviceReferences = collectServiceReferenceClosure(includeStandard, new HashSet<Service>());
      } else {
        serviceReferences = new ServiceReferenceCollector().collect(selectorTerm, includeStandard);
      }
      cachedCollections.put(key, serviceReferences);
    }

    return serviceReferences;
  }

  protected Collection<Service> collectServiceReferenceClosure(boolean includeStandard, Set<Service> closureSet)
  {
    // This always asks for the non-implied form, which is cached under its own key and built by
    // the collector, so the call does not come back here.
    closureSet.addAll(getSelectorServiceReferences(includeStandard, false));
    Set<Property> propertiesInSelector = new PropertyRootCollector().collect(selectorTerm);
    for (Property property: propertiesInSelector) {
      // Only derived properties add further references. They are asked with implied services
      // included, so the references they depend on are pulled in too.
      if (property.isDerived())
        closureSet.addAll(((DerivedProperty) property).getServiceReferences(includeStandard, true));
    }
    return closureSet;
  }

  @Override
  public void unresolve()
  {
    // Cleared here so that both buildStructure and outside unresolve calls drop map entries
    // belonging to the previous parse.
    caseMap.clear();
    super.unresolve();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;

    if (o == null || getClass() != o.getClass())
      return false;

    return equalsHelper((VariantImpl) o, true);
  }

  public boolean unresolvedEquals(Declaration declaration)
  {
    if (this == declaration)
      return true;

    if (declaration == null || getClass() != declaration.getClass())
      return false;

    return equalsHelper((VariantImpl) declaration, false);
  }

  /**
   * With includeResolution, build state, guard term, selector term, the full case list and the
   * default are compared by equals. Without it, only the cases and the default are compared in
   * order through unresolvedEquals. Both paths end by comparing the selector expression text.
   */
  protected boolean equalsHelper(VariantImpl declaration, boolean includeResolution)
  {
    if (includeResolution) {
      // compare build state and build results as well
      if (buildState != declaration.buildState) {
        return false;
      }

      if (guardTerm != null ? !guardTerm.equals(declaration.guardTerm) : declaration.guardTerm != null) {
        return false;
      }

      if (selectorTerm != null ? !selectorTerm.equals(declaration.selectorTerm) : declaration.selectorTerm != null)
        return false;
      if (!cases.equals(declaration.cases))
        return false;
      if (variantDefault != null ? !variantDefault.equals(declaration.variantDefault) : declaration.variantDefault != null)
        return false;

    } else {
      // just check cases structure
      if (cases.size() != declaration.cases.size()) return false;
      // The sizes were checked just before, so indexing the other list by i stays in range.
      for (int i = 0; i < cases.size(); i++) {
        if (!cases.get(i).unresolvedEquals(declaration.cases.get(i))) {
          return false;
        }
      }
      if (variantDefault != null ? !variantDefault.unresolvedEquals(declaration.variantDefault) : declaration.variantDefault != null)
        return false;
    }

    if (!selectorExpression.equals(declaration.selectorExpression))
      return false;
    return true;
  }
  
  @Override
  public int hashCode()
  {
    // Only fields that equals also compares are used, so objects equal under equals get the same
    // hash.
    int result = selectorExpression.hashCode();
    result = 31 * result + cases.hashCode();
    result = 31 * result + (variantDefault != null ? variantDefault.hashCode() : 0);
    return result;
  }

}
