/*
 * Sends one POST per call through a new HTTP client with connect and socket timeouts and the proxy
 * settings applied, carrying the request's JSON body, which ConnectivityHelper may compress. The
 * client's connection manager is shut down on every path, which the buffered Response survives.
 * Transport errors, body-building errors and any status outside 2xx become a SecProtocolException.
 * Its Action and duration tell the uploader what to do: 404 or 410 resets, 5xx waits, using
 * Retry-After when it is present, and any other code sleeps for the server-failures time.
 */
package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.Settings;
import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.network.SecProtocolException.Action;
import com.ixvoza.lib.sec.utils.ConnectivityHelper;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.ProtocolTraceUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Posts the JSON body of a request to the events backend and turns failures into the action the
 * uploader must take.
 */
public final class SecProtocol implements ISecProtocol {

  /** The number of milliseconds in a second. */
  private static final long MILLISECONDS = 1000;

  @Override
  public Response makeRequest(final Context context, final ConfigRequest request, final String url)
      throws SecProtocolException {

    final HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, Settings.CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, Settings.SOCKET_TIMEOUT);
    final DefaultHttpClient httpClient = new DefaultHttpClient(params);

    // Assigned only inside the try; both catch blocks throw, so the value is always set once the
    // status checks below run.
    final Response response;
    try {
      ConnectivityHelper.updateProxyValue(context, httpClient);

      final HttpPost post = new HttpPost(url);
      post.setHeader("Content-Type", "application/json");
      final boolean compressed = ConnectivityHelper.setCompressedEntity(context, request.getBody(), post);
      ProtocolTraceUtils.traceRequest(post, compressed);

      // Response buffers the entity here, before the finally block closes the connections.
      response = new Response(httpClient.execute(post));
      ProtocolTraceUtils.traceResponse(response);
    } catch (final IOException e) {
      LogUtils.e("IOException while sending to [" + url + "]", e);
      // Besides timeouts and connection errors, this also catches a failure to buffer the entity
      // inside Response.
      throw new SecProtocolException(Action.WAIT, null, "IOException [" + e.getMessage() + "] at ["
          + SystemTime.currentTimeMillis() + "]");
    } catch (final JSONException e) {
      LogUtils.e("JSONException while building the request", e);
      throw new SecProtocolException(Action.SLEEP, Settings.SERVER_FAILURES_SLEEP_TIME,
          "JSONException while building the request at [" + SystemTime.currentTimeMillis() + "]");
    } finally {
      httpClient.getConnectionManager().shutdown();
    }

    final int status = response.getStatusLine().getStatusCode();
    final String description = "Status [" + status + "] from [" + url + "] at [" + SystemTime.currentTimeMillis() + "]";

    // The checks run in order, so 204 returns normally, 410 gives RESET, 503 gives WAIT, and 400
    // or 301 fall through to SLEEP.
    if ((status >= 200) && (status < 300)) {
      return response;
    }
    if ((status == 404) || (status == 410)) {
      throw new SecProtocolException(Action.RESET, null, description);
    }
    if (status >= 500) {
      // The duration may be null here when no usable Retry-After header is present.
      throw new SecProtocolException(Action.WAIT, getRetryAfter(response), description);
    }
    throw new SecProtocolException(Action.SLEEP, Settings.SERVER_FAILURES_SLEEP_TIME, description);
  }

  /**
   * @return the Retry-After seconds in milliseconds, or {@code null} without a valid header.
   */
  private static Long getRetryAfter(final Response response) {
    // The first Retry-After whose value parses as a whole number wins, so "120" gives 120000 ms. A
    // value that does not parse, such as an HTTP date, is logged and the loop goes on to any later
    // header.
    for (final Header header : response.getAllHeaders()) {
      if ("Retry-After".equalsIgnoreCase(header.getName())) {
        try {
          return Long.parseLong(header.getValue().trim()) * MILLISECONDS;
        } catch (final NumberFormatException e) {
          LogUtils.w("Invalid Retry-After [" + header.getValue() + "]");
        }
      }
    }
    return null;
  }
}
