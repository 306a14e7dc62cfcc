package atg.ticketing;

import atg.nucleus.GenericService;

/** Property manager for the OutboundMessageActivity item. Ticketing
 * uses a property manager to abstract the property names in the
 * item-descriptor. This class is a GenericService, and can be configured
 * in Nucleus.
 * @beaninfo description: Mapping of names to property names.
 *
 **/

public class OutboundMessageActivityPropertyManager extends GenericService {

    // -------------------------------------
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/OutboundMessageActivityPropertyManager.java#3 $$Change: 1174377 $";


    /**
     * Each default is the property name in the item-descriptor. Nucleus configuration can override
     * any of them when the item-descriptor uses a different name.
     */
    String mChannelPropertyName = "channel";

    /**
     * Set the channel property name in OutboundMessageActivity item-descriptor
     * @beaninfo description: Property name for "channel"
     */
    public void setChannelPropertyName(String pChannelPropertyName) {
        // The setters store the value as given, without checking that the item-descriptor has that
        // property. A null or empty name is accepted here and only fails when an item is read.
        mChannelPropertyName = pChannelPropertyName;
    }

    /**
     * Get the channel property name in OutboundMessageActivity item-descriptor
     * @beaninfo description: Property name for "channel"
     */
    public String getChannelPropertyName() {
        return mChannelPropertyName;
    }


    String mFromAddressPropertyName = "fromAddress";

    /**
     * Set the from address in property name in OutboundMessageActivity 
     * item-descriptor
     * @beaninfo description: Property name for "fromAddress"
     */
    public void setFromAddressPropertyName(String pFromAddressPropertyName) {
        mFromAddressPropertyName = pFromAddressPropertyName;
    }

    /**
     * Get the from address in property name in OutboundMessageActivity 
     * item-descriptor
     * @beaninfo description: Property name for "fromAddress"
     */
    public String getFromAddressPropertyName() {
        return mFromAddressPropertyName;
    }

    String mDueTimePropertyName = "dueTime";

    /**
     * Set the due time property name in OutboundMessageActivity item-descriptor
     * @beaninfo description: Property name for "dueTime"
     */
    public void setDueTimePropertyName(String pDueTimePropertyName) {
        mDueTimePropertyName = pDueTimePropertyName;
    }

    /**
     * Get the due time property name in OutboundMessageActivity item-descriptor
     * @beaninfo description: Property name for "dueTime"
     */
    public String getDueTimePropertyName() {
        return mDueTimePropertyName;
    }

    /**
     * Unlike the other property name fields, which are package-private, this one is protected, so
     * subclasses in other packages can read or replace it directly.
     */
    protected String mHasAttachmentsPropertyName = "hasAttachments";

    /**
     * Set the name of the property that indicates if the e-mail has attachments.
     * @see #getHasAttachmentsPropertyName
     * @param pHasAttachmentsPropertyName The property name.
     */
    public void setHasAttachmentsPropertyName(String pHasAttachmentsPropertyName) {
        mHasAttachmentsPropertyName = pHasAttachmentsPropertyName;
    }

    /**
     * Get the name of the property that indicates if the e-mail has attachments.
     * @see #setHasAttachmentsPropertyName
     * @return The name of the property that indicates if the e-mail has 
     * attachments.
     */
    public String getHasAttachmentsPropertyName() {
        return mHasAttachmentsPropertyName;
    }
  

}
