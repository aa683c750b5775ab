package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.VariantDefault;

/**
 * Default implementation of VariantDefault.
 *
 */
public class VariantDefaultImpl
  extends VariantCaseImpl 
  implements VariantDefault
{
  public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";

  /**
   * Create a new VariantDefaultImpl.
   * 
   * @param location the location of the declaration
   */
  public VariantDefaultImpl(Location location)
  {
    // A default has no selector value of its own; null is passed where a case would give the
    // literal it matches.
    super(location, null);
  }

  @Override
  protected boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator)
  {
    // Only the default itself is visited; any nested children are left to the visitor.
    return annotationValidator.visitVariantDefault(this);
  }

}
