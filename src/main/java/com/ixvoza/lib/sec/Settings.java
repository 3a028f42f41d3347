package com.ixvoza.lib.sec;

/**
 * Defines some useful constants throughout the project.
 */
public abstract class Settings {

    /** Name of the compiled version of the SecLib. Major version for NON backwards compatible. */
    public static final String SECLIB_VERSION = "SecLib-0.0.01.0009";

    /* GLOBAL CONSTANTS */
    /** 1 hour is 3600000 milliseconds. */
    private static final long HOUR = 3600000;
    /**
     * Time in milliseconds that the service sleep when server failures reported.
     */
    public static final long SERVER_FAILURES_SLEEP_TIME = 24 * HOUR;
    /**
     * Time in milliseconds that the service sleep when connection failures reported.
     */
    public static final long CONNECTION_FAILURES_SLEEP_TIME = 6 * HOUR;
    /**
     * Maximum number of events sent per timeframe. 3000 at present
     */
    public static final long MAX_NUMBER_OF_EVENTS = 3000;
    /**
     * Maximum number of exceptions sent per timeframe. 10 at present
     */
    public static final long MAX_NUMBER_OF_EXCEPTIONS = 10;
    /**
     * Maximum number of resets. 10 at present
     */
    public static final long MAX_NUMBER_OF_RESETS = 10;
    /** Minimum time between the calls. 1 hour is 3600000 milliseconds. */
    public static final long MIN_RETRY_DELAY = HOUR;
    /** Time Frame since first exception. 1 week is 604800000 milliseconds. */
    public static final long TIME_FRAME = 7 * 24 * HOUR;
    /** Delay to wait before trying to restart the logs service. 5 min is 300000 milliseconds. */
    public static final long SERVICE_START_DELAY = 5 * 60 * 1000;
    /** The period which errors must wait to be resent. Errors will repeat every 5 days. */
    public static final long ERROR_REPEAT_PERIOD = 5 * 24 * HOUR;
    /** The maximum number of events in the database. */
    public static final int MAX_EVENTS_IN_DATABASE = 1000;
    /**
     * Specify the time after which an event will be resubmitted with a reception time, if no user id is received before
     * the event age. Default value is 10 days.
     */
    public static final long MAX_EVENT_AGE = 10 * 24 * HOUR;
    /**
     * Default value will not release the events when the user id is not received for 5 days.
     */
    public static final long NO_USER_ID_EVENT_AGE = 5 * 24 * HOUR;
    /** Maximum number of events per request */
    public static final int MAX_EVENTS_PER_HTTP_REQUEST = 10;
    /** Number of milliseconds to give up connecting */
    public static final int CONNECTION_TIMEOUT = 30000;
    /**
     * Number of milliseconds to give up with a socket timeout. This depends on the round trip time needed by the
     * server to process the request and build the response, so set it higher than needed.
     */
    public static final int SOCKET_TIMEOUT = 60000;
}
