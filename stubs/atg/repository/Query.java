/*
 * Stand-in for the host's query: a condition on an item.
 */
package atg.repository;

public interface Query {
  boolean matches(RepositoryItem pItem);
}
