/*
 * Stand-in for the host's resolver of component names, handed to session-end handlers.
 */
package atg.nucleus;

public class NucleusNameResolver {
}
