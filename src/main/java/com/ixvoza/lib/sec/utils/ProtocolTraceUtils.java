/*
 * Writes debug-level traces of HTTP exchanges. For requests it logs the request line, the headers
 * and, for POST requests, the body; for responses it logs the status and headers only.
 * traceRequest passes the POST entity to traceHttpEntity, which logs the body line by line unless
 * the caller marks it as compressed. For a compressed body it logs a placeholder instead.
 */
package com.ixvoza.lib.sec.utils;

import com.ixvoza.lib.sec.interfaces.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;

/**
 * Utility class which offers various helper methods for tracing HTTP requests
 * and responses.
 */
public final class ProtocolTraceUtils {

  private ProtocolTraceUtils() {
  }

  public static void traceRequest(final HttpRequest request,
      final boolean compressed) {

    LogUtils.d("Request.traceRequest() ### Start ###");
    LogUtils.d(">>> Request: " + request.getRequestLine());
    // Trace headers
    LogUtils.d(">>> Headers:");
    for (final Header header : request.getAllHeaders()) {
      LogUtils.d("    \"" + header.getName() + "\":\"" + header.getValue()
          + '"');
    }

    // Trace payload, if present
    if ((request instanceof HttpPost)) {
      // Only HttpPost bodies are traced. The compressed flag must match the body, because gzip
      // bytes would print as unreadable lines.
      traceHttpEntity(
          ((HttpPost) request).getEntity(),
          compressed);
    }

    LogUtils.d("Request.traceRequest() ### end ###");
  }

  public static void traceResponse(final Response response) {

    LogUtils.d("Request.traceResponse() ### start ###");

    if (response == null) {
      LogUtils.d("<<< Null response");

    } else {
      // A non-null response must have a status line, or this throws NullPointerException.
      final StatusLine statusLine = response.getStatusLine();
      LogUtils.d("<<< StatusCode [" + statusLine.getStatusCode() + "]");
      LogUtils.d("<<< ReasonPhrase [" + statusLine.getReasonPhrase() + "]");

      traceHeaders(response.getAllHeaders());
    }

    LogUtils.d("Request.traceResponse() ### end ###");
  }

  /**
   * Prints the content of an {@link org.apache.http.HttpEntity}.
   *
   * @param entity
   *          The {@link org.apache.http.HttpEntity} which content we want to
   *          print.
   */
  private static void traceHttpEntity(final HttpEntity entity,
      final boolean compressed) {

    if (entity == null) {
      LogUtils.d("--- Payload: Empty");
    } else {
      LogUtils.d("--- Payload:");

      InputStream inputStream = null;
      InputStreamReader inputStreamReader = null;
      BufferedReader bufferedReader = null;
      try {
        // For a ByteArrayEntity, as built by ConnectivityHelper, each getContent call returns a
        // new stream, so tracing does not use up the body that is sent later.
        inputStream = entity.getContent();

        if (inputStream != null) {
          // Cannot print details if already GZIP'ed
          if (!compressed) {
            // Characters are decoded with the platform default charset.
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
              LogUtils.d("    " + line);
            }
          } else {
            // Cannot print details if GZIP'ed
            LogUtils.d("    [BASE64ENCODEDDATA]");
          }
        }
      } catch (final IOException e) {
        // The error is logged and not thrown again, so tracing never makes the request fail.
        LogUtils.e("Ignoring IOException while printing the request payload", e);
      } finally {
        CloseUtils.close(bufferedReader);
        CloseUtils.close(inputStreamReader);
        CloseUtils.close(inputStream);
      }
    }
  }

  public static void traceHeaders(final Header[] headers) {

    LogUtils.d("--- Headers:");

    // The array must not be null, because the for-each loop would throw NullPointerException.
    for (final Header header : headers) {
      LogUtils.d("    \"" + header.getName() + "\":\"" + header.getValue()
          + '"');
    }
  }
}
