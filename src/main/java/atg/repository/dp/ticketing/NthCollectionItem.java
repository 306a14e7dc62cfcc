package atg.repository.dp.ticketing;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemImpl;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.dp.Derivation;
import atg.repository.dp.DerivationMethodImpl;
import atg.repository.dp.DerivedProperties;
import atg.repository.dp.PropertyExpression;
import atg.repository.query.PropertyQueryExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <P>This derived property method returns the nth item of a collection. This derived property method uses two XML attributes: 
 * <ul>
 *   <li><b>select</b>, which determines which item, first or last, of a collection should be returned</li>
 *   <li><b>collectionProperty</b>, a string containing the name of the property of the collection used to compare values when choosing the nth element of the returned collection</li>
 * </ul>
 * A value for the XML attribute <b>collectionProperty</b> must be specified.</p>
 * @see atg.repository.dp.DerivationMethod
 */

public class NthCollectionItem extends DerivationMethodImpl {

  //---------------------------------------------------------------------------
  // static variables
  //---------------------------------------------------------------------------

  static private final long serialVersionUID = 2893357606409377681L;

  /**
   * Source-control identifier kept as a constant; nothing in this class reads it.
   */
  public static final String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/repository/dp/ticketing/NthCollectionItem.java#3 $$Change: 1174377 $";

  /**
   * Values accepted for the select attribute. They are matched case-sensitively with equals. Any
   * other value, or none, keeps the first item whose collectionProperty value is non-null.
   */
  protected static final String SELECT_OPT_LAST = "last";
  protected static final String SELECT_OPT_FIRST = "first";
  /**
   * Name under which the static block registers this class with Derivation; the constructor reuses
   * it as the method name.
   */
  protected static final String DERIVATION_NAME = "nthCollectionItem";
  protected static final String DISPLAY_NAME ="computes the nth item of a collection";
  protected static final String SELECTION_ATTRIBUTE_NAME = "select";
  protected static final String COLLECTION_PROPERTY_ATTRIBUTE_NAME = "collectionProperty";
  protected static final String SHORT_DESCRIPTION = 
    "Computes a union of all the values of the property specified by the" +
    " collectionProperty attribute for all the objects in expression";

  //-------------------------------------
  // debug flag
  //-------------------------------------
  final protected static boolean DEBUG = false;

  
  //---------------------------------------------------------------------------
  // static initializers
  //---------------------------------------------------------------------------

  //-------------------------------------
  static {
    // register the derivation method with the static registry
    Derivation.registerDerivationMethod(DERIVATION_NAME, 
                                        NthCollectionItem.class);
  }

  //---------------------------------------------------------------------------
  // properties
  //---------------------------------------------------------------------------

  //-------------------------------------
  private String mSelectAttribute = null;
  /**
   * Attribute values are read lazily from the derived property's descriptor and then cached. A
   * missing attribute stays null and is looked up again on each call.
   */
  private String mCollectionPropertyAttribute = null;
  /**
   * Best candidate so far and its compared value, for the current derivePropertyValue call only.
   * Both are cleared at the start of each call.
   */
  private transient RepositoryItem mResultItem;
  private Object mLastPropertyValue;
  
  //---------------------------------------------------------------------------
  // constructor
  //---------------------------------------------------------------------------
  public NthCollectionItem() {
    // Name, display name and short description come from the constants above, so every instance
    // reports the same text.
    setName(DERIVATION_NAME);
    setDisplayName(DISPLAY_NAME);
    setShortDescription(SHORT_DESCRIPTION);
  }


  //-------------------------------------
  // is this derive property method queryable
  public boolean isQueryable() {
    // Values are computed from other properties in memory, so no query is offered on this derived
    // property.
    return false;
  }
  //-------------------------------------
  // create a query object
  protected Query createQuery(int pQueryType, 
                              boolean pDerivedPropertyOnLeft, 
                              boolean pCountDerivedProperty, 
                              QueryExpression pOther, 
                              int pOperator, 
                              boolean pIgnoreCase, 
                              QueryExpression pMinScore, 
                              QueryExpression pSearchStringFormat, 
                              Query pItemQuery, 
                              QueryBuilder pBuilder, 
                              PropertyQueryExpression pParentProperty,
                              List pChildPropertyList)
      throws RepositoryException 
  {
    // Returns null in line with isQueryable returning false.
    return null;
  }

