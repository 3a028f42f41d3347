package com.ixvoza.lib.sec.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Utilities for processing events.
 */
public final class EventUtils {

  private EventUtils() {
  }

  /**
   * Decode a URL query into a map of key/values.
   *
   * @param query
   *          String representing the query to be decoded
   *
   * @return map of key/values
   */
  public static Map<String, String> decodeQuery(final String query) {

    // Never returns null, and a null or empty query gives an empty map. A pair is dropped unless
    // it holds exactly one '=' and decodes to a non-empty key and value. For example,
    // "a=1&b&c=x=y&=2&d=&e=%" gives {a=1}. A repeated key keeps its last value.
    final Map<String, String> result = new HashMap<String, String>();

    if ((query != null) && (query.length() != 0)) {
      final String[] params = query.split("&");

      for (final String parameter : params) {
        final String[] pair = parameter.split("=");

        // Ignore values that we can't parse right
        if (pair.length == 2) {
          try {
            final String key = URLDecoder.decode(pair[0], "UTF-8");
            final String value = URLDecoder.decode(pair[1], "UTF-8");

            if ((key != null) && (key.length() > 0)
                && (value != null) && (value.length() > 0)) {
              result.put(
                  key,
                  value
              );
            } else {
              LogUtils.i("Suppressing invalid query pair ["
                  + key
                  + "]["
                  + value
                  + "] in query ["
                  + query
                  + "]");
            }
          } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Invalid pair so skip it
            LogUtils.i("Invalid query format ["
                + query + "]");
          }
        }
      }
    }

    return result;
  }

  public static String generateCorrelationId() {

    return UUID.randomUUID().toString();
  }

  // --------------------------------------------------------------------------
  // Convenience methods
  // --------------------------------------------------------------------------

  public static void add(final Map<String, String> map,
      final String key,
      final String value) {

    // A null value is skipped, so any existing entry for key stays.
    if (value != null) {
      map.put(
          key,
          value
      );
    }
  }

  public static void add(final Map<String, String> map,
      final String key,
      final long value) {

    // -1 marks an absent number and is left out. Every other value, including 0, is added.
    if (value != -1) {
      map.put(
          key,
          String.valueOf(value)
      );
    }
  }

  public static void add(final Map<String, String> output,
      final String prefix,
      final Map<String, String> input) {

    if (input != null) {
      // Each key is written as prefix + key, for example prefix "x_" and key "id" give "x_id".
      // Null input adds nothing.
      for (final String key : input.keySet()) {
        output.put(
            prefix + key,
            input.get(key)
        );
      }
    }
  }
}
