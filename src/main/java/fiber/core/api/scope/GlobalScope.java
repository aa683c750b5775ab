/*
 * Scope tied to a Model, which it returns through getModel.
 */
package fiber.core.api.scope;

import fiber.core.api.Model;

public interface GlobalScope extends Scope {
  
  public Model getModel();
}
