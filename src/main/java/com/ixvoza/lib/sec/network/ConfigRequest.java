package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Settings;
import com.ixvoza.lib.sec.service.Identifiers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for the remote configuration: who is asking, from which application and device.
 */
public class ConfigRequest {
  private final Configuration mConfiguration;
  private final Identifiers mIdentifiers;
  private final String mUser;
  private final String mRegion;

  public ConfigRequest(final Configuration configuration, final Identifiers identifiers, final String user,
                       final String region) {
    mConfiguration = configuration;
    mIdentifiers = identifiers;
    mUser = user;
    mRegion = region;
  }

  /**
   * @return the JSON object sent as the body; absent values are left out.
   */
  protected JSONObject toJsonObject() throws JSONException {
    final JSONObject json = new JSONObject();
    json.putOpt("application-id", mConfiguration.getAppId());
    json.putOpt("client-version", mConfiguration.getClientVersion());
    json.putOpt("seclib-version", Settings.SECLIB_VERSION);
    json.putOpt("environment", mConfiguration.getEnvironment().name());
    json.putOpt("device", mIdentifiers.getDevice());
    json.putOpt("install", mIdentifiers.getInstall());
    json.putOpt("sim", mIdentifiers.getSim());
    json.putOpt("roaming", mIdentifiers.getRoaming());
    json.putOpt("user", mUser);
    json.putOpt("region", mRegion);
    return json;
  }

  /**
   * @return the JSON body of the request.
   */
  public final String getBody() throws JSONException {
    return toJsonObject().toString();
  }
}
