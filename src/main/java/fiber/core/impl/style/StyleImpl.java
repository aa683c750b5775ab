/*
 * Represents a style declaration whose authored children (messages, edit and display masks,
 * validations) are sorted into derived slots by buildStructure. buildStructure then merges in the
 * styles named in a comma-separated extends list. The later phases, parseTerms, typeTerms and
 * checkGuards, walk only those derived slots and assert that the previous phase succeeded, so they
 * must run in that order. unresolve clears every derived slot, and the mutators call it, so
 * childList is the only state that survives a rebuild. Top-level styles skip typing and guard
 * checking, and they share their parents' mask and validation objects instead of copying them.
 */
package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.StyleChild;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.DeclarationState;
import fiber.core.util.EqualityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StyleImpl extends AbstractDeclaration implements Style {

  /**
   * buildStructure rejects messages with these names. The two mask names are also the aspect names
   * that getAspectTerm and setAspectTerm send to the masks instead of the message map.
   */
  static final public Set<String> illegalMessageNames = new HashSet<String>();

  static {
    illegalMessageNames.add("displayMask");
    illegalMessageNames.add("editMask");
    illegalMessageNames.add("validation");
  }

  protected String name;
  /**
   * Cache for isExtensionSafe: it stays true until a check of this style's chain succeeds, and
   * unresolve sets it back to true.
   */
  protected boolean possiblyCircularExtension = true;
  /**
   * Comma-separated parent style names, or null; each name is trimmed before lookup.
   */
  protected final String extendsString;
  /**
   * Decides three things: whether typeTerms and checkGuards do any work, whether inherited masks
   * and validations are copied or shared, and whether the derived-property check on validations
   * applies.
   */
  protected final boolean isTopLevel;
  /**
   * Set only by checkGuards on a non-top-level style and cleared by unresolve.
   */
  protected boolean requiresCoreResolution = false;

  /**
   * These four slots are filled from childList by buildStructure and its extension step, and
   * unresolve empties them.
   */
  protected Mask editMask;
  protected Mask displayMask;
  /**
   * Authored children in declaration order; addChild, removeChildByPosition and
   * removeMessageAspect edit it and unresolve the style.
   */
  protected ArrayList<StyleChild> childList;
  protected final Map<String, LocalizeableStyleMessage> messageAspects;
  protected final Set<Validation> validations;

  public StyleImpl(Location location,
                   String name,
                   String extendsString) {
    // Defaults to a nested, non-top-level style.
    this(location, name, extendsString, false);
  }

  public StyleImpl(Location location,
                   String name,
                   String extendsString,
                   boolean isTopLevel) {
    super(location);
    this.name = name;
    this.extendsString = extendsString;

    childList = new ArrayList<StyleChild>();
    messageAspects = new HashMap<String, LocalizeableStyleMessage>();
    validations = new HashSet<Validation>();
    this.isTopLevel = isTopLevel;
  }

  public boolean isTopLevel () {
    return isTopLevel;
  }

  /**
   * Writes straight into the derived map, so an entry added here without a matching child is lost
   * at the next unresolve or rebuild.
   */
  public void addMessageAspect (String aspectName, LocalizeableStyleMessage message) {
    messageAspects.put(aspectName, message);
  }

  public LocalizeableStyleMessage getMessageAspect (String aspectName) {
    return messageAspects.get(aspectName);
  }

  public String getName () {
    return name;
  }

  public boolean isEntity() {
    return false;
  }

  public boolean isService() {
    return false;
  }

  public void setName (String name) {
    // Any rename drops the derived state, so the style must pass through buildStructure again.
    unresolve();
    this.name = name;
  }

  @Override
  public boolean buildStructure (Resolver resolver, BuildContext buildContext) {
    // Clearing derived state first makes a rebuild start from childList alone. The pushed error
    // frame lets only this build's errors decide whether the style reaches STRUCTURE_BUILT.
    unresolve();
    buildContext.pushErrorCount();

    // Children are handled in list order, so a later mask of the same type overwrites an earlier
    // one. A mask of any other type is built but not stored.
    for (StyleChild styleChild : childList) {
      if (styleChild.isMessage()) {
        LocalizeableStyleMessage message = (LocalizeableStyleMessage)styleChild;
        if (illegalMessageNames.contains(message.getName())) {
          buildContext.error(location, "style messages may not have any of the following names: " + illegalMessageNames.toString());
        }
        // put returns the previous entry, so a duplicate name is reported but the later message
        // still replaces the earlier one.
        if (messageAspects.put(message.getName(), message) != null) {
          buildContext.error(location, "a style may not have multiple \"{0}\" messages", message.getName());
        }
      }
      else if (styleChild.isMask()) {
        Mask styleMask = (Mask)styleChild;
        if (styleMask.getMaskType().equals("edit-mask")) {
          editMask = styleMask;
        }
        else if (styleMask.getMaskType().equals("display-mask")) {
          displayMask = styleMask;
        }
      }
      else if (styleChild.isValidation()) {
        // For a nested style the resolver's ambient property decides: on a derived property the
        // validation is reported and left out of the set. Top-level styles skip this check.
        if (!isTopLevel && resolver.getAmbientStyleValidationProperty().isDerived()) {
          buildContext.error(location, "validations may not be applied to derived properties");
        }
        else {
          Validation validation = (Validation)styleChild;
          validations.add(validation);
        }
      }
      // Every child is built whichever branch ran, including rejected validations and illegally
      // named messages.
      styleChild.buildStructure(resolver, buildContext);
    }
    // Own children are gathered before any parent is merged, so extendFrom sees the style's own
    // messages and masks and keeps them.
    if (extendsString != null) {
      String[] extendedStyles = extendsString.split(",");
      // The whole chain is checked before any parent is merged, so extendFrom, which may build a
      // parent, is never reached on a circular chain.
      if (!isExtensionSafe(resolver.getModel(), new HashSet<String>())) {
        buildContext.error(location, "circular reference in style extension path");
        // Each early return pops the frame it pushed, keeping the counter stack balanced;
        // buildState stays as unresolve left it.
        buildContext.popErrorCount();
        return false;
      }
      // Parents are merged right to left. With extends "a, b" and no own edit mask, b is merged
      // first and fills the slot, so a's edit mask is ignored.
      for (int i = extendedStyles.length - 1; i >= 0; --i) {
        String styleName = extendedStyles[i].trim();
        Style extendedStyle = resolver.getModel().getStyle(styleName);
        if (extendedStyle != null) {
          extendFrom(resolver, buildContext, extendedStyle);
        }
        else {
          // A missing parent stops the loop, although the parents to its right have already been
          // merged.
          buildContext.error(location, "extended style \"{0}\" not found in model", styleName);
          buildContext.popErrorCount();
          return false;
        }

      }
    }

    // A non-zero count since the push leaves the state unbuilt, so structureBuilt() reports false.
    if (buildContext.popErrorCount() == 0) {
      buildState = DeclarationState.STRUCTURE_BUILT;
    }

    return structureBuilt();
  }

  @Override
  public boolean parseTerms (Resolver resolver, BuildContext buildContext) {

    assert structureBuilt();
    buildContext.pushErrorCount();
    // Here validations parse only their message terms; their expressions are parsed separately by
    // parseValidationTerms.
    for (LocalizeableStyleMessage message : messageAspects.values()) {
      message.parseTerms(resolver, buildContext);
    }
    // Top-level masks are not parsed, in line with typeTerms and checkGuards, which do nothing for
    // top-level styles.
    if (!isTopLevel) {
      if (editMask != null) {
        editMask.parseTerms(resolver, buildContext);
      }
      if (displayMask != null) {
        displayMask.parseTerms(resolver, buildContext);
      }
    }
    for (Validation validation : validations) {
      validation.parseTerms(resolver, buildContext);
    }

    if (buildContext.popErrorCount() == 0) {
      this.buildState = DeclarationState.TERMS_PARSED;
    }
    return termsParsed();
  }

  /**
   * Parses only the validation expressions, leaves buildState unchanged, and reports whether this
   * pass added errors.
   */
  public boolean parseValidationTerms (Resolver resolver, BuildContext buildContext) {
    assert structureBuilt();
    buildContext.pushErrorCount();
    for (Validation validation : validations) {
      validation.parseExpressionTerm(resolver, buildContext);
    }
    return buildContext.popErrorCount() == 0;
  }

  @Override
  public boolean typeTerms (Resolver resolver, BuildContext buildContext) {
    // Top-level styles return true without changing buildState, so termsTyped() stays false for
    // them.
    if (isTopLevel) {
      return true;
    }
    assert termsParsed();

    buildContext.pushErrorCount();

    for (LocalizeableStyleMessage message : messageAspects.values()) {
      message.typeTerms(resolver, buildContext);
    }
    for (Validation validation : validations) {
      validation.typeTerms(resolver, buildContext);
    }
    if (editMask != null) {
      editMask.typeTerms(resolver, buildContext);
    }
    if (displayMask != null) {
      displayMask.typeTerms(resolver, buildContext);
    }


    if (buildContext.popErrorCount() == 0) {
      this.buildState = DeclarationState.TERMS_TYPED;
    }
    return termsTyped();
  }

  @Override
  public boolean checkGuards (Resolver resolver, BuildContext buildContext) {
    if (isTopLevel) {
      return true;
    }
    // Set before the assert and before error counting, so the flag is raised even when a guard
    // check fails.
    requiresCoreResolution = true;

    assert termsTyped();

    buildContext.pushErrorCount();

    for (LocalizeableStyleMessage message : messageAspects.values()) {
      message.checkGuards(resolver, buildContext);
    }
    for (Validation validation : validations) {
      validation.checkGuards(resolver, buildContext);
    }
    if (editMask != null) {
      editMask.checkGuards(resolver, buildContext);
    }
    if (displayMask != null) {
      displayMask.checkGuards(resolver, buildContext);
    }


    if (buildContext.popErrorCount() == 0) {
      this.buildState = DeclarationState.GUARDS_CHECKED;
    }
    return guardsChecked();
  }

  @Override
  protected boolean concreteAcceptAnnotationValidator (AnnotationValidator validator) {
    // The style is visited first, then every authored child even after a failure; the &= keeps the
    // result false once any visit fails.
    boolean success = validator.visitStyle(this);

    for (StyleChild child : getChildList()) {
     success &= child.acceptAnnotationValidator(validator);
    }
    return success;
  }

  @Override
  public void unresolve () {
    // Returns the style to its authored form: only childList, name, extendsString, location and
    // annotations remain.
    super.unresolve();
    possiblyCircularExtension = true;
    messageAspects.clear();
    validations.clear();
    editMask = null;
    displayMask = null;
    requiresCoreResolution = false;
  }

  @Override
  public boolean requiresCoreResolution () {
    return requiresCoreResolution;
  }

  /**
   * Compares derived slots only, not names, extends lists or children. A key missing from the
   * other style passes null to the message's unresolvedEquals, and validations are matched by size
   * plus containsAll.
   */
  public boolean unresolvedEquals(Declaration declaration) {
    if (this == declaration) return true;
    if (declaration == null || getClass() != declaration.getClass()) return false;

    StyleImpl style = (StyleImpl) declaration;
    if (messageAspects.size() != style.getMessageAspects().size()) {
      return false;
    }
    for (Map.Entry<String, LocalizeableStyleMessage> entry : messageAspects.entrySet()) {
      if (!entry.getValue().unresolvedEquals(style.getMessageAspect(entry.getKey()))) {
        return false;
      }
    }

    if (validations.size() != style.getValidations().size()) {
      return false;
    }
    if (!validations.containsAll(style.validations)) {
      return false;
    }

    return EqualityUtil.areUnresolvedEquivalent(editMask, style.editMask) &&
           EqualityUtil.areUnresolvedEquivalent(displayMask, style.displayMask);
  }

  public boolean isStyle () {
    return true;
  }

  public Style copyStructure (boolean copyValidations) {
    // The copy always uses the three-argument constructor, so it is never top-level even when this
    // style is.
    StyleImpl style = new StyleImpl(location, name, extendsString);
    if (structureBuilt()) {
      for (Map.Entry<String, LocalizeableStyleMessage> entry : messageAspects.entrySet()) {
        LocalizeableStyleMessage messageCopy = entry.getValue().copyStructure();
        style.addMessageAspect(messageCopy.getName(), messageCopy);
      }
      if (editMask != null) {
        // Masks are rebuilt from their location, mask text and type rather than through
        // copyStructure.
        style.editMask = new MaskImpl(editMask.getLocation(), editMask.getMask(), editMask.getMaskType());
      }
      if (displayMask != null) {
        style.displayMask = new MaskImpl(displayMask.getLocation(), displayMask.getMask(), displayMask.getMaskType());
      }

      if (copyValidations) {
        for (Validation validation : validations) {
          style.addValidation(validation.copyStructure());
        }
      }
      // The copy claims the same build phase, although only structural parts were copied.
      style.buildState = buildState;
    }
    // The children are copied too, so a later unresolve or rebuild of the copy restores its slots.
    for (StyleChild styleChild : childList) {
      // Validation children are dropped only when validations are not copied and this style is
      // built; an unbuilt style copies every child.
      if (copyValidations || !styleChild.isValidation() || !structureBuilt()) {
        style.childList.add(styleChild.copyStructure());
      }
    }
    // The annotations field is assigned by reference, so the copy shares it with the original.
    style.annotations = annotations;
    return style;
  }

  public Mask getEditMask () {
    return editMask;
  }

  public Mask getDisplayMask () {
    return displayMask;
  }

  public Set<Validation> getValidations () {
    return validations;
  }

  public StyleChild addChild (StyleChild child) {
    childList.add(child);
    unresolve();
    return child;
  }

  public List<StyleChild> getChildList () {
    return childList;
  }

  /**
   * An out-of-range position returns null and leaves the style untouched.
   */
  public StyleChild removeChildByPosition (int position) {
    if (position >= 0 && position < childList.size()) {
      StyleChild removed = childList.remove(position);
      if (removed != null) {
        unresolve();
      }
      return removed;
    }
    return null;
  }

  public LocalizeableStyleMessage removeMessageAspect (String name) {
    // Acts only when the derived map holds the name, so on an unbuilt or unresolved style it
    // returns null and leaves childList untouched.
    LocalizeableStyleMessage removed = messageAspects.remove(name);
    if (removed != null) {
      // Its child goes too, so a rebuild does not bring the message back.
      for (int i = childList.size() - 1; i >= 0; --i) {
        if (childList.get(i).isMessage() && name.equals(((LocalizeableStyleMessage)childList.get(i)).getName())) {
          childList.remove(i);
        }
      }
      unresolve();
    }
    return removed;
  }

  /**
   * Searches authored children, not derived masks, so it works before buildStructure but never
   * finds an inherited mask.
   */
  public StyleChild getMaskChildByType (String maskType) {
    for (StyleChild child : childList) {
      if (child.isMask() && ((Mask)child).getMaskType().equals(maskType)) {
        return child;
      }
    }
    return null;
  }

  public boolean isExpression() {
    return false;
  }

  public String getExtendsString () {
    return extendsString;
  }

  public Map<String, LocalizeableStyleMessage> getMessageAspects () {
    return messageAspects;
  }

  /**
   * Merges one parent into this style. Missing messages get a copy of the parent's; existing ones
   * are replaced by the result of their own extendFrom with the parent's message.
   */
  protected void extendFrom(Resolver resolver, BuildContext buildContext, Style extendedStyle) {

    // The parent is built with the same context, so its errors count toward this style's pushed
    // frame.
    if (!extendedStyle.structureBuilt()) {
        extendedStyle.buildStructure(resolver, buildContext);
    }
    for (LocalizeableStyleMessage messageAspect : extendedStyle.getMessageAspects().values()) {
      LocalizeableStyleMessage childVersion = messageAspects.get(messageAspect.getName());
      if (childVersion == null) {
        messageAspects.put(messageAspect.getName(), messageAspect.copyStructure());
      }
      else {
        messageAspects.put(messageAspect.getName(), childVersion.extendFrom(messageAspect));
      }
    }
    if (!isTopLevel) {
      // A nested style inherits copies of the parent's validations only when the ambient property
      // is a data property.
      if (resolver.getAmbientStyleValidationProperty().isData()) {
        for (Validation parentValidation : extendedStyle.getValidations()) {
          validations.add(parentValidation.copyStructure());
        }
      }
    }
    else {
      // Top-level styles add the parent's own validation instances, so both sets hold the same
      // objects.
      validations.addAll(extendedStyle.getValidations());
    }
    // Only an empty slot is filled, so the style's own mask, or one from a parent further right in
    // the extends list, wins.
    if (editMask == null && extendedStyle.getEditMask() != null) {
      if (!isTopLevel) {
        editMask = extendedStyle.getEditMask().copyStructure();
      }
      else {
        editMask = extendedStyle.getEditMask();
      }
    }
    if (displayMask == null && extendedStyle.getDisplayMask() != null) {
      if (!isTopLevel) {
        displayMask = extendedStyle.getDisplayMask().copyStructure();
      }
      else {
        displayMask = extendedStyle.getDisplayMask();
      }
    }
  }

  /**
   * These setters write derived state directly, so unresolve or a rebuild discards what they set.
   */
  public void addValidation (Validation validation) {
    validations.add(validation);
  }

  public void setDisplayMask (Mask mask) {
    displayMask = mask;
  }

  public void setEditMask (Mask mask) {
    editMask = mask;
  }

  /**
   * For the mask aspects attributeName is ignored. An unknown message aspect yields null.
   */
  public Term getAspectTerm(String aspectName, String attributeName) {
    if ("editMask".equals(aspectName)) {
      return editMask.getMaskTerm();
    }
    if ("displayMask".equals(aspectName)) {
      return displayMask.getMaskTerm();
    }

    LocalizeableStyleMessage message = messageAspects.get(aspectName);
    if (message == null) {
      return null;
    }
    return message.getAttributeTerm(attributeName);
  }

  /**
   * The fallback message is used only for message aspects and is stored under aspectName, whatever
   * its own name is.
   */
  public void setAspectTerm(String aspectName, String attributeName, Term term, LocalizeableStyleMessage messageToCreateIfNecessary) {
    if ("editMask".equals(aspectName)) {
      editMask.setMaskTerm(term);
    }
    else if ("displayMask".equals(aspectName)) {
      displayMask.setMaskTerm(term);
    }
    else {
      LocalizeableStyleMessage message = messageAspects.get(aspectName);
      if (message == null) {
        messageAspects.put(aspectName, messageToCreateIfNecessary);
        message = messageToCreateIfNecessary;
      }
      message.setAttributeTerm(attributeName, term);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StyleImpl style = (StyleImpl) o;

    if (messageAspects.size() != style.getMessageAspects().size()) {
      return false;
    }
    for (Map.Entry<String, LocalizeableStyleMessage> entry : messageAspects.entrySet()) {
      if (!entry.getValue().equals(style.getMessageAspect(entry.getKey()))) {
        return false;
      }
    }

    if (validations.size() != style.getValidations().size()) {
      return false;
    }
    if (!validations.containsAll(style.validations)) {
      return false;
    }

    return EqualityUtil.areEquivalent(editMask, style.editMask) &&
           EqualityUtil.areEquivalent(displayMask, style.displayMask);
  }

  @Override
  public int hashCode() {

    // The hash is built from the derived slots that equals compares, so equal styles hash alike.
    int result = messageAspects.hashCode();
    result = 31 * result + validations.hashCode();
    result = 31 * result + (editMask != null ? editMask.hashCode() : 0);
    result = 31 * result + (displayMask != null ? displayMask.hashCode() : 0);
    return result;
  }

  /**
   * Depth-first walk of the extends chain with a shared visited set. For A extends B and B extends
   * A, A records "A", visits B, B records "B" and revisits A, finds "A" and fails. Diamonds pass
   * because a parent that already succeeded returns true through its cache.
   */
  protected boolean isExtensionSafe(Model model, Set<String> visitedStyles) {
    if (!possiblyCircularExtension) {
      return true;
    }
    if (this.extendsString == null) {
      possiblyCircularExtension = false;
      return true;
    }
    if (visitedStyles.contains(getName())) {
      return false;
    }
    visitedStyles.add(getName());
    String[] extendedStyles = extendsString.split(",");
    for (int i = extendedStyles.length - 1; i >= 0; --i) {
      String styleName = extendedStyles[i].trim();
      Style extendedStyle = model.getStyle(styleName);
      // Each parent found is cast to StyleImpl to reach its cached flag. Names that are not in the
      // model are skipped here; buildStructure reports them.
      if (extendedStyle != null && !((StyleImpl)extendedStyle).isExtensionSafe(model, visitedStyles)) {
        return false;
      }
    }
    possiblyCircularExtension = false;
    return true;
  }

  /**
   * Maps the child mask type strings onto the derived slots; any other type yields null.
   */
  public Mask getMaskByType (String type) {
    if ("display-mask".equals(type)) {
      return displayMask;
    }
    if ("edit-mask".equals(type)) {
      return editMask;
    }
    return null;
  }
}
