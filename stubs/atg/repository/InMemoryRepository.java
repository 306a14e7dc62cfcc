/*
 * Stand-in for the host's repository component: items kept in memory, described by a definition
 * file of the stand-in's own making, read from beside the component on the config path:
 *
 *   <repository>
 *     <item-descriptor name="..." super-type="..." last-modified-property="...">
 *       <property name="..." data-type="string|int|long|double|boolean|timestamp|date|set|list"
 *                 item-type="..." component-item-type="..." repository="/path/of/other/repository"
 *                 required="true" default="..." cascade="delete">
 *         <option value="..."/>
 *         <attribute name="..." value="..."/>
 *         <derivation method="..."><expression>property</expression></derivation>
 *       </property>
 *     </item-descriptor>
 *     <item descriptor="..." id="..."><value name="...">...</value></item>
 *   </repository>
 *
 * The items listed in the definition are added when the repository starts. Removing an item also
 * removes the items that its cascade="delete" properties refer to.
 *
 * A derivation method other than the stand-in's own is one that a class listed in derivationMethods
 * registers when it is loaded at the start; the start fails when the method finds the derivation
 * not valid.
 *
 * Adding or updating an item stamps its last-modified property with the time, and also adds the
 * transient items of this repository that it refers to.
 * Updating a transient item does nothing: it is stored when it is added. Serialized items are
 * read back from the repository last started under their repository name.
 */
package atg.repository;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Items live only in memory, and no add, update or remove here joins a transaction. So a rollback
 * does not undo these changes here, unlike the platform's SQL repository, where they roll back
 * with the transaction.
 */
public class InMemoryRepository extends GenericService implements MutableRepository {
  static final Map<String, InMemoryRepository> sRepositories = new java.util.concurrent.ConcurrentHashMap<String, InMemoryRepository>();
  String mRepositoryName;
  String mDefinitionFile;
  Map<String, ItemDescriptorImpl> mDescriptors = new LinkedHashMap<String, ItemDescriptorImpl>();
  Map<ItemDescriptorImpl, Map<String, RepositoryItemImpl>> mItems = new LinkedHashMap<ItemDescriptorImpl, Map<String, RepositoryItemImpl>>();
  long mNextId = 10001;
  String[] mDerivationMethods = new String[0];

  public void setRepositoryName(String pRepositoryName) {
    mRepositoryName = pRepositoryName;
  }

  public String getRepositoryName() {
    return mRepositoryName;
  }

  public void setDefinitionFile(String pDefinitionFile) {
    mDefinitionFile = pDefinitionFile;
  }

  public String getDefinitionFile() {
    return mDefinitionFile;
  }

  public void setDerivationMethods(String[] pDerivationMethods) {
    mDerivationMethods = pDerivationMethods;
  }

  public void doStartService() throws ServiceException {
    File file = getNucleus().findConfigFile(getAbsoluteName(), getDefinitionFile());
    if (file == null) {
      throw new ServiceException("No repository definition " + getDefinitionFile());
    }
    try {
      for (String name : mDerivationMethods) {
        Class.forName(name);
      }
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      for (Element descElement : children(root, "item-descriptor")) {
        String superType = descElement.getAttribute("super-type");
        ItemDescriptorImpl desc = new ItemDescriptorImpl(descElement.getAttribute("name"),
                                                         superType.length() == 0 ? null : mDescriptors.get(superType), this);
        if (attribute(descElement, "last-modified-property") != null) {
          desc.mLastModifiedProperty = attribute(descElement, "last-modified-property");
        }
        for (Element propElement : children(descElement, "property")) {
          RepositoryPropertyDescriptor pd = readProperty(propElement);
          pd.mOwner = desc;
          desc.mProperties.put(pd.mName, pd);
        }
        mDescriptors.put(desc.mName, desc);
        if (desc.mSuperType == null) {
          mItems.put(desc, new LinkedHashMap<String, RepositoryItemImpl>());
        }
      }
      for (ItemDescriptorImpl desc : mDescriptors.values()) {
        for (RepositoryPropertyDescriptor pd : desc.mProperties.values()) {
          pd.getDerivation();
        }
      }
      for (Element itemElement : children(root, "item")) {
        MutableRepositoryItem item = createItem(attribute(itemElement, "id"), itemElement.getAttribute("descriptor"));
        for (Element value : children(itemElement, "value")) {
          item.setPropertyValue(value.getAttribute("name"), value.getTextContent().trim());
        }
        addItem(item);
      }
    } catch (Exception e) {
      throw new ServiceException("Cannot read repository definition " + file, e);
    }
    sRepositories.put(getRepositoryName(), this);
  }

