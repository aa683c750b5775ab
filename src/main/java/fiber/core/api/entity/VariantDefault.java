/*
 * Variant case subtype that Variant returns from getDefault and accepts in setDefault, with no
 * added members.
 */
package fiber.core.api.entity;

public interface VariantDefault extends VariantCase {

  public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";
}
