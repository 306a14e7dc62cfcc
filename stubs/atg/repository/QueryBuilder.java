/*
 * Stand-in for the host's query builder. Queries are conditions evaluated on each item of a view.
 * Values compare by kind: numbers by value, dates by time, items by identity or by their
 * repository id against a string, collections by their elements.
 */
package atg.repository;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Here QueryBuilder is a class whose queries test each item in memory, while in the host it is an
 * interface whose implementations the repository views supply.
 */
public class QueryBuilder {
  public static final int EQUALS = 4;
  public static final int NOT_EQUALS = 5;
  public static final int LESS_THAN = 6;
  public static final int GREATER_THAN = 7;
  public static final int LESS_THAN_OR_EQUALS = 8;
  public static final int GREATER_THAN_OR_EQUALS = 9;

  public QueryExpression createPropertyQueryExpression(final String pPropertyPath) {
    return new QueryExpression() {
      public Object getValue(RepositoryItem pItem) {
        return getPathValue(pItem, pPropertyPath);
      }

      public String toString() {
        return pPropertyPath;
      }
    };
  }

  public QueryExpression createConstantQueryExpression(final Object pValue) {
    return new QueryExpression() {
      public Object getValue(RepositoryItem pItem) {
        return pValue;
      }

      public String toString() {
        return pValue instanceof Object[] ? Arrays.asList((Object[]) pValue).toString() : String.valueOf(pValue);
      }
    };
  }

  public Query createUnconstrainedQuery() {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        return true;
      }

      public String toString() {
        return "ALL";
      }
    };
  }

  public Query createComparisonQuery(final QueryExpression pLeft, final QueryExpression pRight, final int pOperation) {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        Object left = pLeft.getValue(pItem);
        Object right = pRight.getValue(pItem);
        if (pOperation == EQUALS) return equalValues(left, right);
        if (pOperation == NOT_EQUALS) return !equalValues(left, right);
        if (left == null || right == null) return false;
        int result = compareValues(left, right);
        switch (pOperation) {
          case LESS_THAN: return result < 0;
          case GREATER_THAN: return result > 0;
          case LESS_THAN_OR_EQUALS: return result <= 0;
          case GREATER_THAN_OR_EQUALS: return result >= 0;
          default: throw new IllegalArgumentException("Unknown comparison " + pOperation);
        }
      }

      public String toString() {
        return pLeft + " " + pOperation + " " + pRight;
      }
    };
  }

  /**
   * True when the collection of pCollection holds the value of pValue, or all its values when that
   * is a collection too.
   */
  public Query createIncludesQuery(final QueryExpression pCollection, final QueryExpression pValue) {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        List<Object> collection = asList(pCollection.getValue(pItem));
        Object value = pValue.getValue(pItem);
        if (collection == null || value == null) return false;
        List<Object> values = asList(value);
        for (Object element : values == null ? Arrays.asList(value) : values) {
          if (!containsValue(collection, element)) return false;
        }
        return true;
      }

      public String toString() {
        return pCollection + " INCLUDES " + pValue;
      }
    };
  }

  public Query createIsNullQuery(final QueryExpression pExpression) {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        return pExpression.getValue(pItem) == null;
      }

      public String toString() {
        return pExpression + " IS NULL";
      }
    };
  }

  public Query createAndQuery(final Query[] pQueries) {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        for (Query query : pQueries) {
          if (!query.matches(pItem)) return false;
        }
        return true;
      }

      public String toString() {
        return "AND" + Arrays.asList(pQueries);
      }
    };
  }

  public Query createOrQuery(final Query[] pQueries) {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        for (Query query : pQueries) {
          if (query.matches(pItem)) return true;
        }
        return false;
      }

      public String toString() {
        return "OR" + Arrays.asList(pQueries);
      }
    };
  }

  public Query createNotQuery(final Query pQuery) {
    return new Query() {
      public boolean matches(RepositoryItem pItem) {
        return !pQuery.matches(pItem);
      }

      public String toString() {
        return "NOT " + pQuery;
      }
    };
  }

  //-------------------------------------
  // value helpers shared with the sorter and RQL

  /**
   * The value of a dotted property path; null when a step is null.
   */
  static Object getPathValue(RepositoryItem pItem, String pPath) {
    Object value = pItem;
    for (String name : pPath.split("\\.")) {
      if (value == null) {
        return null;
      }
      if (!(value instanceof RepositoryItem)) {
        throw new IllegalArgumentException("Property path " + pPath + " does not lead through items");
      }
      value = ((RepositoryItem) value).getPropertyValue(name);
    }
    return value;
  }

  static List<Object> asList(Object pValue) {
    if (pValue instanceof Collection) return new ArrayList<Object>((Collection<?>) pValue);
    if (pValue != null && pValue.getClass().isArray()) {
      List<Object> list = new ArrayList<Object>();
      for (int i = 0; i < Array.getLength(pValue); i++) list.add(Array.get(pValue, i));
      return list;
    }
    return null;
  }

  static boolean containsValue(List<Object> pCollection, Object pValue) {
    for (Object element : pCollection) {
      if (equalValues(element, pValue)) return true;
    }
    return false;
  }

  static boolean equalValues(Object pA, Object pB) {
    if (pA == null || pB == null) return pA == pB;
    if (pA instanceof RepositoryItem && pB instanceof String) return pB.equals(((RepositoryItem) pA).getRepositoryId());
    if (pB instanceof RepositoryItem && pA instanceof String) return pA.equals(((RepositoryItem) pB).getRepositoryId());
    if (pA instanceof RepositoryItem || pB instanceof RepositoryItem) return pA == pB;
    if ((pA instanceof Number && pB instanceof Number) || (pA instanceof Date && pB instanceof Date)) {
      return compareValues(pA, pB) == 0;
    }
    return pA.equals(pB);
  }

  @SuppressWarnings("unchecked")
  static int compareValues(Object pA, Object pB) {
    if (pA instanceof Number && pB instanceof Number) {
      return Double.compare(((Number) pA).doubleValue(), ((Number) pB).doubleValue());
    }
    if (pA instanceof Date && pB instanceof Date) {
      return Long.compare(((Date) pA).getTime(), ((Date) pB).getTime());
    }
    if (pA instanceof RepositoryItem) pA = ((RepositoryItem) pA).getRepositoryId();
    if (pB instanceof RepositoryItem) pB = ((RepositoryItem) pB).getRepositoryId();
    if (pA instanceof Comparable && pA.getClass() == pB.getClass()) {
      return ((Comparable<Object>) pA).compareTo(pB);
    }
    return String.valueOf(pA).compareTo(String.valueOf(pB));
  }
}
