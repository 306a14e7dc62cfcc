/*
 * Stand-in for the host's listener told before an element is bound in, or unbound from, a naming
 * context.
 */
package atg.naming;

public interface NameContextPreBindingListener {
  void nameContextElementPreBound(NameContextBindingEvent pEvent);

  void nameContextElementPreUnbound(NameContextBindingEvent pEvent);
}