  RepositoryPropertyDescriptor readProperty(Element pElement) {
    RepositoryPropertyDescriptor pd = new RepositoryPropertyDescriptor();
    pd.mName = pElement.getAttribute("name");
    pd.mDataType = pElement.getAttribute("data-type");
    pd.mItemType = attribute(pElement, "item-type");
    if (pd.mItemType == null) {
      pd.mItemType = attribute(pElement, "component-item-type");
    }
    pd.mItemRepository = attribute(pElement, "repository");
    pd.mRequired = "true".equals(pElement.getAttribute("required"));
    pd.mDefault = attribute(pElement, "default");
    pd.mCascadeDelete = "delete".equals(pElement.getAttribute("cascade"));
    String type = pd.mDataType;
    pd.mPropertyType =
      "set".equals(type) ? Set.class
      : "list".equals(type) ? List.class
      : attribute(pElement, "item-type") != null ? RepositoryItem.class
      : "int".equals(type) ? Integer.class
      : "long".equals(type) ? Long.class
      : "double".equals(type) ? Double.class
      : "boolean".equals(type) ? Boolean.class
      : "timestamp".equals(type) ? Timestamp.class
      : "date".equals(type) ? Date.class
      : String.class;
    for (Element option : children(pElement, "option")) {
      pd.mOptions.add(option.getAttribute("value"));
    }
    for (Element attr : children(pElement, "attribute")) {
      pd.mAttributes.put(attr.getAttribute("name"), attr.getAttribute("value"));
    }
    for (Element derivation : children(pElement, "derivation")) {
      pd.mDerivationMethod = derivation.getAttribute("method");
      for (Element expression : children(derivation, "expression")) {
        pd.mDerivationExpressions.add(expression.getTextContent().trim());
      }
    }
    return pd;
  }

  static String attribute(Element pElement, String pName) {
    String value = pElement.getAttribute(pName);
    return value.length() == 0 ? null : value;
  }

