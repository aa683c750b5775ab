/*
 * A data property fixed to the "integer" type that always reports itself as a version property and
 * as generated. It reaches validators and entity visitors through their version-property
 * callbacks, and it refuses to switch off core resolution.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.VersionProperty;

public class VersionPropertyImpl
  extends DataPropertyImpl
  implements VersionProperty
{
  public VersionPropertyImpl(Location location, String name)
  {
    super(location, name, "integer", null, null, false, false, false, 0, null, null);
  }

  @Override
  public boolean isVersion()
  {
    return true;
  }

  /**
   * @return true
   */
  @Override
  public boolean isGenerated() {
    return true;
  }

  @Override
  protected boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator)
  {
    return annotationValidator.visitVersionProperty(this);
  }

  @Override
  public Object accept(EntityChildVisitor visitor)
  {
    return visitor.visitVersionProperty(this);
  }

  /**
   * Version properties always require core resolution, so this setting
   * cannot be turned off.
   * @param requiresCoreResolution      must be true; false is rejected
   */
  @Override
  public void setRequiresCoreResolution(boolean requiresCoreResolution) {
    // Passing true changes nothing here and does not reach the superclass setter; only false is
    // acted on, by throwing.
    if (!requiresCoreResolution) {
      throw new IllegalArgumentException("Version properties must always require core resolution.");
    }
  }
}
