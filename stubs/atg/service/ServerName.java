/*
 * Stand-in for the host's component that names this server.
 */
package atg.service;

import atg.nucleus.GenericService;

public class ServerName extends GenericService {
  String mServerName;

  public void setServerName(String pServerName) {
    mServerName = pServerName;
  }

  public String serverName() {
    return mServerName;
  }
}
