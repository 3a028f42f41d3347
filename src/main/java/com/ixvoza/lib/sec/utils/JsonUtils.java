/*
 * Converts between flat string maps, JSON text and JSONObject, and reads JSON bodies from HTTP
 * entities. mapToJsonString builds the text by hand and escapes each part through replace, while
 * the parsing methods rely on org.json. Failures are handled differently: jsonStringToMap returns
 * an empty map on bad JSON, entityToJsonObject returns null for a missing entity, missing content
 * or an IOException but passes JSONException on to the caller, and getHref returns null.
 */
package com.ixvoza.lib.sec.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

  private JsonUtils() {
  }

  /**
   * Converts a map of key/value to JSON format.
   *
   * @param keyValues
   *          the map containing the keys/values
   * @return the JSON string
   */
  public static String mapToJsonString(
      final Map<String, String> keyValues) {

    // Every value is written as a JSON string, with quotes, backslashes and control characters
    // escaped. A null key or value is written as "". A null map gives "{}", and {a=1} gives {"a":"1"}.
    final StringBuilder ret = new StringBuilder();
    ret.append("{");

    if (keyValues != null) {
      boolean isFirst = true;

      for (final Map.Entry<String, String> entry : keyValues.entrySet()) {
        // Only the first written entry has no leading comma; skipped null entries do not advance
        // isFirst.
        if (entry != null) {
          if (isFirst) {
            ret.append("\"");
            isFirst = false;
          } else {
            ret.append(",\"");
          }

          ret.append(replace(entry.getKey()));
          ret.append("\":\"");

          ret.append(replace(entry.getValue()));
          ret.append("\"");
        }
      }
    }

    ret.append("}");

    return ret.toString();
  }

  public static Map<String, String> jsonStringToMap(
      final String jsonString) {

    try {
      final JSONObject obj = new JSONObject(jsonString);

      final Iterator<String> it = obj.keys();

      final Map<String, String> map = new HashMap<String, String>();

      while (it.hasNext()) {
        final String key = it.next();

        // getString turns values that are not strings, such as numbers and booleans, into their
        // text form, so the map keeps every key.
        map.put(
            key,
            obj.getString(key)
        );
      }

      return map;
    } catch (final JSONException e) {
      LogUtils.e("Failed to parse JSON string ["
          + jsonString
          + "]",
          e);

      return new HashMap<String, String>();
    }
  }

  public static JSONObject mapToJsonObject(final Map<String, String> keyValues) {
        
        // A null map is rejected here instead of producing an empty object.
        if (keyValues == null) {
          throw new IllegalArgumentException("Key/value must not be NULL");
        } else {
          return new JSONObject(keyValues);        
        }

  }

  public static JSONObject entityToJsonObject(final HttpEntity httpEntity)
      throws JSONException {

    if (httpEntity == null) {
      return null;
    }

    final StringBuilder sb = new StringBuilder();

    BufferedReader reader = null;

    try {
      final InputStream inputStream = httpEntity.getContent();

      if (inputStream == null) {
        return null;
      }

      // Bytes are decoded with the platform default charset.
      reader =
          new BufferedReader(
              new InputStreamReader(
                  inputStream));

      String line = null;

      while ((line = reader.readLine()) != null) {
        // Each line ending becomes "\n", which does not change how the JSON parses.
        sb.append(line + "\n");
      }

      // Malformed JSON throws JSONException out of this method, and the finally block still closes
      // the reader.
      return new JSONObject(sb.toString());
    } catch (final IOException ioe) {
      LogUtils.w("IOException - " + ioe.getMessage());
      return null;
    } finally {
      CloseUtils.close(reader);
    }
  }

  public static String getHref(final JSONObject jsonObject,
      final String key) {

    String href;
    try {
      // Expects the shape {key: {"href": "..."}}. A missing key or a nested value that is not an
      // object raises JSONException and leads to null. An href that is empty or only spaces also
      // gives null.
      href = jsonObject.getJSONObject(key).getString("href");


      if ((href == null) || (href.trim().equals(""))) {
        return null;
      } else {
        return href;
      }
    } catch (JSONException e) {

      LogUtils.i("Unable to find the HREF of key ["
          + key
          + "]");

      return null;
    }
  }

  private static String replace(final String input) {
    if (input != null) {
      // quote wraps the text in double quotes and escapes it, and substring strips those outer
      // quotes because mapToJsonString adds its own. Example: a"b is quoted as "a\"b" and becomes
      // a\"b.
      final String quoted = JSONObject.quote(input);
      return quoted.substring(1, quoted.length() - 1);
    }
    return "";
  }
}
