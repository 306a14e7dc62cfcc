package atg.ticketing.messages;

/**
 * Represents the assignment of a ticket.
 */
public class AssignedTicketMessage extends TicketMessage {
    public static String CLASS_VERSION =
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/AssignedTicketMessage.java#3 $$Change: 1174377 $";

    public static final String JMS_MESSAGE_TYPE = "atg.ticket.Assign";

    public static final String GLOBAL_JMS_MESSAGE_TYPE =
        "atg.ticket.GlobalAssign";

    static final long serialVersionUID = -9042901777833754049L;

    // The user to whom the ticket was assigned
    String mUserId;

    //-------------------------------------
    /**
     * The user ID of the agent to which this ticket was assigned.
     * @beaninfo description: The user ID of the agent to which this 
     * ticket was assigned.    
     */
    public void setUserId(String pUserId) {
        mUserId = pUserId;
    }

    //-------------------------------------
    /**
     * @beaninfo description: The user ID of the agent to whom this 
     * ticket was assigned.    
     * @beaninfo attribute: displayName Agent User ID
     */
    @Override
    public String getUserId() {
        return mUserId;
    }

    String mType;

    //-------------------------------------
    /**
     * The type of the assignment
     */
    public String getType() {
        return mType;
    }

    //---------------------------------------------------------------------------
    /**
     * The type of the assignment
     */
    public void setType(String pType) {
        mType = pType;
    }
    //-----------------------------------------------------------------------------
    /**
     * A String which specifies this assigned ticket message type.  Will
     * either be <CODE>atg.ticket.Assign</CODE> or
     *    		<CODE>atg.ticket.GlobalAssign</CODE>
     */
    @Override
    public String getJMSType() {
        if (isGlobalMessage()) {
            return GLOBAL_JMS_MESSAGE_TYPE;
        }

        return JMS_MESSAGE_TYPE;
    }
}
