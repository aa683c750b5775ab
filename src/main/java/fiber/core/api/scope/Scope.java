/*
 * Name lookup for one context: it resolves value names into terms through a TermFactory, as well
 * as type names and service names. A blocking scope also keeps its own stack of blocked scopes,
 * driven by pushBlockedScope and popBlockedScope.
 */
package fiber.core.api.scope;

import fiber.core.api.Location;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

public interface Scope {

  public Term resolveValueName(
      TermFactory termFactory,
      Location location,
      String name);

  public Type resolveTypeName(String typeName);

  public Service resolveServiceName(String serviceName);

  public boolean isBlockingScope();

  public void pushBlockedScope(Scope scope);

  public Scope popBlockedScope();
}
