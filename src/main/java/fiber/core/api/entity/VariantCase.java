/*
 * One case of a variant, itself a full entity, tagged with its selector value as a literal and as
 * text.
 */
package fiber.core.api.entity;

import fiber.core.api.term.literal.Literal;

public interface VariantCase extends Entity {

  Literal getSelectorValue();

  String getSelectorExpression();

  public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";

}
