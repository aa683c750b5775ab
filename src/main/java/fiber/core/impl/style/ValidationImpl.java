/*
 * Pairs a localizeable message with a boolean expression string. Building the structure only marks
 * the state. parseTerms handles the message terms through the superclass, while
 * parseExpressionTerm parses the expression separately. typeTerms requires the parsed expression
 * to be boolean, and checkGuards collects the service references and invocations in it. These are
 * readable only after the guards are checked.
 */
package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.term.ServiceInvocationCollector;
import fiber.core.impl.term.ServiceReferenceCollector;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.type.base.BooleanTypeImpl;
import fiber.core.util.EqualityUtil;

import java.util.Collection;

public class ValidationImpl extends LocalizeableStyleMessageImpl implements Validation {

  public final static String VALUE_TOKEN = "value";

  protected final String validationExpression;
  protected Term validationTerm;
  /**
   * These stay null until checkGuards runs with a non-null validationTerm.
   */
  protected Collection<Service> serviceDependencies = null;
  protected Collection<Invocation> serviceInvocations = null;

  public ValidationImpl(Location location, String bundle, String key, String text, String tokens, String validationExpression) {
    super(location, null, bundle, key, text, tokens);
    this.validationExpression = validationExpression;
  }

  @Override
  protected boolean concreteAcceptAnnotationValidator (AnnotationValidator validator) {
    return validator.visitValidation(this);
  }

  public String getValidationExpression () {
    return validationExpression;
  }

  public Term getValidationTerm () {
    return validationTerm;
  }

  @Override
  public boolean isValidation () {
    return true;
  }

  @Override
  public boolean isMessage () {
    return false;
  }

  @Override
  public Validation copyStructure () {
    // The copy keeps the expression text and build state, but not validationTerm or the collected
    // services.
    ValidationImpl copy = new ValidationImpl(location, bundle, key, text, tokens, validationExpression);
    copy.buildState  = buildState;
    copy.annotations = annotations;
    return copy;
  }

  /**
   * Replaces the parsed term; the validationExpression text is left as it was.
   */
  public void setValidationExpression (Term term) {
    this.validationTerm = term;
  }

  @Override
  public boolean parseTerms (Resolver resolver, BuildContext buildContext) {
    // On errors the state is set back to STRUCTURE_BUILT explicitly, so an earlier later-phase
    // state does not survive a failed reparse.
    buildContext.pushErrorCount();

    super.parseTerms(resolver, buildContext);
    if (buildContext.popErrorCount() == 0) {
      buildState = DeclarationState.TERMS_PARSED;
    }
    else {
      buildState = DeclarationState.STRUCTURE_BUILT;
    }
    return termsParsed();
  }

