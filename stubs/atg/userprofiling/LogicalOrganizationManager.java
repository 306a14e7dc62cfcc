/*
 * Stand-in for the host's manager of logical organizations (such as queues) that belong to
 * physical organizations, over the profile repository. Property names go through the
 * propertyNameMap; a name that is not mapped stands for itself, as every item name does.
 */
package atg.userprofiling;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.HashMap;
import java.util.Map;

public class LogicalOrganizationManager extends GenericService {
  MutableRepository mLogicalOrganizationRepository;
  String mLogicalOrganizationItemDescriptorName = "logicalOrganization";
  Map mPropertyNameMap = new HashMap();
  // the user property that holds the user's physical organization
  String mUserOrganizationPropertyName = "organization";
  String mPhysicalOrganizationsNamePropertyName = "name";

  public void setLogicalOrganizationRepository(MutableRepository pRepository) {
    mLogicalOrganizationRepository = pRepository;
  }

  public MutableRepository getLogicalOrganizationRepository() {
    return mLogicalOrganizationRepository;
  }

  public String getLogicalOrganizationItemDescriptorName() {
    return mLogicalOrganizationItemDescriptorName;
  }

  public Map getPropertyNameMap() {
    return mPropertyNameMap;
  }

  public String getMappedPropertyName(String pKey) {
    Object name = mPropertyNameMap.get(pKey);
    return name == null ? pKey : (String) name;
  }

  public String getMappedItemName(String pKey) {
    return pKey;
  }

  public String getNamePropertyName() {
    return getMappedPropertyName("name");
  }

  public String getPhysicalOrganizationIdPropertyName() {
    return getMappedPropertyName("physicalOrganizationId");
  }

  public String getPhysicalOrganizationNamePropertyName() {
    return getMappedPropertyName("physicalOrganizationName");
  }

  /**
   * The name property of the physical organizations themselves.
   */
  public String getPhysicalOrganizationsNamePropertyName() {
    return mPhysicalOrganizationsNamePropertyName;
  }

  public RepositoryView getLogicalOrganizationView() throws RepositoryException {
    return getLogicalOrganizationRepository().getView(getLogicalOrganizationItemDescriptorName());
  }

  public Object getOneProperty(RepositoryItem pItem, String pPropertyName) throws RepositoryException {
    return pItem.getPropertyValue(pPropertyName);
  }

  public RepositoryItem[] getAllLogicalOrganizations() throws RepositoryException {
    return getLogicalOrganizationView().executeQuery(getLogicalOrganizationView().getQueryBuilder().createUnconstrainedQuery());
  }

  public RepositoryItem[] searchLogicalOrganizations(String pRqlQuery, Object[] pParams) throws RepositoryException {
    return RqlStatement.parseRqlStatement(pRqlQuery).executeQuery(getLogicalOrganizationView(), pParams);
  }

  public RepositoryItem getLogicalOrganizationByName(String pName) throws RepositoryException {
    RepositoryItem[] items = findByProperty(getNamePropertyName(), pName);
    return items == null ? null : items[0];
  }

  public RepositoryItem[] getLogicalOrganizationsByPhysicalOrganization(String pPhysicalOrganizationId)
    throws RepositoryException {
    return findByProperty(getPhysicalOrganizationIdPropertyName(), pPhysicalOrganizationId);
  }

  RepositoryItem[] findByProperty(String pPropertyName, Object pValue) throws RepositoryException {
    RepositoryView view = getLogicalOrganizationView();
    QueryBuilder qb = view.getQueryBuilder();
    return view.executeQuery(qb.createComparisonQuery(qb.createPropertyQueryExpression(pPropertyName),
                                                      qb.createConstantQueryExpression(pValue), QueryBuilder.EQUALS));
  }

  /**
   * The user's physical organization, or null when the user has none.
   */
  public RepositoryItem[] getAllPhysicalOrganizationsForUser(RepositoryItem pUser) throws RepositoryException {
    RepositoryItem organization = (RepositoryItem) pUser.getPropertyValue(mUserOrganizationPropertyName);
    return organization == null ? null : new RepositoryItem[] { organization };
  }
}
