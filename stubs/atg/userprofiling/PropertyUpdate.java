/*
 * Stand-in for the host's record of one change to a profile property.
 */
package atg.userprofiling;

public class PropertyUpdate {
  String mPropertyName;
  Object mOldValue;
  Object mNewValue;
  int mUpdateType;

  public PropertyUpdate(String pPropertyName, Object pOldValue, Object pNewValue, int pUpdateType) {
    mPropertyName = pPropertyName;
    mOldValue = pOldValue;
    mNewValue = pNewValue;
    mUpdateType = pUpdateType;
  }

  public String getPropertyName() {
    return mPropertyName;
  }

  public Object getOldValue() {
    return mOldValue;
  }

  public Object getNewValue() {
    return mNewValue;
  }

  public int getUpdateType() {
    return mUpdateType;
  }
}
