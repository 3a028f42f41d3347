package com.ixvoza.lib.sec;

import com.ixvoza.lib.sec.utils.LogUtils;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * The configuration class contains the information the library needs to talk to the backend: application ID, client
 * version, environment, logging state and crash handler state.
 */
public final class Configuration {

    /**
     * The available backend environments.
     */
    public static enum Env {
        /**
         * Production environment.
         */
        PROD("https://events.telemetry.example"),
        /**
         * Reference (pre-production) environment.
         */
        REFERENCE("https://events-pre.telemetry.example");

        /** Base URL of the environment. */
        private String mUrl;

        /**
         * Constructor for the enumeration setting the URL value.
         *
         * @param pUrl base URL of the environment
         */
        Env(final String pUrl) {
            // The URL is fixed per constant and is returned by getUrl without any change.
            this.mUrl = pUrl;
        }

        /**
         * Tries to match the provided name of the enumeration and returns the correct field. If there is no match it
         * returns {@link #PROD}.
         *
         * @param pEnvName Name of the environment desired
         * @return Appropriate environment enumeration if existing or {@link Env#PROD} if not.
         */
        public static Env getEnv(final String pEnvName) {
            for (Env value : Env.values()) {
                // Matching is on the constant name, trimmed and upper-cased with a fixed locale so
                // the device locale cannot change the result. For example " reference " gives
                // REFERENCE. A null name never matches.
                if (pEnvName != null && value.name().equals(pEnvName.trim().toUpperCase(Locale.UK))) {
                    return value;
                }
            }

            // Null, empty and unknown names all end here, so a mistyped name silently selects PROD
            // instead of raising an error.
            LogUtils.w("Unknown enviornement name [" + pEnvName + "]");
            return PROD;
        }

        /**
         * @return Event manager base URL.
         */
        public String getUrl() {
            return mUrl;
        }
    }

    /** Application ID, i.e. android:PackageName. */
    private String mAppId;
    /** Client version: usually the versionName from the manifest. */
    private String mClientVersion;
    /** Environment the library points at (see {@link Env}). */
    private Env mEnvironment;
    /** State of logging. true -to Logcat is enabled. false not enabled */
    private boolean mLogging;
    /** State of the uncaught exception handler. */
    private boolean mCrashHandler;
    /**
     * Constructor for the configuration.
     *
     * @param pAppId application ID, e.g. "android:" followed by the package name.
     * @param pClientVersion Version of the client the request is coming from.
     * @param pEnvironment Environment the library will talk to (see {@link Env})
     * @param pLogging Initial setting for the logcat printing.
     * @param pCrashHandler Whether an uncaught exception handler should be configured.
     */
    public Configuration(final String pAppId, final String pClientVersion, final Env pEnvironment,
                         final boolean pLogging, final boolean pCrashHandler) {
        // All checks run before any field is assigned. A rejected argument therefore never yields
        // a partly filled instance.
        if (pAppId == null) {
            throw new InvalidParameterException("appId must not be NULL");
        }
        if (pClientVersion == null) {
            throw new InvalidParameterException("clientVersion must not be NULL");
        }
        if (pEnvironment == null) {
            throw new InvalidParameterException("environment must not be NULL");
        }

        this.mAppId = pAppId;
        this.mClientVersion = pClientVersion;
        this.mEnvironment = pEnvironment;
        this.mLogging = pLogging;
        this.mCrashHandler = pCrashHandler;
    }

    /**
     * Get Application ID of the current configuration.
     *
     * @return Application ID of the current configuration.
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * @param appId Application Id of the library
     */
    protected void setAppId(String appId) {
        // Unlike the constructor, this does not check for null. SecLib.setPackageName uses it to
        // rewrite the application ID after construction.
        mAppId = appId;
    }

    /**
     * Get Client version of the current configuration.
     *
     * @return Client version of the current configuration.
     */
    public String getClientVersion() {
        return mClientVersion;
    }

    /**
     * Get Current environment of the current configuration.
     *
     * @return Current environment of the current configuration.
     */
    public Env getEnvironment() {
        return mEnvironment;
    }

    /**
     * Get current logging environment state.
     *
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public boolean isLoggingEnabled() {
        return mLogging;
    }

    /**
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public boolean isCrashHandler() {
        return mCrashHandler;
    }
}
