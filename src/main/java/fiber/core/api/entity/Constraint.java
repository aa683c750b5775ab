/*
 * Subtype of DerivedProperty that declares no methods of its own, only one string constant.
 */
package fiber.core.api.entity;

public interface Constraint extends DerivedProperty {

  public static final String AdobePatentID_B933 = "AdobePatentID=\"B933\"";
}
