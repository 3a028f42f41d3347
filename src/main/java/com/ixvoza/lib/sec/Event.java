package com.ixvoza.lib.sec;

import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.utils.CloseUtils;
import com.ixvoza.lib.sec.utils.EventUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Event that is to be sent to the security server. To obtain a new {@link Event} use one of the static methods:
 * <ul>
 *     <li>{@link #clientEvent(String, String, String)}</li>
 *     <li>{@link #requestEvent(String, String, String, String, String, String)}</li>
 *     <li>{@link #internalEvent(String, Throwable)}</li>
 * </ul>
 * If you request a {@link Type#REQUEST} event which subsequently fails then don't forget to call
 * {@link #recycle()} on the {@link Event}. Once you {@link #recycle()} an {@link Event} the {@link #getPayload()}
 * will be reset so don't keep hold of the old payload.
 * <p>
 * If this event is passed to {@link SecLib#logEvent(Event)} then SecLib
 * will automatically recycle this event.
 * </p>
 */
public final class Event {
    /** Date format used for the event timestamp. */
    private static final DateFormat ISO8601_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);

    /**
     * Defines the type of the event.
     */
    public static enum Type {
        /** Client events are manually triggered from anywhere within the client. */
        CLIENT("client"),
        /** Request events surround requests and represent the duration from request to response. */
        REQUEST("request"),
        /** Internal events, such as exceptions or application upgrades. */
        INTERNAL("internal");

        /** Lower case name of the type */
        private final String mName;

        /**
         * Creates a new Type with the provided name
         *
         * @param pName Name of the type
         */
        private Type(final String pName) {
            mName = pName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return mName;
        }
    }

    /** Single pooled unused event so that we don't keep creating and reclaiming them from the heap. */
    private static Event sEventPool = null;

    /** Timestamp of when this event was created */
    private long mTimestamp;
    /** {@link Type} of the event */
    private Type mType;
    /** Correlation Id passed in an request header */
    private String mTraceTransactionId;

    /**
     * The same map instance is reused across pool cycles. A map obtained from getPayload is
     * cleared and refilled when the event is handed out again.
     */
    private Map<String, String> mPayload = new HashMap<String, String>();

    /** A brief description of this event for logging purposes. */
    private String mSummary;
    /** Key used to duplicate an event if is already present in the event database. */
    private String mDuplicationKey;
    /** Duration which this event is allowed to be stored. */
    private long mRepeatPeriod;
    /** Name of the use case associated with this event. */
    private String mUseCaseName;
    /** Whether this event should start a new use case or not. */
    private boolean mStartNew;

    /**
     * Creates a new blank event.
     */
    private Event() {
        LogUtils.i("Create a new blank event");
    }

    /**
     * Constructor of a CLIENT event. This should mostly be done by the user of this library to track when different
     * parts of the applications actions have occurred.
     *
     * @param pAction Action that occurred. Must not be NULL.
     * @param pContext Context of the action
     * @param pTags Tags of the action
     * @return Event constructed
     */
    public static Event clientEvent(final String pAction, final String pContext, final String pTags) {
        // The event may come from the pool, so init must run on every path before anything is
        // added.
        Event event = Event.getPooledEvent();

        event.init(Type.CLIENT);

        // Only the action is required. Context and tags may be null and then appear as "null" in
        // the summary.
        if (pAction == null) {
            throw new InvalidParameterException("action must not be NULL");
        }

        EventUtils.add(event.getPayload(), "event-action", pAction);
        EventUtils.add(event.getPayload(), "event-context", pContext);
        EventUtils.add(event.getPayload(), "event-tags", pTags);

        event.mSummary = "Action[" + pAction + "] Context[" + pContext + "] Tags[" + pTags + "]";
        return event;
    }

    /**
     * Constructor of a REQUEST event. This should be hidden inside a library implementation as it can contain
     * clear-text passwords. The URL is split into path, query string and fragment, and the query string and body are
     * additionally decoded into their key/value parts.
     *
     * @param pEventDescription A brief description of the purpose/Use Case of this request.
     * @param pTraceDestination Destination string
     * @param pRequestProtocol Request protocol
     * @param pURL URL/URI of the request
     * @param pRequestMethod HTTP method of the request.
     * @param pRequestBody Entire body as a String.
     * @return Event constructed
     * @throws MalformedURLException Thrown if the URL is not valid
     */
    public static Event requestEvent(final String pEventDescription, final String pTraceDestination, final String
            pRequestProtocol,
                                     final String pURL, final String pRequestMethod, final String pRequestBody)
            throws MalformedURLException {

        Event event = Event.getPooledEvent();

        event.init(Type.REQUEST);
        if (pTraceDestination == null) {
            throw new InvalidParameterException("traceDestination must not be NULL");
        }
        if (pRequestProtocol == null) {
            throw new InvalidParameterException("protocol must not be NULL");
        }
        if (pURL == null) {
            throw new InvalidParameterException("url must not be NULL");
        }
        if (pRequestMethod == null) {
            throw new InvalidParameterException("method must not be NULL");
        }

        EventUtils.add(event.getPayload(), "event-description", pEventDescription);
        EventUtils.add(event.getPayload(), "x-vf-trace-destination", pTraceDestination);
        EventUtils.add(event.getPayload(), "request-protocol", pRequestProtocol);

        try {
            // Parsing validates the URL. A syntax error is rethrown as MalformedURLException
            // without its cause, and the entries already added stay in this event's payload.
            final URI uri = new URI(pURL);
            EventUtils.add(event.getPayload(), "request-url", pURL);
            EventUtils.add(event.getPayload(), "request-url-path", uri.getPath());
            EventUtils.add(event.getPayload(), "request-url-qs", uri.getQuery());
            // The trailing dot distinguishes the decoded query from the raw "request-url-qs"
            // entry.
            EventUtils.add(event.getPayload(), "request-url-qs.", EventUtils.decodeQuery(uri.getQuery()));
            EventUtils.add(event.getPayload(), "request-url-fragment", uri.getFragment());
            EventUtils.add(event.getPayload(), "request-method", pRequestMethod);
        } catch (URISyntaxException use) {
            throw new MalformedURLException();
        }

        // A null body adds no body entries; SecLibRequest always passes null.
        if (pRequestBody != null) {
            // remove all CR and LF from the body
            final String body = pRequestBody.replace("\n", "").replace("\r", "");
            EventUtils.add(event.getPayload(), "request-body", body);
            EventUtils.add(event.getPayload(), "request-body.", EventUtils.decodeQuery(body));
        }

        event.mSummary = "Description[" + pEventDescription + "] URL[" + pURL + "]";
        return event;
    }

    /**
     * Constructor of an INTERNAL event. If a {@link Throwable} is given its stack trace is added to the payload.
     *
     * @param pEventDescription A brief description of the event.
     * @param pThrowable Throwable that caused this, may be NULL.
     * @return Event constructed
     */
    public static Event internalEvent(final String pEventDescription, final Throwable pThrowable) {
        Event event = Event.getPooledEvent();

        event.init(Type.INTERNAL);

        EventUtils.add(event.getPayload(), "event-description", pEventDescription);

        event.mSummary = "Description[" + pEventDescription + "]";

        if (pThrowable != null) {
            PrintWriter pw = null;
            try {
                // The trace is collected in memory. The flush is needed before toString because
                // PrintWriter buffers its output.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                pw = new PrintWriter(baos);

                pThrowable.printStackTrace(pw);
                pw.flush();
                EventUtils.add(event.getPayload(), "stack-trace", baos.toString());
            } finally {
                // Closing in finally releases the writer even if printing the trace throws.
                CloseUtils.close(pw);
            }
        }

        return event;
    }

    /**
     * Sets the response code and round-trip-time of the event.
     *
     * @param pResponseCode Response code to set the event to
     * @param pRoundTripTime Round trip time (from sending request to getting last byte of response) to set the event to
     * @return this.
     * @throws IllegalStateException If called on an event which is not of type {@link Type#REQUEST}
     */
    public Event setResponse(final int pResponseCode, final long pRoundTripTime) {
        // Response data only makes sense for REQUEST events. Other types are rejected before the
        // payload changes.
        if (this.mType != Type.REQUEST) {
            throw new IllegalStateException("Only call this method for Request events");
        }

        // The response code is stored as its decimal string.
        EventUtils.add(this.getPayload(), "response-code", String.valueOf(pResponseCode));
        EventUtils.add(this.getPayload(), "round-trip-time", pRoundTripTime);

        return this;
    }

    /**
     * Adds a request header to the request of the event.
     *
     * @param pKey Key of the header.
     * @param pValue Value of the header.
     * @return this.
     * @throws IllegalStateException    If called on an event which is not of type {@link Type#REQUEST}
     * @throws InvalidParameterException If key or value is NULL
     */
    public Event addRequestHeader(final String pKey, final String pValue) {
        // Keys get the prefix "request-header.", so "Accept" becomes "request-header.Accept". A
        // repeated header name keeps only its last value.
        if (mType != Type.REQUEST) {
            throw new IllegalStateException("Only call this method for Request events");
        }
        if (pKey == null) {
            throw new InvalidParameterException("key must not be NULL");
        }
        if (pValue == null) {
            throw new InvalidParameterException("value must not be NULL");
        }

        if (pValue != null) {
            mPayload.put("request-header." + pKey, pValue);
        }

        return this;
    }

    /**
     * Adds a response header to the request of the event.
     *
     * @param pKey Key of the header.
     * @param pValue Value of the header.
     * @return this.
     * @throws IllegalStateException    If called on an event which is not of type {@link Type#REQUEST}
     * @throws InvalidParameterException If key or value is NULL
     */
    public Event addResponseHeader(final String pKey, final String pValue) {
        // Keys get the prefix "response-header." and behave like request headers: a repeated name
        // keeps only its last value.
        if (mType != Type.REQUEST) {
            throw new IllegalStateException("Only call this method for Request events");
        }
        if (pKey == null) {
            throw new InvalidParameterException("key must not be NULL");
        }
        if (pValue == null) {
            throw new InvalidParameterException("value must not be NULL");
        }

        if (pValue != null) {
            mPayload.put("response-header." + pKey, pValue);
        }

        return this;
    }

    /**
     * Add a specific parameter to the payload. An existing entry with the same key is replaced.
     *
     * @param pKey Key to specify
     * @param pValue Value to specify
     * @return this.
     */
    public Event addPayload(final String pKey, final String pValue) {
        // This is a plain put, so it can overwrite the standard keys written by init, such as
        // "event-type".
        mPayload.put(pKey, pValue);
        return this;
    }

    /**
     * Set the duplication criteria of this event.
     *
     * @param pDuplicationKey Duplication key to use.
     * @param pRepeatPeriod Period that this event must be repeated.
     * @return this.
     */
    public Event setDuplicationPeriod(final String pDuplicationKey, final long pRepeatPeriod) {
        // Both values are stored without validation. init resets them to null and 0.
        this.mDuplicationKey = pDuplicationKey;

        this.mRepeatPeriod = pRepeatPeriod;
        return this;
    }

    /**
     * Marks the event to be part of a use case. A Use Case may be a signup, login, etc. since usually these will be a
     * set of request events.
     *
     * @param pUseCaseName Name of the Use Case.
     * @param pStartNew Whether a new use case should be created.
     * @return this.
     */
    public Event setUseCase(final String pUseCaseName, final boolean pStartNew) {
        mUseCaseName = pUseCaseName;
        mStartNew = pStartNew;
        return this;
    }

    /**
     * @return the timestamp of when this event was created.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * @return {@link Map} of all the parameters in the payload. This can be used to check the contents of
     *         the payload.
     */
    public Map<String, String> getPayload() {
        return mPayload;
    }

    /**
     * @return the current event's duplication key.
     */
    public String getDuplicationKey() {
        return mDuplicationKey;
    }

    /**
     * @return the current event repetition period.
     */
    public long getRepeatPeriod() {
        return mRepeatPeriod;
    }

    /**
     * @return {@link String} of the generated transaction ID
     */
    public String getTransactionId() {
        return mTraceTransactionId;
    }

    /**
     * Correlates this event with a use case.
     *
     * @param pCache Cache of the use cases.
     */
    public void correlateUseCaseId(final LifecycleCache pCache) {
        // This reads the name and flag set by setUseCase, so that call must come first. Without
        // it, a null name and false are passed on.
        EventUtils.add(mPayload, "x-vf-trace-usecase-id", pCache.getUseCaseId(mUseCaseName, mStartNew,
                mTraceTransactionId));
    }

    /**
     * This event can be returned to the pool of events. It is only useful when creating a requestEvent, setting the
     * response values and then discarding it due to an error occurring.
     */
    public void recycle() {
        // The pool holds a single slot, so recycling replaces any event already waiting in it. The
        // next factory call re-initialises this instance and clears its payload map, so neither
        // should be used after recycling. The slot is guarded by the class lock, as in getPooledEvent.
        synchronized (Event.class) {
            sEventPool = this;
        }
    }

    /**
     * Returns a summary of this {@link Event}.
     */
    @Override
    public String toString() {
        return "Type[" + mType + "] " + mSummary;
    }

    /*
     * Internal methods
     */
    /**
     * Gets an existing event or creates a new one if needed. If an event is available from the pool that one will be
     * returned and the pool is cleared.
     *
     * @return {@link Event} either from the pool or a new one if the pool is empty
     */
    private static synchronized Event getPooledEvent() {
        final Event output;

        // Emptying the slot under the class lock ensures two callers never receive the same pooled
        // instance.
        if (sEventPool != null) {
            output = sEventPool;
            sEventPool = null;
        } else {
            output = new Event();
        }
        return output;
    }

    /**
     * Used to clear the current values of this event and set up timestamp and transaction ids
     *
     * @param pType Type to set on the event.
     */
    private void init(final Type pType) {
        if (pType == null) {
            throw new InvalidParameterException("type must not be NULL");
        }

        // Every per-use field is cleared here because pooled events still carry the previous
        // event's values. A field added to this class must also be reset here, or it leaks into
        // the next event.
        mPayload.clear();
        mSummary = null;
        mDuplicationKey = null;
        mRepeatPeriod = 0;
        mUseCaseName = null;
        mStartNew = false;
        this.mType = pType;
        // Each initialisation gets a fresh transaction ID and timestamp, so a pooled event never
        // repeats the previous ones.
        mTraceTransactionId = EventUtils.generateCorrelationId();
        mTimestamp = SystemTime.currentTimeMillis();

        EventUtils.add(mPayload, "event-type", pType.toString());
        EventUtils.add(mPayload, "x-vf-trace-transaction-id", mTraceTransactionId);
        // The format has no milliseconds and uses a numeric zone offset, producing values such as
        // "...T14:05:09+0100".
        // The shared formatter is not thread-safe, so formatting holds its lock.
        synchronized (ISO8601_DATEFORMAT) {
            EventUtils.add(mPayload, "x-vf-trace-timestamp", ISO8601_DATEFORMAT.format(new Date(mTimestamp)));
        }
    }
}
