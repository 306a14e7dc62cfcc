package atg.ticketing.messages;

import java.util.Date;

/**
 *  This class represents a "Suspend ticket" event.
 */
public class SuspendTicketMessage extends ChangeStatusTicketMessage {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/SuspendTicketMessage.java#3 $$Change: 1174377 $";

  /**
   * The JMS type for this message.
   */
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.Suspend";

  /**
   * The JMS type for global messages.
   */
  public static final String GlobalJMS_MESSAGE_TYPE = "atg.ticket.GlobalSuspend";

  static final long serialVersionUID = -9042911244365345227L;

  /**
   * The same Date object is stored and returned, so changing it afterwards changes this message.
   * It is null until set.
   */
  private Date mPendingTime;
  private boolean mPendingOwnership;

  /**
   * @see atg.ticketing.messages.TicketMessage#getJMSType()
   */
  public String getJMSType() {
    // Global messages, also meant for supervisors, use a different type from ordinary ones.
    if (isGlobalMessage()) {
      return GlobalJMS_MESSAGE_TYPE;
    } else {
      return JMS_MESSAGE_TYPE;
    }
  }

  /**
   * @param pPendingTime the expiration time of the suspension
   */
  public void setPendingTime( Date pPendingTime ) {
    mPendingTime = pPendingTime;
  }

  /**
   * @return the expiration time of the suspension
   */
  public Date getPendingTime() {
    return mPendingTime;
  }

  /**
   * @param pPendingOwnership whether the ticket pending is still assigned to the agent
   */
  public void setPendingOwnership( boolean pPendingOwnership ) {
    mPendingOwnership = pPendingOwnership;
  }

  /**
   * @return whether the ticket pending is still assigned to the agent
   */
  public boolean isPendingOwnership() {
    return mPendingOwnership;
  }

}