  //---------------------------------------------------------------------------
  // variable methods
  //---------------------------------------------------------------------------

  /**
   * <p>Validation method ensures that the expressions used to derive the first
   * or last item contain only read- and queryable properties of a
   * collection type.</p>
   * @return List of errors, empty if there are no errors
   */

  public List validate() {
    // Errors are collected rather than thrown, so one call reports every faulty expression.
    LinkedList errors = new LinkedList();

    RepositoryPropertyDescriptor prop = getPropertyDescriptor();
    // Without the derived property's descriptor none of the checks below can run, so this is the
    // only error reported.
    if( prop == null ) {
      errors.add(new RepositoryException("ERR_NO_DP"));
      return errors;
    }

    List expressions = null;
    try {
      // If the expressions cannot be listed there is nothing to check, and that failure is the
      // only error returned.
      expressions = getDerivation().getDepthFirstExpressionList();
    } catch( RepositoryException re ) {
      errors.add(re);
      return errors;
    }

    // An expression has to be readable or queryable only when the derived property itself is.
    boolean readable = prop.isReadable();
    boolean queryable = prop.isQueryable();


    Iterator ii = expressions.iterator();
    while( ii.hasNext() ) {
      PropertyExpression pe = 
        (PropertyExpression)ii.next();

      String[] msgArgs = { pe.toString() }; 

      try {
        // An expression that fails to resolve has no descriptor. Its error is recorded and the
        // remaining checks are skipped for it only.
        pe.resolve();
      } catch( RepositoryException re ) {
        errors.add(re);
        continue;
      }

      RepositoryPropertyDescriptor epd = pe.getPropertyDescriptor();

      // An expression that refers back to the derived property would make the value depend on
      // itself.
      if( pe.references(prop) ) 
        errors.add(new RepositoryException
                     (DerivedProperties.format("ERR_DP_EXP_REFERENCES_DP",
                                               msgArgs)));

      if( readable && !epd.isReadable() ) 
        errors.add(new RepositoryException
                     (DerivedProperties.format("ERR_DP_READABLE_OP_NOT",
                                               msgArgs)));

      if( queryable && !epd.isQueryable() ) 
        errors.add(new RepositoryException
                      (DerivedProperties.format("ERR_DP_QUERYABLE_OP_NOT",
                                               msgArgs)));

      // check if the property is a collection type.....
      Class type = epd.getPropertyType();
      // isAssignableFrom is asked of the declared type. Collection, List, Set or Object pass, but
      // a concrete class such as ArrayList does not.
      if (!type.isAssignableFrom(List.class)&&
          !type.isAssignableFrom(Set.class)) {
        errors.add
          (new RepositoryException(DerivedProperties.format
                                    ("ERR_DP_EXP_NOT_COLLECTION",
                                     msgArgs)));
      }
      
    }

    return errors;
  }
  
  
  //---------------------------------------------------------------------------
  /**
   * <p>derive the property
   * (evaluate the expressions and pick the first or last item of the
   * resulting collections, compared on the collectionProperty value).</p> 
   * @param pItem the RepositoryItemImpl
   * @return the value or null if not set
   * @exception RepositoryException if the collectionProperty is not a
   * property of a collection element
   */
  public Object derivePropertyValue(RepositoryItemImpl pItem)
    throws RepositoryException
  {
    // Delegates to the bean overload; the item is only the bean the expressions are evaluated
    // against.
    return derivePropertyValue((Object)pItem) ;
  }
  /**
   * Evaluates the expressions in order and compares every element of every resulting collection
   * together. A null expression value is skipped.
   */
  public Object derivePropertyValue(Object pBean) throws RepositoryException  {
    boolean           done = false;
    boolean           inAcc = false;
    // State from an earlier call is cleared first, so an item from another bean cannot win the
    // comparison.
    setLastPropertyValue(null);
    setResultItem(null);
    List exps=getDerivation().getExpressionList();
    List listOfObjects = new ArrayList();
    String collectionPropertyName = getCollectionPropertyAttribute();
    PropertyExpression pe;
    Object value;
    Iterator jj, ii = exps.iterator();
    while( !done && ii.hasNext() ) {
      pe = (PropertyExpression)ii.next();
      value = pe.evaluate(pBean);
      if (value==null)
        continue;
      // value is a collection - so extract each element and check the 
      // property within
      if (value instanceof Collection) {
        jj = ((Collection)value).iterator();
        Object collectionPropertyValue;
        Object element;
        while (jj.hasNext()) {
          element = jj.next();
          try {
            // The property is read before the element's type is checked. If any element lacks it,
            // the whole derivation fails with ERR_INVALID_PROPERTY.
            collectionPropertyValue = DynamicBeans.getPropertyValue(element, collectionPropertyName);
          } catch (PropertyNotFoundException pnfe) {
            throw new RepositoryException(DerivedProperties.format("ERR_INVALID_PROPERTY",getCollectionPropertyAttribute()));
          }

          // Only repository items can become the result. Any other element, like a non-collection
          // value, sets inAcc, which is never cleared, so the call returns null.
          if (element instanceof RepositoryItem) {
            done = testItem((RepositoryItem)element, collectionPropertyValue, collectionPropertyName);
          
          } else {
            done = true;
            inAcc = true;
          }
          
        } 

      } else {
        // not a collection
        inAcc = true;
        // A non-collection value stops the loop over expressions, and null is returned.
        done = true;
      } 
    } // end while
    
    // if inAcc is true - invalid type for property / bad return value encountered
    if(!inAcc && listOfObjects != null){
      // When every value was null or every collection empty, the candidate is still null and is
      // passed to wrap as it is.
      return wrap(pBean, getResultItem());
    } 
    return null; 
  }

