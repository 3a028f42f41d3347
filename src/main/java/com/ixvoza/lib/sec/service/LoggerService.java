/*
 * Uploads pending logs in the background, then cancels any alarm set with an equal service intent.
 * Each call points SecLib at this service, runs the blocking upload and clears that alarm. An
 * IllegalStateException from these steps is logged and dropped so the worker does not crash.
 */
package com.ixvoza.lib.sec.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Background service that uploads the pending logs and cancels the scheduled alarm.
 */
public class LoggerService extends IntentService {
  public LoggerService() {
    super("WorkerIntentService");
  }

  @Override
  public final void onHandleIntent(final Intent intent) {
    LogUtils.v("LoggerService.onHandleIntent()");

    // A null intent means nothing is run: no upload and no alarm cancel.
    if (null == intent) {
      return;
    }

    try {
      SecLib.setContext(this);

      SecLib.blockingLogUpload();

      // The intent matches on component and request code 0, so cancelling the returned
      // PendingIntent removes an alarm scheduled with an equal intent. FLAG_UPDATE_CURRENT returns
      // the existing one if there is one.
      final PendingIntent sender = PendingIntent.getService(this, 0, new Intent(this, LoggerService.class), PendingIntent.FLAG_UPDATE_CURRENT);

      if (sender != null) {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
      }

    } catch (final IllegalStateException e) {
      LogUtils.d("Ignoring IllegalStateException: " + e.getMessage());
    }
  }
}
