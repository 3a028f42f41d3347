package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;

public interface ILogsManager {
  /**
   * Set the SecLib Configuration
   * 
   * @param configuration
   *          Configuration to be applied
   */
  void setConfiguration(final Configuration configuration);

  /**
   * Set the User Identifier
   * 
   * @param type
   *          Type of identifier used
   * @param userId
   *          Unique Identifier for User
   */
  void setUser(final String type, final String userId);

  /**
   * Flush the logs from the cache
   */
  void flush();

  /**
   * Log an Event that has happened within the application
   * 
   * @param event
   *          Event to log
   */
  void logEvent(final Event event);

  /**
   * Used to alert SecLib that the user has logged out
   */
  void logoutUser();

  /**
   * Uploads pending events on the calling thread and returns only after the attempt ends.
   */
  void blockingLogUpload();

  /**
   * While disabled, events are dropped instead of stored and no upload runs; enabling schedules an
   * upload.
   */
  void setLogEnabled(boolean enabled);

  void setRoamingEnabled(boolean enabled);

  void setRegion(final String regionId);
}
