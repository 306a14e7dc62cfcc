/*
 * Stand-in for the host's RQL statements. It reads the forms that the code and config use:
 *   ALL | path op value | path IS [NOT] NULL | path INCLUDES value | NOT q | q AND q | q OR q | (q)
 *   [ORDER BY path [SORT] [ASC|DESC], ...] [RANGE [start]+count]
 * where op is = != < <= > >=, a path is a dotted property path and a value is ?N, a "string", a
 * number, TRUE, FALSE or date("...") in the dateFormat pattern of atg.repository.RepositoryResources.
 */
package atg.repository.rql;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class RqlStatement {
  String mText;
  List<String> mTokens;
  int mPos;
  Object[] mParams;
  QueryBuilder mBuilder;

  RqlStatement(String pText, List<String> pTokens) {
    mText = pText;
    mTokens = pTokens;
  }

  public static RqlStatement parseRqlStatement(String pText) throws RepositoryException {
    RqlStatement statement = new RqlStatement(pText, tokenize(pText));
    statement.parse(new QueryBuilder(), new Object[0], true);
    return statement;
  }

  public RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
    Object[] parsed = parse(pView.getQueryBuilder(), pParams == null ? new Object[0] : pParams, false);
    int[] range = (int[]) parsed[2];
    return pView.executeQuery((Query) parsed[0], range[0], range[1] < 0 ? -1 : range[0] + range[1],
                              (SortDirectives) parsed[1]);
  }

  public String toString() {
    return mText;
  }

  /**
   * The query, the sort directives and the range {start, count} of the statement. While only
   * checking the syntax, parameters are not bound.
   */
  synchronized Object[] parse(QueryBuilder pBuilder, Object[] pParams, boolean pCheckOnly) throws RepositoryException {
    mBuilder = pBuilder;
    mParams = pCheckOnly ? null : pParams;
    mPos = 0;
    try {
      Query query = parseOr();
      SortDirectives sort = null;
      int[] range = { 0, -1 };
      if (keyword("ORDER")) {
        expect("BY");
        sort = new SortDirectives();
        do {
          String path = next();
          keyword("SORT");
          int dir = keyword("DESC") ? SortDirective.DIR_DESCENDING : SortDirective.DIR_ASCENDING;
          if (dir == SortDirective.DIR_ASCENDING) keyword("ASC");
          sort.addDirective(new SortDirective(path, dir));
        } while (symbol(","));
      }
      if (keyword("RANGE")) {
        String first = next();
        if (first.equals("+")) {
          range[1] = Integer.parseInt(next());
        } else {
          range[0] = Integer.parseInt(first);
          if (symbol("+")) range[1] = Integer.parseInt(next());
        }
      }
      if (mPos < mTokens.size()) {
        throw new RepositoryException("Unexpected '" + mTokens.get(mPos) + "' in RQL: " + mText);
      }
      return new Object[] { query, sort, range };
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      throw new RepositoryException("Bad RQL: " + mText, e);
    }
  }

  Query parseOr() throws RepositoryException {
    List<Query> queries = new ArrayList<Query>();
    queries.add(parseAnd());
    while (keyword("OR")) queries.add(parseAnd());
    return queries.size() == 1 ? queries.get(0) : mBuilder.createOrQuery(queries.toArray(new Query[0]));
  }

  Query parseAnd() throws RepositoryException {
    List<Query> queries = new ArrayList<Query>();
    queries.add(parseNot());
    while (keyword("AND")) queries.add(parseNot());
    return queries.size() == 1 ? queries.get(0) : mBuilder.createAndQuery(queries.toArray(new Query[0]));
  }

  Query parseNot() throws RepositoryException {
    if (keyword("NOT")) return mBuilder.createNotQuery(parseNot());
    if (symbol("(")) {
      Query query = parseOr();
      expect(")");
      return query;
    }
    if (keyword("ALL")) return mBuilder.createUnconstrainedQuery();
    QueryExpression property = mBuilder.createPropertyQueryExpression(next());
    if (keyword("IS")) {
      boolean not = keyword("NOT");
      expect("NULL");
      Query query = mBuilder.createIsNullQuery(property);
      return not ? mBuilder.createNotQuery(query) : query;
    }
    if (keyword("INCLUDES")) return mBuilder.createIncludesQuery(property, parseValue());
    String op = next();
    int operation =
      op.equals("=") ? QueryBuilder.EQUALS
      : op.equals("!=") ? QueryBuilder.NOT_EQUALS
      : op.equals("<") ? QueryBuilder.LESS_THAN
      : op.equals(">") ? QueryBuilder.GREATER_THAN
      : op.equals("<=") ? QueryBuilder.LESS_THAN_OR_EQUALS
      : op.equals(">=") ? QueryBuilder.GREATER_THAN_OR_EQUALS
      : -1;
    // Any other operator ends the parse here with a RepositoryException, so forms that the host's
    // RQL reads, such as STARTS WITH, CONTAINS or IN, are not supported by this stub.
    if (operation < 0) throw new RepositoryException("Unknown operator '" + op + "' in RQL: " + mText);
    return mBuilder.createComparisonQuery(property, parseValue(), operation);
  }

  QueryExpression parseValue() throws RepositoryException {
    String token = next();
    Object value;
    if (token.startsWith("?")) {
      int index = Integer.parseInt(token.substring(1));
      if (mParams != null && index >= mParams.length) {
        throw new RepositoryException("No parameter " + token + " for RQL: " + mText);
      }
      value = mParams == null ? null : mParams[index];
    } else if (token.startsWith("\"")) {
      value = token.substring(1, token.length() - 1);
    } else if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) {
      value = Boolean.valueOf(token);
    } else if (token.equalsIgnoreCase("date")) {
      expect("(");
      String text = next();
      expect(")");
      String pattern = ResourceBundle.getBundle("atg.repository.RepositoryResources").getString("dateFormat");
      try {
        value = new SimpleDateFormat(pattern).parse(text.substring(1, text.length() - 1));
      } catch (ParseException e) {
        throw new RepositoryException("Bad date " + text + " in RQL: " + mText, e);
      }
    } else if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
      value = token.indexOf('.') >= 0 ? (Object) Double.valueOf(token) : (Object) Long.valueOf(token);
    } else {
      return mBuilder.createPropertyQueryExpression(token);
    }
    return mBuilder.createConstantQueryExpression(value);
  }

  String next() {
    return mTokens.get(mPos++);
  }

  boolean keyword(String pWord) {
    if (mPos < mTokens.size() && mTokens.get(mPos).equalsIgnoreCase(pWord)) {
      mPos++;
      return true;
    }
    return false;
  }

  boolean symbol(String pSymbol) {
    return keyword(pSymbol);
  }

  void expect(String pWord) throws RepositoryException {
    if (!keyword(pWord)) {
      throw new RepositoryException("Expected " + pWord + " in RQL: " + mText);
    }
  }

  static List<String> tokenize(String pText) throws RepositoryException {
    List<String> tokens = new ArrayList<String>();
    int i = 0;
    while (i < pText.length()) {
      char c = pText.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '"') {
        int end = pText.indexOf('"', i + 1);
        if (end < 0) throw new RepositoryException("Unterminated string in RQL: " + pText);
        tokens.add(pText.substring(i, end + 1));
        i = end + 1;
      } else if ("<>!=".indexOf(c) >= 0) {
        int end = (i + 1 < pText.length() && pText.charAt(i + 1) == '=') ? i + 2 : i + 1;
        tokens.add(pText.substring(i, end));
        i = end;
      } else if ("(),+".indexOf(c) >= 0) {
        tokens.add(String.valueOf(c));
        i++;
      } else {
        int start = i;
        while (i < pText.length() && (Character.isLetterOrDigit(pText.charAt(i)) || "._?-".indexOf(pText.charAt(i)) >= 0)) i++;
        if (i == start) throw new RepositoryException("Unexpected '" + c + "' in RQL: " + pText);
        tokens.add(pText.substring(start, i));
      }
    }
    return tokens;
  }
}
