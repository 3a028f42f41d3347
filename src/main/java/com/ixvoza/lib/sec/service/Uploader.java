package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Settings;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.network.ConfigRequest;
import com.ixvoza.lib.sec.network.ISecProtocol;
import com.ixvoza.lib.sec.network.SecEventRequest;
import com.ixvoza.lib.sec.network.SecProtocol;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.persistence.IDatabase;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.utils.ConnectivityHelper;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

import java.security.InvalidParameterException;

public final class Uploader implements IUploader {
  private ISecProtocol mSecProtocol;
  private Context mContext;
  private Identifiers mIdentifiers;
  private LifecycleCache mLifecycleCache;

  /**
   * Holds the batch from the last getData call; the send loops in upload read it after each fetch.
   */
  private PersistedEvent[] mEvents;

  /**
   * Constructor
   * 
   * @param lifecycleCache Lifecycle Cache
   * @param context Application Context
   */
  public Uploader(final LifecycleCache lifecycleCache, final Context context) {
    if (null == lifecycleCache) {
      throw new InvalidParameterException("lifecycleCache must not be NULL");
    }
    if (null == context) {
      throw new InvalidParameterException("context must not be NULL");
    }

    // Store References
    mLifecycleCache = lifecycleCache;
    mContext = context;

    // Bootstrap Identifiers
    mIdentifiers = new Identifiers(TelephonyUtils.getDevice(mContext), lifecycleCache.getInstall(), TelephonyUtils.getSim(mContext),
        TelephonyUtils.getRoaming(mContext));

    // Initialise SecProtocol
    mSecProtocol = new SecProtocol();
  }

  /**
   * Upload logs, this method blocks until completed
   * 
   * @param database Reference to the Database
   */
  @Override
  public void upload(final IDatabase database, final Configuration configuration) {
    if (null == database) {
      throw new InvalidParameterException("database must not be NULL");
    }
    if (null == configuration) {
      throw new InvalidParameterException("configuration must not be NULL");
    }

    try {
      // Fetch Remote Config if Required
      checkRemoteConfiguration(configuration);

      // We have a connection and a config
      LogUtils.i("SecLib is sending logs", configuration);

      // Tidy up after ourselves
      database.houseKeeping();

      // Order of sending: archived events for each known user, then events older than five days
      // under "Unknown", then recent events under the current user.
      int amountSent = 0;

      // Send any historical logs that might exist
      for (final String user : database.getUsers()) {
        while (getData(database.getLogs(user, Settings.MAX_EVENTS_PER_HTTP_REQUEST))) {
          LogUtils.i("Sending [" + mEvents.length + "] events for user [" + user + "]");

          // Send the Events
          sendEvents(user, mEvents, configuration);

          // Remove the sent events
          database.deletePersistedEvents(mEvents);
          amountSent += mEvents.length;
        }
      }

      // Clear out any logs that are older than 5 days
      while (getData(database.getOldLogs(Settings.NO_USER_ID_EVENT_AGE, Settings.MAX_EVENTS_PER_HTTP_REQUEST))) {
        LogUtils.i("Sending [" + mEvents.length + "] events for unknown user");

        // Send the Events
        sendEvents("Unknown", mEvents, configuration);

        // Remove the sent events
        database.deletePersistedEvents(mEvents);
        amountSent += mEvents.length;
      }

      // Send any recently added Events
      while (getData(database.getLogs(null, Settings.MAX_EVENTS_PER_HTTP_REQUEST))) {
        LogUtils.i("Sending [" + mEvents.length + "] new events");

        // Send the Events
        sendEvents(mLifecycleCache.getUser(), mEvents, configuration);

        // Remove the sent events
        database.deletePersistedEvents(mEvents);
        amountSent += mEvents.length;
      }

      LogUtils.i("Total of [" + amountSent + "] events sent", configuration);

    } catch (final SecProtocolException e) {
      switch (e.getAction()) {
        case WAIT_FOR_INTERNET:
          // Wait for an Internet connection
          LogUtils.i("Waiting for an Internet connection", configuration);
          LifecycleUtils.configureConnectivityReceiver(mContext, true, true, mLifecycleCache.isRoamingEnabled());
          break;
        case WAIT_FOR_MOBILE_INTERNET:
          // Wait for a Mobile Internet connection
          LogUtils.i("Waiting for a Mobile Internet connection", configuration);
          LifecycleUtils.configureConnectivityReceiver(mContext, true, false, mLifecycleCache.isRoamingEnabled());
          break;
        case WAIT:
          // A duration from the server wins; otherwise the cached retry delay is used.
          long durationMillis;

          if (e.getDuration() != null) {
            durationMillis = e.getDuration();
          } else {
            durationMillis = mLifecycleCache.getRetryDelay();
          }

          // A delay of -1 means no retry is scheduled.
          if (durationMillis != -1) {
            // Wait before retrying
            LogUtils.i("Server is not able to process the logs at the moment, will sleep and resend after [" + durationMillis + "ms]", configuration);
            // While sleeping, blockingLogUpload returns early without uploading.
            mLifecycleCache.setSleepState(durationMillis, e.getDescription());
            LifecycleUtils.startServiceLater(mContext, durationMillis);
          } else {
            LogUtils.i("Unable to send logs", configuration);
          }

          break;
        case RESET:
          mLifecycleCache.reset();
          break;
        default:
          LogUtils.i("SecLib going to sleep due to unexpected behaviour", configuration);
          // Remove the logs
          database.deleteAllLogs();
          mLifecycleCache.setSleepState(e.getDuration(), e.getDescription());
      }
    }
  }

  /**
   * Stores the fetched events
   * 
   * @param events Events fetched from the database
   * @return true if there are events to send
   */
  public boolean getData(final PersistedEvent[] events) {
    mEvents = events;

    // Only null counts as no data and ends a send loop.
    if (mEvents != null) {
      return true;
    }
    return false;
  }

  /**
   * Send Events
   * 
   * @param events Events to send
   * 
   * @throws SecProtocolException
   */
  public void sendEvents(final String user, final PersistedEvent[] events, final Configuration configuration) throws SecProtocolException {

    ConnectivityHelper.checkConnection(mContext, mLifecycleCache.isEnrichmentRequired(user), mLifecycleCache.isRoamingEnabled());

    // Increment the event count
    mLifecycleCache.incrementEvents(events.length);

    // Make the Request
    mSecProtocol.makeRequest(mContext,
        new SecEventRequest(events, configuration, mIdentifiers, user, mLifecycleCache.getRegion()), mLifecycleCache.getUrl(user));

    // Reset the Retry Delay
    mLifecycleCache.resetRetryDelay();
  }

  /**
   * Check the Remote Configuration
   */
  public void checkRemoteConfiguration(final Configuration configuration) throws SecProtocolException {
    // The remote configuration is fetched only when the cache asks for it, and the result is
    // stored back in the cache.
    if (mLifecycleCache.isRemoteConfigRequired()) {
      // Ensure a connection is available
      ConnectivityHelper.checkConnection(mContext, false, mLifecycleCache.isRoamingEnabled());

      LogUtils.i("SecLib.blockingLogUpload() Remote configuration", configuration);
      // Sent to the URL from the local configuration's environment, not to the per-user URL used
      // for events.
      mLifecycleCache.setRemoteConfig(mSecProtocol.makeRequest(mContext,
          new ConfigRequest(configuration, mIdentifiers, mLifecycleCache.getUser(), mLifecycleCache.getRegion()), configuration
              .getEnvironment().getUrl()));
    }
  }
}