  static List<Element> children(Element pElement, String pName) {
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = pElement.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && node.getNodeName().equals(pName)) {
        result.add((Element) node);
      }
    }
    return result;
  }

  //-------------------------------------
  // Repository

  public RepositoryItemDescriptor getItemDescriptor(String pDescriptorName) throws RepositoryException {
    return mDescriptors.get(pDescriptorName);
  }

  public RepositoryView getView(String pDescriptorName) throws RepositoryException {
    return descriptor(pDescriptorName);
  }

  ItemDescriptorImpl descriptor(String pDescriptorName) throws RepositoryException {
    ItemDescriptorImpl desc = mDescriptors.get(pDescriptorName);
    if (desc == null) {
      throw new RepositoryException("No item descriptor " + pDescriptorName + " in " + getAbsoluteName());
    }
    return desc;
  }

  public synchronized RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    ItemDescriptorImpl desc = descriptor(pDescriptorName);
    RepositoryItemImpl item = mItems.get(desc.getRoot()).get(pId);
    return (item != null && RepositoryUtils.isTypeOfItemDesc(item.mDescriptor, desc)) ? item : null;
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return (MutableRepositoryItem) getItem(pId, pDescriptorName);
  }

  public MutableRepositoryItem[] getItemsForUpdate(String[] pIds, String pDescriptorName) throws RepositoryException {
    List<MutableRepositoryItem> items = new ArrayList<MutableRepositoryItem>();
    for (String id : pIds) {
      MutableRepositoryItem item = getItemForUpdate(id, pDescriptorName);
      if (item != null) {
        items.add(item);
      }
    }
    return items.toArray(new MutableRepositoryItem[0]);
  }

  synchronized List<RepositoryItemImpl> getStoredItems(ItemDescriptorImpl pRoot) {
    return new ArrayList<RepositoryItemImpl>(mItems.get(pRoot).values());
  }

  //-------------------------------------
  // MutableRepository

  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    return createItem(null, pDescriptorName);
  }

  public synchronized MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    ItemDescriptorImpl desc = descriptor(pDescriptorName);
    String id = pId;
    while (id == null || mItems.get(desc.getRoot()).containsKey(id)) {
      if (pId != null) {
        throw new RepositoryException("An item with id " + pId + " already exists in " + pDescriptorName);
      }
      id = String.valueOf(mNextId++);
    }
    RepositoryItemImpl item = new RepositoryItemImpl(id, desc);
    for (RepositoryPropertyDescriptor pd : desc.mProperties.values()) {
      if (pd.mDefault != null) {
        item.setPropertyValue(pd.mName, pd.mDefault);
      }
    }
    return item;
  }

  public synchronized RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    RepositoryItemImpl item = ownItem(pItem);
    if (item.mTransient) {
      Map<String, RepositoryItemImpl> items = mItems.get(item.mDescriptor.getRoot());
      if (items.containsKey(item.mId)) {
        throw new RepositoryException("An item with id " + item.mId + " already exists in " + item.mDescriptor);
      }
      items.put(item.mId, item);
      item.mTransient = false;
      stampLastModified(item);
      addReferencedItems(item);
      item.mDescriptor.firePropertiesChanged(item);
    }
    return item;
  }

  public synchronized void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    RepositoryItemImpl item = ownItem(pItem);
    if (!item.mTransient) {
      stampLastModified(item);
      addReferencedItems(item);
      item.mDescriptor.firePropertiesChanged(item);
    }
  }

  void stampLastModified(RepositoryItemImpl pItem) {
    if (pItem.mDescriptor.mLastModifiedProperty != null) {
      pItem.mValues.put(pItem.mDescriptor.mLastModifiedProperty, new Timestamp(System.currentTimeMillis()));
    }
  }

  public synchronized void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    RepositoryItemImpl item = (RepositoryItemImpl) getItem(pId, pDescriptorName);
    if (item == null) {
      throw new RepositoryException("No item " + pId + " of " + pDescriptorName + " to remove");
    }
    mItems.get(item.mDescriptor.getRoot()).remove(pId);
    item.mTransient = true;
    item.mRemoved = true;
    item.mDescriptor.firePropertiesChanged(item);
    for (RepositoryPropertyDescriptor pd : item.mDescriptor.mProperties.values()) {
      Object value = pd.mCascadeDelete ? item.mValues.get(pd.mName) : null;
      for (Object element : value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : java.util.Collections.singletonList(value)) {
        if (element instanceof RepositoryItemImpl && !((RepositoryItemImpl) element).mTransient) {
          RepositoryItemImpl child = (RepositoryItemImpl) element;
          removeItem(child.mId, child.mDescriptor.getItemDescriptorName());
        }
      }
    }
  }

  RepositoryItemImpl ownItem(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof RepositoryItemImpl) || ((RepositoryItemImpl) pItem).mDescriptor.mRepository != this) {
      throw new RepositoryException("Item " + pItem + " is not an item of " + getAbsoluteName());
    }
    return (RepositoryItemImpl) pItem;
  }

  /**
   * Adds the transient items of this repository that pItem's stored values refer to.
   */
  void addReferencedItems(RepositoryItemImpl pItem) throws RepositoryException {
    for (Object value : new ArrayList<Object>(pItem.mValues.values())) {
      Collection<?> values = value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : java.util.Collections.singleton(value);
      for (Object element : values) {
        if (element instanceof RepositoryItemImpl && ((RepositoryItemImpl) element).mTransient
            && !((RepositoryItemImpl) element).mRemoved && ((RepositoryItemImpl) element).mDescriptor.mRepository == this) {
          addItem((RepositoryItemImpl) element);
        }
      }
    }
  }
}
