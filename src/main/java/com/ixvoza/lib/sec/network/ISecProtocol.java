package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.interfaces.Response;

/**
 * Sends requests to the events backend.
 */
public interface ISecProtocol {

  /**
   * Posts the request's JSON body to url.
   *
   * @return the response of a successful request.
   * @throws SecProtocolException with the action to take when the request failed.
   */
  Response makeRequest(Context context, ConfigRequest request, String url) throws SecProtocolException;
}
