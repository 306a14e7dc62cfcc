/*
 * Stand-in for the host's property descriptor, read from the repository definition: its data
 * type, the item type it refers to (possibly in another repository), whether it is required, its
 * default, its options, its attributes and, for a derived property, how it is derived.
 */
package atg.repository;

import atg.repository.dp.Derivation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepositoryPropertyDescriptor {
  String mName;
  String mDataType;
  Class<?> mPropertyType;
  String mItemType;
  String mItemRepository;
  ItemDescriptorImpl mOwner;
  boolean mRequired;
  boolean mCascadeDelete;
  String mDefault;
  List<String> mOptions = new ArrayList<String>();
  Map<String, Object> mAttributes = new LinkedHashMap<String, Object>();
  String mDerivationMethod;
  List<String> mDerivationExpressions = new ArrayList<String>();
  Derivation mDerivation;

  public String getName() {
    return mName;
  }

  public Class getPropertyType() {
    return mPropertyType;
  }

  /**
   * Every property is read and queried here.
   */
  public boolean isReadable() {
    return true;
  }

  public boolean isQueryable() {
    return true;
  }

  public boolean isRequired() {
    return mRequired;
  }

  /**
   * A derived property is not written.
   */
  public boolean isWritable() {
    return mDerivationMethod == null;
  }

  /**
   * The values that the definition lists for this property.
   */
  public List<String> getOptionValues() {
    return mOptions;
  }

  /**
   * The descriptor of the item this property refers to; null for a property that holds no item.
   */
  public RepositoryItemDescriptor getPropertyItemDescriptor() {
    if (mItemType == null || mPropertyType != RepositoryItem.class) {
      return null;
    }
    try {
      Repository repository = mItemRepository == null ? mOwner.mRepository
        : (Repository) mOwner.mRepository.resolveName(mItemRepository);
      return repository == null ? null : repository.getItemDescriptor(mItemType);
    } catch (RepositoryException e) {
      return null;
    }
  }

  /**
   * A named attribute from the definition.
   */
  public Object getValue(String pAttributeName) {
    return mAttributes.get(pAttributeName);
  }

  boolean isCollection() {
    return mPropertyType == Set.class || mPropertyType == List.class;
  }

  /**
   * Converts a value to this property's type.
   */
  Object convert(Object pValue) {
    if (pValue == null) {
      return null;
    }
    Class<?> type = mPropertyType;
    if (type == Integer.class) return pValue instanceof Number ? Integer.valueOf(((Number) pValue).intValue()) : Integer.valueOf(pValue.toString().trim());
    if (type == Long.class) return pValue instanceof Number ? Long.valueOf(((Number) pValue).longValue()) : Long.valueOf(pValue.toString().trim());
    if (type == Double.class) return pValue instanceof Number ? Double.valueOf(((Number) pValue).doubleValue()) : Double.valueOf(pValue.toString().trim());
    if (type == Boolean.class) return pValue instanceof Boolean ? pValue : Boolean.valueOf(pValue.toString().trim());
    if (type == String.class) return pValue.toString();
    if (type == Timestamp.class && !(pValue instanceof Timestamp)) {
      return new Timestamp(pValue instanceof Date ? ((Date) pValue).getTime() : ((Number) pValue).longValue());
    }
    if (type == Date.class && pValue instanceof Number) return new Date(((Number) pValue).longValue());
    if (type == Set.class && !(pValue instanceof Set)) return new LinkedHashSet<Object>(QueryBuilder.asList(pValue));
    if (type == List.class && !(pValue instanceof List)) return new ArrayList<Object>(QueryBuilder.asList(pValue));
    if (type == RepositoryItem.class && !(pValue instanceof RepositoryItem)) {
      throw new IllegalArgumentException("Property " + mName + " takes an item, not " + pValue);
    }
    return pValue;
  }

  /**
   * The value of a derived property of pItem. The stand-in's own methods are "sort", the
   * collection of its expression sorted by the sortProperty attribute in the sortDirection
   * attribute, and "minutesSince", the whole minutes since the date of its expression. Any other
   * is the derivation method registered under that name.
   */
  Object derive(RepositoryItemImpl pItem) {
    if ("sort".equals(mDerivationMethod)) {
      Object source = pItem.getPropertyValue(mDerivationExpressions.get(0));
      List<Object> items = QueryBuilder.asList(source);
      if (items == null) {
        return null;
      }
      SortDirectives directives = new SortDirectives();
      directives.addDirective(new SortDirective((String) getValue("sortProperty"),
        "descending".equals(getValue("sortDirection")) ? SortDirective.DIR_DESCENDING : SortDirective.DIR_ASCENDING));
      RepositoryItem[] sorted = RepositorySorter.sort(items.toArray(new RepositoryItem[0]), directives);
      return new ArrayList<Object>(java.util.Arrays.asList(sorted));
    }
    if ("minutesSince".equals(mDerivationMethod)) {
      Date since = (Date) pItem.getPropertyValue(mDerivationExpressions.get(0));
      return since == null ? null : convert((System.currentTimeMillis() - since.getTime()) / 60000);
    }
    try {
      Derivation derivation = getDerivation();
      synchronized (derivation) {
        return derivation.getMethod().derivePropertyValue(pItem);
      }
    } catch (RepositoryException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The derivation through a registered method, for a derived property that is not one of the
   * stand-in's own; made and checked with the method's validate() the first time.
   */
  Derivation getDerivation() throws RepositoryException {
    if (mDerivation == null && mDerivationMethod != null
        && !"sort".equals(mDerivationMethod) && !"minutesSince".equals(mDerivationMethod)) {
      Derivation derivation = new Derivation(this, mOwner, mDerivationMethod, mDerivationExpressions);
      List<?> errors = derivation.getMethod().validate();
      if (!errors.isEmpty()) {
        throw new RepositoryException("The derivation of " + this + " is not valid: " + errors);
      }
      mDerivation = derivation;
    }
    return mDerivation;
  }

  public String toString() {
    return mOwner.getItemDescriptorName() + "." + mName;
  }
}
