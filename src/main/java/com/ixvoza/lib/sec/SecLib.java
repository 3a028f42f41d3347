package com.ixvoza.lib.sec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixvoza.lib.sec.cache.ConfigurationCache;
import com.ixvoza.lib.sec.crash.CrashHandler;
import com.ixvoza.lib.sec.service.ILogsManager;
import com.ixvoza.lib.sec.service.LogsManager;
import com.ixvoza.lib.sec.utils.BuildUtils;
import com.ixvoza.lib.sec.utils.LegacyUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Entry point for the Security Library. All methods within the library are static.
 */
public final class SecLib {
    /**
     * Constructor private in order to ensure that no instances of this class can be created.
     */
    private SecLib() {
        // no instances of this class can be created
    }

    /**
     * The logs manager.
     */
    private static ILogsManager sLogsManager = null;

    /**
     * Used to indicate to SecLib whether to log or not.
     */
    private static boolean sDebugLogging = false;

    /**
     * Must be called before any other method. Sets up the configuration and some other essential tasks.
     * If the library is unable to complete the required initialisation tasks it will throw a
     * {@link RuntimeException}
     *
     * @param pContext Context of the caller.
     * @param pConfig Environment the library will talk to.
     * @param pDebug {@code true} for logging, {@code false} otherwise
     * @param pCrashHandler Whether an uncaught exception handler should be configured or not.
     */
    public static void init(final Context pContext, final Configuration.Env pConfig, final boolean pDebug,
                            final boolean pCrashHandler) {
        if (pContext == null) {
            throw new IllegalArgumentException("context must not be NULL");
        }
        if (pConfig == null) {
            throw new IllegalArgumentException("environment must not be NULL");
        }

        // This is set before the build check, so the error messages of later calls follow pDebug
        // even when init returns early.
        sDebugLogging = pDebug;

        // An early return here leaves the library unconfigured. Every later call then only logs an
        // error and returns.
        if (BuildUtils.checkBuildVersion(pDebug)) {
            return;
        }

        LegacyUtils.upgrade(pContext);

        try {
            PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(
                    pContext.getPackageName(), 0);

            // The client version combines versionName and versionCode, for example "2.1[42]".
            Configuration config = new Configuration("android:" + packageInfo.packageName, packageInfo.versionName
                    + "[" + packageInfo.versionCode + "]", pConfig, pDebug, pCrashHandler);

            ConfigurationCache cache = new ConfigurationCache(pContext);

            // This must run before setConfiguration overwrites the stored configuration. A
            // non-null result is sent below as the prior version.
            String firstVersion = cache.isUpgrade(config);

            cache.setConfiguration(config);

            // The application context is passed so the manager does not hold on to the caller's
            // context.
            setLogsManager(pContext.getApplicationContext(), config);

            // Sent after the logs manager is set up so that it can be logged
            if (firstVersion != null) {
                SecLib.logEvent(Event.internalEvent("application-upgrade", null).addPayload(
                        "x-vf-trace-source-prior-version", firstVersion));
            }

            LogUtils.i("SecLib configured for the [" + pConfig.name() + "] environment", config);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // A missing entry for the app's own package means the context is unusable; it is
            // rethrown unchecked.
            throw new IllegalStateException("Invalid Context", nnfe);
        }
    }

    /**
     * Used when the library is already set up ({@link #init(Context, Configuration.Env, boolean, boolean)} was
     * already called) but no logs manager exists yet in this process. The stored configuration is used.
     *
     * @param pContext Context of the caller.
     */
    public static void setContext(final Context pContext) {
        if (pContext == null) {
            throw new IllegalArgumentException("context must not be NULL");
        }

        if (BuildUtils.checkBuildVersion(sDebugLogging)) {
            return;
        }

        // Only the first call in a process creates the manager. Later calls return without
        // re-reading the stored configuration.
        if (sLogsManager != null) {
            return;
        }

        ConfigurationCache cache = new ConfigurationCache(pContext);

        // A previous init must have stored a configuration.
        if (cache.isSetup() == false) {
            throw new IllegalStateException("Library has not yet been setup");
        }

        setLogsManager(pContext.getApplicationContext(), cache.getConfiguration());
    }

