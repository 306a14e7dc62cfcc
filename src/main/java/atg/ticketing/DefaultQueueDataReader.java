package atg.ticketing;

import atg.repository.RepositoryItem;

/**
 * Simple {@link QueueDataReader} implementation that returns one common set of values for
 * minutes etc, regardless of the values of other parameters.
 */
public class DefaultQueueDataReader implements QueueDataReader {

  /** CLASS_VERSION */
  public static final String CLASS_VERSION =
      "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/DefaultQueueDataReader.java#3 $$Change: 1174377 $";
  
  /** DEFAULT_AVAILABILITY_MINUTES */
  public static final int DEFAULT_AVAILABILITY_MINUTES = 0;
  /** DEFAULT_DEALLOCATION_MINUTES */
  public static final int DEFAULT_DEALLOCATION_MINUTES = 0;
  /** DEFAULT_INACTIVITY_MINUTES */
  public static final int DEFAULT_INACTIVITY_MINUTES = 0;
  /** DEFAULT_SLA_MINUTES */
  public static final int DEFAULT_SLA_MINUTES = 0;

  /** Stores the availability minutes. */
  private Integer mAvailabilityMinutes = DEFAULT_AVAILABILITY_MINUTES;
  /** Stores the deallocation minutes. */
  private Integer mDeallocationMinutes = DEFAULT_DEALLOCATION_MINUTES;
  /** Stores the inactivity minutes. */
  private Integer mInactivityMinutes = DEFAULT_INACTIVITY_MINUTES;
  /** Stores the Service Level Agreement minutes. */
  private Integer mSlaMinutes = DEFAULT_SLA_MINUTES;
  /** Flag indicating whether the default values should only be used
   * if the queue reference is null or not.  Default setting is
   * <code>true</code>. */
  private boolean mOnlyIfNoQueue = true;

  //-------------------------------------
  //  QueueDataReader methods
  //-------------------------------------
  /**
   * Returns the value of {@link #getAvailabilityMinutes()}.
   *
   * {@inheritDoc}
   */
  public Integer getAvailabilityMinutes(RepositoryItem pQueue, String pApplication,
      RepositoryItem pTicket, RepositoryItem pAgent) {

    // If this class should only set the value if a queue is
    // not provided.
    if (pQueue != null && isOnlyIfNoQueue()) {
      // With onlyIfNoQueue true, which is the default, a non-null queue yields null. This reader
      // then supplies no value, whatever the configured minutes are.
      return null;
    }
    else {
      // Returns the configured value, 0 unless it was set. If it was set to null, null is returned
      // even with no queue.
      return getAvailabilityMinutes();
    }
  }
  
  /**
   * Returns the value of {@link #getDeallocationMinutes()}.
   *
   * {@inheritDoc}
   */
  public Integer getDeallocationMinutes(RepositoryItem pQueue, String pApplication,
      RepositoryItem pTicket, RepositoryItem pAgent) {

    // If this class should only set the value if a queue is
    // not provided.
    if (pQueue != null && isOnlyIfNoQueue()) {
      // Same queue rule as getAvailabilityMinutes.
      return null;
    }
    else {
      return getDeallocationMinutes();
    }
  }
  
  /**
   * Returns the value of {@link #getInactivityMinutes()}.
   *
   * {@inheritDoc}
   */
  public Integer getInactivityMinutes(RepositoryItem pQueue, String pApplication,
      RepositoryItem pTicket, RepositoryItem pAgent) {

    // If this class should only set the value if a queue is
    // not provided.
    if (pQueue != null && isOnlyIfNoQueue()) {
      // Same queue rule as getAvailabilityMinutes.
      return null;
    }
    else {
      return getInactivityMinutes();
    }
  }
  
