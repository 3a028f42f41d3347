package com.ixvoza.lib.sec.network;

/**
 * Raised when an upload cannot go ahead; the {@link Action} tells the uploader what to do next.
 */
public final class SecProtocolException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * What the uploader does after the failure.
   */
  public static enum Action {
    /** Drop the stored events and sleep for the duration. */
    SLEEP,
    /** Sleep for the duration, or the retry delay without one, then try again. */
    WAIT,
    /** Wait for any internet connection. */
    WAIT_FOR_INTERNET,
    /** Wait for a mobile internet connection. */
    WAIT_FOR_MOBILE_INTERNET,
    /** Clear the submit URLs, so the remote configuration is fetched again. */
    RESET
  }

  private final Action mAction;
  private final Long mDuration;

  /**
   * @param action what to do next
   * @param duration duration in milliseconds, {@code null} for none
   * @param description reason of the failure
   */
  public SecProtocolException(final Action action, final Long duration, final String description) {
    super(description);
    mAction = action;
    mDuration = duration;
  }

  /**
   * @param action what to do next
   * @param duration duration in milliseconds
   * @param description reason of the failure
   */
  public SecProtocolException(final Action action, final long duration, final String description) {
    this(action, Long.valueOf(duration), description);
  }

  public Action getAction() {
    return mAction;
  }

  /**
   * @return the duration in milliseconds, {@code null} for none.
   */
  public Long getDuration() {
    return mDuration;
  }

  public String getDescription() {
    return getMessage();
  }
}
