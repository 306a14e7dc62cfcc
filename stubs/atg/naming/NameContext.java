/*
 * Stand-in for the host's naming context, an object that binds elements under names. Here it is
 * only the type of the session manager and of the sessions it holds.
 */
package atg.naming;

public interface NameContext {
}
