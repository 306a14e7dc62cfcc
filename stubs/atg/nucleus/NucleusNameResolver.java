/*
 * Stand-in for the host's resolver of component names, handed to session-end handlers: the
 * container and the session's naming contexts.
 */
package atg.nucleus;

import atg.naming.NameContext;

public class NucleusNameResolver {
  public NucleusNameResolver(Nucleus pNucleus, NameContext pRequestContext, NameContext pSessionContext,
                             boolean pCreateGlobal) {
  }
}