    /**
     * This method can be used to set the logged in user once a user has logged into the application.
     * <p>
     * Note: After setUser(...) is called once, it will NOT be needed to be called again unless it is required to update
     * the values.
     * </p>
     *
     * @param pType Type of the user identifier.
     * @param pValue Value of the user identifier.
     */
    public static void setUser(final String pType, final String pValue) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.setUser()", sDebugLogging);
            return;
        }

        sLogsManager.setUser(pType, pValue);
    }

    /**
     * Set the region for the current user.
     * <p>
     * Note: after setRegion(...) is called once, it will NOT be needed to be called again, unless it is required to
     * update the values.
     * </p>
     *
     * @param pRegion name of region.
     */
    public static void setRegion(final String pRegion) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.setRegion()", sDebugLogging);
            return;
        }

        sLogsManager.setRegion(pRegion);
    }

    /**
     * Sets the application ID in the configuration to "android:" followed by the given package name and applies the
     * configuration to the logs manager.
     *
     * @param pContext Context of the caller.
     * @param pPackageName name of business app.
     */
    public static void setPackageName(final Context pContext, final String pPackageName) {

        if (sLogsManager == null) {
            LogUtils.w("Error: SecLib.setPackageName() must be called after SecLib.init");
            return;
        }

        ConfigurationCache cache = new ConfigurationCache(pContext);
        Configuration config = cache.getConfiguration();
        config.setAppId("android:" + pPackageName);

        // The caller's context is passed as given here, not its application context. The changed
        // configuration is applied to the manager but not written back to the cache.
        setLogsManager(pContext, config);

    }

    /**
     * Call this method when a user logs out of the application to clear user Information.
     */
    public static void logoutUser() {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.logoutUser()", sDebugLogging);
            return;
        }

        sLogsManager.logoutUser();
    }

    /**
     * Pass an {@link Event} to this method. The event is handed to the logs manager and then recycled.
     *
     * @param pEvent {@link Event} which has already been correctly prepared.
     */
    public static void logEvent(final Event pEvent) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.logEvent()", sDebugLogging);
            return;
        }

        // The event is recycled right after hand-over, so callers must not use it after this call.
        // The early return above skips recycling.
        sLogsManager.logEvent(pEvent);

        if (pEvent != null) {
            pEvent.recycle();
        }
    }

    /**
     * Force a flushing on the event database.
     */
    public static void flush() {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.flush()", sDebugLogging);
            return;
        }

        sLogsManager.flush();
    }

    /**
     * Allow/Disallow roaming for {@link #flush()}.
     *
     * @param pEnabled {@code true} to enable roaming, {@code false} otherwise
     */
    public static void setRoamingEnabled(final boolean pEnabled) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.setRoamingEnabled()", sDebugLogging);
            return;
        }

        sLogsManager.setRoamingEnabled(pEnabled);
    }

    /**
     * Set whether or not logging will go to logcat.
     *
     * @param pEnabled {@code true} to enable logging to logcat, {@code false} otherwise
     */
    public static void setLogEnabled(final boolean pEnabled) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.setLogEnabled()", sDebugLogging);
            return;
        }

        sLogsManager.setLogEnabled(pEnabled);
    }

    /**
     * Upload the logs from this device to the back end log servers, blocking until done.
     */
    public static void blockingLogUpload() {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.blockingLogUpload()", sDebugLogging);
            return;
        }

        sLogsManager.blockingLogUpload();
    }

    /**
     * Creates the {@link LogsManager} instance if needed and sets its configuration. Installs the crash handler if
     * the configuration asks for it.
     *
     * @param pContext The context used.
     * @param pConfiguration The configuration used.
     */
    private static void setLogsManager(final Context pContext, final Configuration pConfiguration) {
        if (pContext == null) {
            throw new IllegalArgumentException("context must not be NULL");
        }
        if (pConfiguration == null) {
            throw new IllegalArgumentException("configuration must not be NULL");
        }

        // When enabled, the crash handler is initialised on every call, including repeat calls
        // that only replace the configuration.
        if (pConfiguration.isCrashHandler()) {
            CrashHandler.init(pContext);
        }

        // There is one manager per process; later calls only replace its configuration.
        if (sLogsManager == null) {
            sLogsManager = new LogsManager(pContext);
        }

        sLogsManager.setConfiguration(pConfiguration);
    }
}
