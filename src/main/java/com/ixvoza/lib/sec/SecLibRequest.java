package com.ixvoza.lib.sec;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Entry point for the Security Library for making Rest requests.
 * <p>
 * Validation is not carried out on the parameters as this would slow down the request and quite often indicate an
 * internal error on the caller side.
 * </p>
 */
public final class SecLibRequest {
    /**
     * Constructor private in order to ensure that no instances of this class can be created.
     */
    private SecLibRequest() {
        // no instances of this class can be created
    }

    /**
     * Executes a request using the supplied Apache HTTP classes. As part of this execute the request is converted into
     * an {@link Event}, correlated to the response and logged as part of the "SIGNUP" use case.
     *
     * @param pEventDescription Description of the reason the request is occuring, used for debugging on the server
     *            side.
     * @param pTraceDestination virtual name for where the destination of this request is going to.
     * @param pHttpClient {@link HttpClient} used to make the request and get the response.
     * @param pHttpRequest {@link HttpUriRequest} used to determine the method, protocol, URI and headers of the
     *            request.
     * @param pHttpContext {@link HttpContext} passed to {@link HttpClient#execute(HttpUriRequest, HttpContext)}.
     * @return {@link HttpResponse} returned by the client.
     * @throws IOException Any {@link IOException} that may be thrown.
     */
    public static HttpResponse execute(final String pEventDescription, final String pTraceDestination, final
    HttpClient pHttpClient,
                                       final HttpUriRequest pHttpRequest, final HttpContext pHttpContext)
            throws IOException {

        // A URI that cannot be converted to a URL throws before any request is sent, so nothing is
        // logged. The body is passed as null, so no body entries are recorded.
        Event requestEvent = Event.requestEvent(pEventDescription, pTraceDestination, pHttpRequest
                .getProtocolVersion().getProtocol(), pHttpRequest.getURI().toURL().toString(), pHttpRequest
                .getMethod(), null);
        // Each header goes through addRequestHeader, so repeated header names keep only their last
        // value.
        for (Header requestHeader : pHttpRequest.getAllHeaders()) {
            requestEvent.addRequestHeader(requestHeader.getName(), requestHeader.getValue());
        }

        try {
            // Get current time before issuing request and reading response
            long before = System.currentTimeMillis();
            HttpResponse response = pHttpClient.execute(pHttpRequest, pHttpContext);

            requestEvent.setResponse(response.getStatusLine().getStatusCode(),
                    System.currentTimeMillis() - before);

            for (Header responseHeader : response.getAllHeaders()) {
                requestEvent.addResponseHeader(responseHeader.getName(), responseHeader.getValue());
            }

            return response;
        } finally {
            // Logging in finally records failed requests too, without response code or headers.
            // Every request is tagged "SIGNUP" without starting a new use case, and logEvent
            // recycles the event.
            SecLib.logEvent(requestEvent.setUseCase("SIGNUP", false));
        }
    }
}