  protected String getCollectionPropertyAttribute() {
    if (mCollectionPropertyAttribute==null) {
      mCollectionPropertyAttribute = getAttribute(COLLECTION_PROPERTY_ATTRIBUTE_NAME);
    }
    return mCollectionPropertyAttribute;
  }
  
  protected String getSelectAttribute() {
    if (mSelectAttribute==null) {
      mSelectAttribute = getAttribute(SELECTION_ATTRIBUTE_NAME);
    }
    return mSelectAttribute;
  }
  
  protected String getAttribute(String pAttributeName) {
    RepositoryPropertyDescriptor pd = getDerivation().getPropertyDescriptor();
    // The cast fails with ClassCastException if the descriptor holds a non-String value under this
    // name.
    return (String)pd.getValue(pAttributeName);
  }
  
  protected RepositoryItem getResultItem() {
    return mResultItem;
  }

  protected void setResultItem(RepositoryItem pRepositoryItem) {
    mResultItem = pRepositoryItem;
  }
  
  protected void setLastPropertyValue(Object pLastPropertyValue) {
    mLastPropertyValue = pLastPropertyValue;
  }
  
  protected Object getLastPropertyValue() {
    return mLastPropertyValue;
  }
  
  /**
   * Keeps the earliest Date for select first and the latest for select last. Ties keep the item
   * seen first, since after is strict. Example with values 3, 1, 2 (days) and select first: 3 is
   * taken, 1 replaces it, 2 leaves 1 in place. With select last, 3 stays. Non-Date values never
   * replace a non-null candidate.
   */
  protected boolean testItem(RepositoryItem pItem, Object pValue, String pPropertyName) {
    boolean done = false;
    RepositoryItem lastItem = getResultItem();
    // The first item seen becomes the candidate even when its value is null.
    if (lastItem==null) {
      setResultItem(pItem);
      setLastPropertyValue(pValue);
    } else {
      Object lastPropertyValue = getLastPropertyValue();
      // A null-valued candidate gives way to the first item that has a non-null value.
      if (lastPropertyValue==null) {
        if (pValue!=null) {
          setResultItem(pItem);
          setLastPropertyValue(pValue);
        }
      } else {
        if (pValue!=null) {
          String selectAttribute = getSelectAttribute();
          
          if (pValue instanceof Date) {
            Date lastValue = (Date)lastPropertyValue;
            Date currentValue = (Date)pValue;
            
            if (SELECT_OPT_FIRST.equals(selectAttribute)) {
              // If the last value is after the current value,
              // take the current item
              if (lastValue.after(currentValue)) {
                setResultItem(pItem);
                setLastPropertyValue(currentValue);
              }
              
            } else if (SELECT_OPT_LAST.equals(selectAttribute)) {
              
              // If the current value is after the last value,
              // take the current item
              if (currentValue.after(lastValue)) {
                setResultItem(pItem);
                setLastPropertyValue(currentValue);
              }
            }
            
          } // end if pValue instanceof Date
        }
      }
    }
    // Always false, so every element of every collection is examined.
    return done;
  }
}