  public boolean parseExpressionTerm (Resolver resolver, BuildContext buildContext) {
    buildContext.pushErrorCount();

    // A null expression leaves validationTerm untouched and counts as success; buildState never
    // changes here.
    if (this.validationExpression != null) {
        validationTerm = resolver.parseTerm(this.validationExpression, location, buildContext);
    }

    return buildContext.popErrorCount() == 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ValidationImpl that = (ValidationImpl) o;

    // Requiring the same build phase means a parsed and an unparsed copy of one validation are
    // unequal. Parsed ones compare terms, the rest compare raw strings, and validationTerm itself
    // is never compared.
    if (this.buildState != that.buildState) {
      return false;
    }

    if (!EqualityUtil.areEquivalent(this.validationExpression, that.validationExpression)) {
      return false;
    }

    if (this.termsParsed()) {
      if (!EqualityUtil.areEquivalent(this.bundleTerm, that.bundleTerm)) {
        return false;
      }

      if (!EqualityUtil.areEquivalent(this.textTerm, that.textTerm)) {
        return false;
      }

      if (!EqualityUtil.areEquivalent(this.tokensTerm, that.tokensTerm)) {
        return false;
      }

      if (!EqualityUtil.areEquivalent(this.keyTerm, that.keyTerm)) {
        return false;
      }
    }
    else {
      if (!EqualityUtil.areEquivalent(this.bundle, that.bundle)) {
        return false;
      }

      if (!EqualityUtil.areEquivalent(this.text, that.text)) {
        return false;
      }

      if (!EqualityUtil.areEquivalent(this.tokens, that.tokens)) {
        return false;
      }

      if (!EqualityUtil.areEquivalent(this.key, that.key)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only raw strings, so validations with identical texts get the same hash and the same
    // uniqueIdentifier; with a null expression the seed stays 1.
    int result = 1;

    if (this.validationExpression != null) {
      result = validationExpression.hashCode();
    }
    result = 23 * result + (bundle != null ? bundle.hashCode() : 0);
    result = 23 * result + (text != null ? text.hashCode() : 0);
    result = 23 * result + (tokens != null ? tokens.hashCode() : 0);
    result = 23 * result + (key != null ? key.hashCode() : 0);
    return result;
  }

  @Override
  public boolean typeTerms (Resolver resolver, BuildContext buildContext) {
    assert termsParsed();
    buildContext.pushErrorCount();
    super.typeTerms(resolver, buildContext);

    if (validationTerm != null) {
      validationTerm.calculateType(resolver, buildContext);
      // The boolean check is skipped while the current error count is non-zero, for example after
      // a failure in the superclass typing or in calculateType.
      if (buildContext.getCurrentErrorCount() == 0) {
        Type termType = validationTerm.getType();
        if (!termType.equals(BooleanTypeImpl.getInstance())) {
          TermDumper termDumper = new TermDumper();
          buildContext.error(location, "validation expressions must be of boolean type - \"{0}\"", validationTerm.accept(termDumper));
        }
      }
    }

    if (buildContext.popErrorCount() == 0) {
      this.buildState = DeclarationState.TERMS_TYPED;
    }
    return termsTyped();
  }

  @Override
  public boolean unresolvedEquals(Declaration declaration) {
    // Ignores build state and parsed terms, comparing only the five raw strings.
    if (this == declaration) return true;
    if (declaration == null || getClass() != declaration.getClass()) return false;

    ValidationImpl that = (ValidationImpl) declaration;

    if (!EqualityUtil.areEquivalent(this.bundle, that.bundle)) {
      return false;
    }

    if (!EqualityUtil.areEquivalent(this.text, that.text)) {
      return false;
    }

    if (!EqualityUtil.areEquivalent(this.tokens, that.tokens)) {
      return false;
    }

    if (!EqualityUtil.areEquivalent(this.key, that.key)) {
      return false;
    }

    if (!EqualityUtil.areEquivalent(this.validationExpression, that.validationExpression)) {
      return false;
    }

    return true;
  }

  @Override
  public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
    // No children to build, so this always succeeds.
    buildState = DeclarationState.STRUCTURE_BUILT;
    return structureBuilt();
  }

  public Collection<Service> getServiceDependencies() {
    if (!guardsChecked()) {
      throw new IllegalStateException("guards not yet checked");
    }
    return serviceDependencies;
  }

  @Override
  public boolean checkGuards (Resolver resolver, BuildContext buildContext) {

    assert termsTyped();

    // Without a term the collections stay null, yet the state still becomes GUARDS_CHECKED, so the
    // getters then return null.
    if (validationTerm != null) {
      serviceDependencies = new ServiceReferenceCollector().collect(validationTerm, false);
      serviceInvocations = new ServiceInvocationCollector().collect(validationTerm);
    }

    requiresCoreResolution = true;
    buildState = DeclarationState.GUARDS_CHECKED;
    return true;
  }


  /**
   * Returns the absolute value of this validation's hash code as a string.
   *
   * @return the absolute hash code of this validation as a string.
   */
  public String uniqueIdentifier () {
    int hash = hashCode();
    Integer result;
    if (hash == Integer.MIN_VALUE) { // Math.abs leaves Integer.MIN_VALUE negative, so it is handled separately
      return Long.toString(-(long) hash);
    }
    else {
      result = Math.abs(hash);
    }
    return result.toString();
  }

  public Collection<Invocation> getServiceInvocations() {
    if (!guardsChecked()) {
      throw new IllegalStateException("guards not yet checked");
    }
    return serviceInvocations;
  }
}