  /**
   * Returns the value of {@link #getSlaMinutes()}.
   *
   * {@inheritDoc}
   */
  public Integer getSlaMinutes(RepositoryItem pQueue, String pApplication,
      RepositoryItem pTicket, RepositoryItem pAgent) {
    // If this class should only set the value if a queue is
    // not provided.
    if (pQueue != null && isOnlyIfNoQueue()) {
      // Same queue rule as getAvailabilityMinutes.
      return null;
    }
    else {
      return getSlaMinutes();
    }
  }

  //-------------------------------------
  /**
   * Set the availability minutes to be returned.
   * @param pAvailabilityMinutes The minutes after which
   *  an activity becomes available to be claimed, if not
   *  claimed before.
   */
  public void setAvailabilityMinutes(Integer pAvailabilityMinutes) {
    // Null is accepted and is then returned in place of a number.
    mAvailabilityMinutes = pAvailabilityMinutes;
  }
  /**
   * Return the availability minutes that will be returned by the
   * {@link #getAvailabilityMinutes(RepositoryItem, String, RepositoryItem, RepositoryItem)}
   * method.
   * @return the availability minutes that will be returned.
   */
  public Integer getAvailabilityMinutes() {
    return mAvailabilityMinutes;
  }

  //-------------------------------------
  /**
   * Set the Service Level Agreement minutes to be returned.
   * @param pSlaMinutes The minutes after which
   *  an activity's availability changes to service level SLA.
   */
  public void setSlaMinutes(Integer pSlaMinutes) {
    mSlaMinutes = pSlaMinutes;
  }
  /**
   * Return the Service Level Agreement minutes that will be returned by the
   * {@link #getSlaMinutes(RepositoryItem, String, RepositoryItem, RepositoryItem)}
   * method.
   * @return the Service Level Agreement minutes that will be returned.
   */
  public Integer getSlaMinutes() {
    return mSlaMinutes;
  }

  //-------------------------------------
  /**
   * Set the deallocation minutes to be returned.
   * @param pDeallocationMinutes The deallocation minutes.
   */
  public void setDeallocationMinutes(Integer pDeallocationMinutes) {
    mDeallocationMinutes = pDeallocationMinutes;
  }
  /**
   * Return the deallocation minutes that will be returned by the
   * {@link #getDeallocationMinutes(RepositoryItem, String, RepositoryItem, RepositoryItem)}
   * method.
   * @return the deallocation minutes that will be returned.
   */
  public Integer getDeallocationMinutes() {
    return mDeallocationMinutes;
  }

  //-------------------------------------
  /**
   * Set the inactivity minutes to be returned.
   * @param pInactivityMinutes The minutes after which a ticket
   *  is considered inactive.
   */
  public void setInactivityMinutes(Integer pInactivityMinutes) {
    mInactivityMinutes = pInactivityMinutes;
  }
  /**
   * Return the inactivity minutes that will be returned by the
   * {@link #getInactivityMinutes(RepositoryItem, String, RepositoryItem, RepositoryItem)}
   * method.
   * @return the inactivity minutes that will be returned.
   */
  public Integer getInactivityMinutes() {
    return mInactivityMinutes;
  }

  //-------------------------------------
  /**
   * Set the flag indicating whether these default times should only be returned if the
   * queue reference passed to any of the <code>get[x]Minutes</code> methods is null.
   * @param pOnlyIfNoQueue A <code>boolean</code>.
   */
  public void setOnlyIfNoQueue(boolean pOnlyIfNoQueue) {
    // With false, the configured minutes are returned whether or not a queue is passed.
    mOnlyIfNoQueue = pOnlyIfNoQueue;
  }
  /**
   * Return flag indicating whether these default times should only be returned if the
   * queue reference passed to any of the <code>get[x]Minutes</code> methods is null.
   * @return flag indicating whether these values should only be used if
   *  no queue is provided in the call to the <code>get[x]Minutes</code> methods.
   */
  public boolean isOnlyIfNoQueue() {
    // Checked by all four get[x]Minutes methods, together with whether the queue argument is null.
    return mOnlyIfNoQueue;
  }


}
