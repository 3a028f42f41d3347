/*
 * Takes application log calls, checks them against the lifecycle cache and stores them in the
 * database, then asks for an upload service start. A logged event passes the enabled and throttle
 * checks, gets a correlated use-case id and connectivity payload, is stored and schedules a
 * delayed service start. blockingLogUpload later drains the database through a lazily built
 * uploader, but only after setConfiguration has been called. The database and lifecycle cache are
 * the state shared by every method. The user id kept in the cache decides which rows are archived
 * when the user changes or logs out.
 */
package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.Settings;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.persistence.DatabaseHelper;
import com.ixvoza.lib.sec.persistence.IDatabase;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

public final class LogsManager implements ILogsManager {
  private IDatabase mDatabase;
  /**
   * Null until the first blockingLogUpload that passes every check; reused after that.
   */
  private IUploader mUploader;
  private LifecycleCache mLifecycleCache;
  /**
   * Null until setConfiguration; while null, blockingLogUpload returns without uploading.
   */
  private Configuration mConfiguration;
  private Context mContext;

  /**
   * Creates the database and lifecycle cache and starts the database setup in the background.
   * 
   * @param context Application Context
   */
  public LogsManager(final Context context) {
    mContext = context;
    mDatabase = new DatabaseHelper(context);
    mLifecycleCache = new LifecycleCache(context);

    // preSetup runs off the calling thread, so the constructor returns before setup ends; nothing
    // here waits for it.
    new SetupDatabaseThread().start();
  }

  /**
   * Store the Configuration
   */
  @Override
  public void setConfiguration(final Configuration configuration) {
    mConfiguration = configuration;
  }

  /**
   * Update the User Identifier
   * 
   * @param type Type of identifier used
   * @param userId Unique Identifier for User
   */
  @Override
  public void setUser(final String type, final String userId) {
    LogUtils.i("SecLib.setUser() [" + type + "][" + userId + "]", mConfiguration);

    // Read before the cache is updated, because once setUser succeeds the cache holds the new id.
    // The pending events are archived under this previous id.
    final String oldUserId = mLifecycleCache.getUser();

    if (mLifecycleCache.setUser(type, userId)) {
      LogUtils.i("Change in user.  Archiving events for user[" + oldUserId + "]", mConfiguration);
      mDatabase.setUser(oldUserId);
    }

    // The upload is requested for later, not run now.
    LifecycleUtils.startServiceLater(mContext, Settings.SERVICE_START_DELAY);
  }

  @Override
  public void setRegion(final String regionId) {
    mLifecycleCache.setRegion(regionId);
  }

  @Override
  public void logoutUser() {
    LogUtils.i("SecLib.logoutUser()", mConfiguration);

    // Archive Events for User
    mDatabase.setUser(mLifecycleCache.getUser());
    // The id is taken from the cache before logoutUser() acts on it, so archiving uses the user
    // who is leaving.
    mLifecycleCache.logoutUser();
  }

  /**
   * Log an Event that has happened within the application
   * 
   * @param event Event to log
   */
  @Override
  public void logEvent(final Event event) {
    // With logging disabled the event is dropped, not stored for later.
    if (!mLifecycleCache.isUserEnabled()) {
      LogUtils.i("SecLib.logEvent() Logging Disabled", mConfiguration);
      return;
    }

    // Throttled events are discarded before enrichment, so no payload is added and nothing is
    // written.
    if (mLifecycleCache.throttleEvent(event)) {
      LogUtils.i("SecLib.logEvent() Deduplicating event", mConfiguration);
      return;
    }

    event.correlateUseCaseId(mLifecycleCache);
    event.addPayload("event-bearer", TelephonyUtils.getConnectivityInfo(mContext));

    LogUtils.i("SecLib.logEvent() " + event, mConfiguration);

    mDatabase.logEvent(event);

    // Each stored event asks for a delayed start rather than an immediate upload.
    LifecycleUtils.startServiceLater(mContext, Settings.SERVICE_START_DELAY);
  }

  /**
   * Flush the logs from the cache
   */
  @Override
  public void flush() {
    if (!mLifecycleCache.isUserEnabled()) {
      LogUtils.i("SecLib.flush() Logging Disabled", mConfiguration);
      return;
    }

    LogUtils.i("SecLib.flush()", mConfiguration);

    // Unlike logEvent, this asks for the upload service at once; the upload itself runs in that
    // service.
    LifecycleUtils.startServiceNow(mContext);
  }

  @Override
  public void setRoamingEnabled(final boolean enabled) {
    LogUtils.i("SecLib.setRoamingEnabled() enabled[" + enabled + "]", mConfiguration);

    mLifecycleCache.setRoamingEnabled(enabled);

    // Only enabling roaming schedules a start; disabling just updates the cache.
    if (enabled) {
      LifecycleUtils.startServiceLater(mContext, Settings.SERVICE_START_DELAY);
    }
  }

  @Override
  public void setLogEnabled(final boolean enabled) {
    LogUtils.i("SecLib.setLogEnabled() enabled[" + enabled + "]", mConfiguration);

    mLifecycleCache.setUserEnabled(enabled);

    if (enabled) {
      LifecycleUtils.startServiceLater(mContext, Settings.SERVICE_START_DELAY);
    }
  }

  @Override
  public void blockingLogUpload() {

    // The checks run in order: configuration, user enabled, then sleep state. Any failure returns
    // before an uploader is built.
    if (null == mConfiguration) {
      LogUtils.w("Not configured yet");
      return;
    }

    if (!mLifecycleCache.isUserEnabled()) {
      // logging currently disabled by app
      LogUtils.i("SecLib.blockingLogUpload() Logging Disabled", mConfiguration);
      return;
    }

    if (mLifecycleCache.isSleeping()) {
      LogUtils.i("SecLib.blockingLogUpload() SecLib is sleeping due to [" + mLifecycleCache.getSleepStateReason() + "]", mConfiguration);
      return;
    }

    if (mUploader == null) {
      // The Uploader constructor reads the device, SIM, roaming and install identifiers once, so
      // they stay fixed for this manager's lifetime.
      mUploader = new Uploader(mLifecycleCache, mContext);
    }

    // Blocks the caller until the upload ends; LoggerService calls it on its worker thread.
    mUploader.upload(mDatabase, mConfiguration);
  }

  /**
   * Background Thread for running the setup method on the database
   */
  private class SetupDatabaseThread extends Thread {
    @Override
    public void run() {
      mDatabase.preSetup();
    }
  }
}
