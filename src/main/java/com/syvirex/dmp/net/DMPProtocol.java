/*
 * Sends the validate-login-token call to the server. It builds an OkHttp POST to the server URL
 * plus "validate-login-token" with JSON headers. The caller's payload is wrapped in the common
 * request envelope, together with an environment built from the default content id, and serialized
 * with Gson. The call runs synchronously on a new background thread, and the outcome is reported
 * to the listener. Listener callbacks therefore run on that worker thread, not the main thread. A
 * server success, a server-reported failure, an HTTP error and any exception each end in a
 * listener call.
 */
package com.syvirex.dmp.net;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPValidateLoginTokenResponseListener;
import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponsePayload;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.utils.network.DMPNetworkHelper;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class DMPProtocol {

    private static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    /**
     * header() sets Accept, replacing any existing value, while addHeader() appends the other
     * headers. The builder is returned unfinished so callers can add the method and body.
     */
    private static Request.Builder commonBuilderForURL(Uri uri) {

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(uri.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");

        return requestBuilder;
    }

    private static Request getValidateLoginTokenRequest(Uri serverUrl, DMPValidateLoginTokenRequest payload) {

        // Uri.withAppendedPath adds an encoded path segment, so a base of ".../api" becomes
        // ".../api/validate-login-token".
        Request.Builder requestBuilder = commonBuilderForURL(Uri.withAppendedPath(serverUrl, "validate-login-token"));
        DMPEnvironment dmpEnvironment = new DMPEnvironment(DMPApplication.getInstance().getDefaultContentId());
        // The caller's payload travels inside the envelope's request field, next to the
        // environment.
        FMSWebserviceCommonRequestPayload dmpPayload = new FMSWebserviceCommonRequestPayload(dmpEnvironment);
        dmpPayload.request = payload;

        Gson gson = new Gson();
        String json = gson
                .toJson(dmpPayload);

        requestBuilder.post(
                RequestBody.create(
                        MediaType.parse(JSON_MEDIA_TYPE),
                        json
                )
        );

        Request request = requestBuilder.build();

        return request;
    }

    public static void sendValidateLoginTokenRequest(DMPValidateLoginTokenRequest payload,
                                                     DMPValidateLoginTokenResponseListener listener) {
        // The request is built on the caller's thread before the worker starts. The server URL and
        // default content id are therefore read at call time.
        final Request request = getValidateLoginTokenRequest(DMPNetworkHelper.getServerUrl(), payload);
        new Thread(() -> {
            try {
                // execute() blocks until the response arrives, which is why the call runs on its
                // own thread.
                Response response = DMPApplication.getInstance().sharedHttpClient().newCall(request).execute();
                // The body is read once, before the status check, because both branches parse the
                // same string.
                final String bodyString = response.body().string();
                Gson gson = new Gson();
                if (response.isSuccessful()) {
                    DMPValidateLoginTokenResponsePayload dmpResponsePayload = gson.fromJson(bodyString, DMPValidateLoginTokenResponsePayload.class);
                    // An HTTP success can still carry success=false. In that case the whole parsed
                    // payload goes to the failure callback.
                    if (dmpResponsePayload.success) {
                        listener.validateLoginTokenWasSuccessful(payload, dmpResponsePayload.response);
                    } else {
                        listener.validateLoginTokenDidFail(payload, dmpResponsePayload);
                    }
                } else {
                    // A non-2xx body is parsed as the common envelope. If parsing throws, control
                    // falls through to the catch block below.
                    FMSWebserviceCommonResponsePayload errorPayload = gson.fromJson(bodyString, FMSWebserviceCommonResponsePayload.class);
                    listener.validateLoginTokenDidFail(payload, errorPayload);
                }
            } catch (Exception ex) {
                // Any exception produces a synthetic failure payload with type "internal-error",
                // and its details copy the description. This includes network errors, parse
                // failures, a null body and exceptions thrown by the listener's success callback.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                errorPayload.error.details = errorPayload.error.description;
                listener.validateLoginTokenDidFail(payload, errorPayload);
            }
        }).start();

    }
}
