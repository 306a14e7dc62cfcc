/*
 * Stand-in for the host's query expression: a constant or a property path of an item.
 */
package atg.repository;

public interface QueryExpression {
  Object getValue(RepositoryItem pItem);
}
