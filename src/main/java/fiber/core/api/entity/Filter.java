/*
 * Named entity child with a method signature, flagged as implicit, passthrough or criteria based.
 * Kind selects declared, implicit or all filters in Entity lookups.
 */
package fiber.core.api.entity;

import fiber.core.api.type.MethodType;

public interface Filter extends EntityChild {

  public String getName();

  public MethodType getSignature();

  public boolean isImplicit();

  public boolean isPassthrough();

  public boolean isCriteriaBased();

  public enum Kind {
    DECLARED, IMPLICIT, ALL;
  }
}
