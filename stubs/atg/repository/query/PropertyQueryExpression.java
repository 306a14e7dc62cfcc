/*
 * Stand-in for the host's query expression of a property, which a derivation method is handed
 * when it builds a query on its property.
 */
package atg.repository.query;

import atg.repository.QueryExpression;

public interface PropertyQueryExpression extends QueryExpression {
}
