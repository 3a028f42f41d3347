/*
 * Prepares outgoing HTTP traffic: it checks the current network before sending, points an
 * HttpClient at the system proxy, and builds request bodies that are gzip-compressed once they
 * reach a size threshold. setCompressedEntity uses getCompressedEntity to build the body and then
 * decides on the Content-Encoding header. checkConnection returns nothing on success and reports
 * problems by throwing SecProtocolException, whose action tells the caller which kind of network
 * to wait for. The only state shared between methods is the DEFAULT_SYNC_MIN_GZIP_BYTES threshold.
 */
package com.ixvoza.lib.sec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Proxy;

import com.ixvoza.lib.sec.interfaces.ActiveNetworkInfo;
import com.ixvoza.lib.sec.interfaces.NetworkRoaming;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.network.SecProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpParams;

/**
 * Helper class used to abstract out some connectivity-related operations.
 */
public final class ConnectivityHelper {

  /**
   * Size threshold used in two ways: getCompressedEntity compares the UTF-8 byte count against it,
   * and setCompressedEntity compares the character count of the JSON string.
   */
  private static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256L;

  private ConnectivityHelper() {
  }

  public static boolean setCompressedEntity(final Context ctx,
      final String json,
      final HttpRequest httpRequest)
      throws IOException {

    // A null body leaves the request untouched and reports no compression.
    if (json == null) {
      return false;
    }

    ((HttpPost) httpRequest).setEntity(
        getCompressedEntity(json.getBytes("UTF-8")));

    // Only apply gzip compression if body content is not smaller
    // than specified threshold
    final boolean compress = json.length() > DEFAULT_SYNC_MIN_GZIP_BYTES;

    // With 300 ASCII characters, both the entity and the header become gzip. With exactly 256
    // characters, the entity is gzipped because 256 is not below 256, but no header is set because
    // 256 is not greater than 256.
    if (compress) {

      ((HttpPost) httpRequest).setHeader(
          "Content-Encoding",
          "gzip");
    } else {
      LogUtils.v("Not compressing, as size[" + json.length()
          + "bytes] is less than minnimum[" + DEFAULT_SYNC_MIN_GZIP_BYTES + "bytes]");
    }

    // The request must be an HttpPost, or the casts above throw ClassCastException.
    return compress;
  }

  public static void checkConnection(final Context ctx,
      final boolean requireEnrichment,
      final boolean allowRoaming) throws SecProtocolException {

    // A missing context is rejected up front, before any network lookup.
    if (ctx == null) {
      throw new InvalidParameterException("context must not be NULL");
    }

    final ActiveNetworkInfo connInfo = ActiveNetworkInfo.get(ctx);

    // With no network, the action depends only on requireEnrichment, since enrichment is tied to
    // mobile data.
    if ((connInfo == null) || !connInfo.isConnected()) {
      if (requireEnrichment) {
        throw new SecProtocolException(
            SecProtocolException.Action.WAIT_FOR_MOBILE_INTERNET,
            null,
            "No connection, so wait for mobile internet at ["
                + SystemTime.currentTimeMillis()
                + "]"
        );
      } else {
        throw new SecProtocolException(
            SecProtocolException.Action.WAIT_FOR_INTERNET,
            null,
            "No connection, so wait for internet at ["
                + SystemTime.currentTimeMillis()
                + "]"
        );
      }
    }

    switch (connInfo.getType()) {
      case ConnectivityManager.TYPE_MOBILE:
        // On mobile, only roaming can block sending, and only when the caller has not allowed it.
        if (!allowRoaming && NetworkRoaming.isRoaming(ctx)) {
          // Can't send data on mobile when roaming - need to wait for WiFi
          throw new SecProtocolException(
              SecProtocolException.Action.WAIT_FOR_INTERNET,
              null,
              "Uploading of data is currently disabled when roaming at ["
                  + SystemTime.currentTimeMillis() + "]"
          );
        }
        break;
      default:
        // Any non-mobile network, such as WiFi, is accepted unless enrichment is required.
        if (requireEnrichment) {
          throw new SecProtocolException(
              SecProtocolException.Action.WAIT_FOR_MOBILE_INTERNET,
              null,
              "Active connection type ["
                  + connInfo.getType()
                  + "][" + connInfo.getTypeName()
                  + "] doesn't support enrichment, so wait for mobile internet at ["
                  + SystemTime.currentTimeMillis()
                  + "]"
          );
        }
        break;
    }
  }

  /**
   *
   * @param ctx
   *          Android context
   * @param httpClient
   *          HTTP client to be updated if new proxy has been configured.
   */
  @SuppressWarnings({"deprecation"})
  public static void updateProxyValue(final Context ctx,
      final HttpClient httpClient) {

    HttpHost proxy = null;

    // A proxy set for this context takes priority over the system default proxy.
    final String userProxyHost = Proxy.getHost(ctx);
    final String proxyHost;
    final int proxyPort;

    if (userProxyHost != null) {
      proxyHost = userProxyHost;
      proxyPort = Proxy.getPort(ctx);

      proxy = new HttpHost(proxyHost, proxyPort);

      LogUtils.d("Found user proxy[" + proxy + "]");
    } else {
      // See if there is a default proxy
      final String defaultProxyHost = Proxy.getDefaultHost();

      if (defaultProxyHost != null) {
        proxyHost = defaultProxyHost;
        proxyPort = Proxy.getDefaultPort();

        proxy = new HttpHost(proxyHost, proxyPort);
      } else {
        // No proxy has been configured
        // Just leave proxy as NULL
      }
    }

    final HttpParams params = httpClient.getParams();

    // When no proxy is found, the parameter is removed so that a proxy set by an earlier call
    // stops being used.
    if (proxy != null) {
      params.setParameter(
          ConnRoutePNames.DEFAULT_PROXY,
          proxy);
      LogUtils.d("Setting proxy to [" + proxy + "]");

    } else {
      params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
      LogUtils.d("No proxy set");
    }
  }

  public static AbstractHttpEntity getCompressedEntity(final byte[] data)
      throws IOException {

    // Example: 255 bytes are sent as they are, while 256 bytes or more are gzipped. A null array
    // throws NullPointerException here.
    if (data.length < DEFAULT_SYNC_MIN_GZIP_BYTES) {
      return new ByteArrayEntity(data);
    } else
    {
      final ByteArrayOutputStream arr = new ByteArrayOutputStream();
      final OutputStream zipper = new GZIPOutputStream(arr);

      zipper.write(data);
      // The gzip stream must be closed before toByteArray so that the final block and trailer are
      // written; without it the output would be cut short.
      zipper.close();

      // Create the compressed entity
      final AbstractHttpEntity entity = new ByteArrayEntity(arr.toByteArray());
      entity.setContentEncoding("gzip");

      return entity;
    }
  }
}
