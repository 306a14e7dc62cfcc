/*
 * Stand-in for the host's view: the queries over the items of one item descriptor and its
 * sub-types. An empty result is null.
 */
package atg.repository;

public interface RepositoryView {
  QueryBuilder getQueryBuilder();

  RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;

  RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex) throws RepositoryException;

  RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives)
    throws RepositoryException;

  RepositoryItem[] executeQuery(Query pQuery, QueryOptions pQueryOptions) throws RepositoryException;

  int executeCountQuery(Query pQuery) throws RepositoryException;
}
