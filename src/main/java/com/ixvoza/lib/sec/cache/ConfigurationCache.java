package com.ixvoza.lib.sec.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.utils.SharedPreferencesUtils;

import java.security.InvalidParameterException;

/**
 * Cache for storing and retrieving the configuration for the application
 * {@link com.ixvoza.lib.sec.Configuration}.
 * 
 */
public final class ConfigurationCache {

    /**
     * Renaming this file name drops every configuration saved under the old one.
     */
    public static final String PREFS_FILE = "seclib_configuration";

    /** {@link SharedPreferences} key for storing/retrieving the application identifier */
    private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
    /** {@link SharedPreferences} key for storing/retrieving the client version */
    private static final String KEY_CLIENT_VERSION = "KEY_CLIENT_VERSION";
    /**
     * {@link SharedPreferences} key for storing/retrieving the server
     * {@link com.ixvoza.lib.sec.Configuration.Env}
     */
    private static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    /** {@link SharedPreferences} key for storing/retrieving the logging status */
    private static final String KEY_LOGGING = "KEY_LOGGING";
    /** {@link SharedPreferences} key for storing/retrieving the crash handler */
    private static final String KEY_CRASH_HANDLER = "KEY_CRASH_HANDLER";

    /**
     * The {@link SharedPreferences} for caching the configuration.
     */
    private final SharedPreferences mSharedPreferences;

    /**
     * The {@link ConfigurationCache} constructor allows the user to allocate the resources required
     * to save and load the {@link Configuration} between launches of the application.
     * 
     * @param context
     *            the {@link Context} to allocate the resources required to save and load the
     *            {@link Configuration} between launches of the application.
     */
    public ConfigurationCache(final Context context) {
        if (context == null) {
            throw new InvalidParameterException();
        }

        // Kept in a separate preferences file from the lifecycle state.
        mSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * This method allows the caller to identify if the application executing behaviour has been
     * defined.
     * 
     * @return Returns TRUE if the configuration settings exist within the local cache. Returns
     *         FALSE if the {@link Configuration} has not been set.
     */
    public boolean isSetup() {
        // All five keys must exist. setConfiguration() writes them in one editor, so a partly
        // written cache reads as not set up. A key added here makes caches saved earlier report
        // false until they are rewritten.
        return (mSharedPreferences.contains(KEY_APPLICATION_ID)
                && mSharedPreferences.contains(KEY_CLIENT_VERSION)
                && mSharedPreferences.contains(KEY_ENVIRONMENT)
                && mSharedPreferences.contains(KEY_LOGGING) && mSharedPreferences
                    .contains(KEY_CRASH_HANDLER));
    }

    /**
     * The {@link #setConfiguration(Configuration)} allows the caller to save the
     * {@link Configuration} into the {@link SharedPreferences} object for later retrieval.
     * 
     * @param configuration
     *            the instance of the {@link Configuration} object, which contains the state of the
     *            application, for saving into the {@link SharedPreferences} object.
     */
    public void setConfiguration(final Configuration configuration) {
        if (configuration == null) {
            throw new InvalidParameterException("configuration must not be NULL");
        }

        Editor editor = mSharedPreferences.edit();

        // Ensure all items in the configuration are stored in the cache, if any is added in the
        // future.
        editor.putString(KEY_APPLICATION_ID, configuration.getAppId());
        // Editor.putString with a null value works like remove(), so a null app id or client
        // version leaves that key absent and isSetup() then returns false.
        editor.putString(KEY_CLIENT_VERSION, configuration.getClientVersion());
        // Stored by enum name and read back with Env.valueOf, so renaming a constant breaks
        // reading caches saved earlier.
        editor.putString(KEY_ENVIRONMENT, configuration.getEnvironment().name());
        editor.putBoolean(KEY_LOGGING, configuration.isLoggingEnabled());
        editor.putBoolean(KEY_CRASH_HANDLER, configuration.isCrashHandler());

        SharedPreferencesUtils.apply(editor);
    }

    /**
     * The {@link #getConfiguration()} method allows the caller to retrieve the
     * {@link Configuration} of the application.
     * 
     * @return the {@link Configuration} state retrieved from {@link SharedPreferences},
     *         {@code null} otherwise.
     */
    public Configuration getConfiguration() {
        // avoid having any of the exceptions thrown on this
        if (!isSetup()) {
            return null;
        }

        // Every key is known to exist at this point, so the fallback values are not used.
        // Env.valueOf throws IllegalArgumentException if the stored name no longer matches an Env
        // constant.
        return new Configuration(mSharedPreferences.getString(KEY_APPLICATION_ID, null),
                mSharedPreferences.getString(KEY_CLIENT_VERSION, null),
                Configuration.Env.valueOf(mSharedPreferences.getString(KEY_ENVIRONMENT, null)),
                mSharedPreferences.getBoolean(KEY_LOGGING, true),
                mSharedPreferences.getBoolean(KEY_CRASH_HANDLER, true));
    }

    /**
     * Compares the new configuration to the existing configuration to see if this
     * {@link ConfigurationCache} needs to be upgraded.
     * 
     * @param newConfiguration
     *            the new configuration to compare against the existing configuration.
     * @return Returns the {@link Configuration#getClientVersion()} of the older configuration if
     *         the two client versions are different. Otherwise returns {@code null} if the existing
     *         client version equals the new one or {@link #getConfiguration()} returns
     *         {@code null} when called.
     */
    public String isUpgrade(final Configuration newConfiguration) {
        if (newConfiguration == null) {
            throw new InvalidParameterException("newConfiguration must not be NULL");
        }

        Configuration oldConfiguration = getConfiguration();

        if (oldConfiguration == null) {
            return null;
        }
        // The stored version is non-null here because a null value would have removed the key and
        // made getConfiguration() return null.
        if (oldConfiguration.getClientVersion().equals(newConfiguration.getClientVersion())) {
            return null;
        }
        // Returns the stored version, for example "1.0" when the new one is "1.1". The cache is
        // not updated here; setConfiguration() must still be called to store the new version.
        return oldConfiguration.getClientVersion();
    }
}
