package com.ixvoza.lib.sec.interfaces;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Response of the events backend. The entity is buffered, so it stays readable after the client
 * is shut down.
 */
public final class Response {

  private final StatusLine mStatusLine;
  private final Header[] mHeaders;
  private final HttpEntity mEntity;

  public Response(final HttpResponse response) throws IOException {
    mStatusLine = response.getStatusLine();
    mHeaders = response.getAllHeaders();
    mEntity = (response.getEntity() == null) ? null : new BufferedHttpEntity(response.getEntity());
  }

  public StatusLine getStatusLine() {
    return mStatusLine;
  }

  public Header[] getAllHeaders() {
    return mHeaders;
  }

  public HttpEntity getEntity() {
    return mEntity;
  }
}
