/*
 * Common view of anything declared inside an entity. It exposes a source location and kind tests,
 * and dispatches to an EntityChildVisitor through accept. A child may also carry a guard term,
 * together with the properties and data properties that the guard refers to, as references and as
 * roots.
 */
package fiber.core.api.entity;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;

import java.util.Collection;

public interface EntityChild extends Declaration, Annotations {

  Location getLocation();

  boolean isProperty();

  boolean isVariant();

  boolean isInline();

  boolean isMethod();

  boolean isFilter();

  /**
   * Calls the visit method matching this child's concrete kind and returns what that method
   * returns.
   */
  Object accept(EntityChildVisitor visitor);

  // Accessors associated with property guards

  boolean hasGuard();

  Term getGuardTerm();

  void setGuardTerm(Term guardTerm);

  Collection<DataProperty> getGuardDataPropertyRoots();

  Collection<PropertyReference> getGuardDataPropertyReferences();

  Collection<Property> getGuardPropertyRoots();

  Collection<PropertyReference> getGuardPropertyReferences();
}
