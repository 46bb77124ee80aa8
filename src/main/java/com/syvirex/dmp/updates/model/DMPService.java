/*
 * Retrofit interface for the content web service. Each POST sends an
 * FMSWebserviceCommonRequestPayload as JSON to a path under /mobl-content with the app id filled
 * in, and returns an rx Observable of the parsed response. latestVersion is a plain GET for the
 * latest Android app version.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.net.response.DMPAppVersionResponse;
import com.syvirex.dmp.net.response.DMPChangesResponsePayload;
import com.syvirex.dmp.net.response.DMPContentSizesResponsePayload;
import com.syvirex.dmp.net.response.DMPUpdatesResponsePayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

public interface DMPService {
    @Headers("Content-type: application/json")
    @POST("/mobl-content/{appid}/4/updates")
    Observable<DMPUpdatesResponsePayload> updates(@Path("appid") String appid, @Body FMSWebserviceCommonRequestPayload requestPayload);

    @Headers("Content-type: application/json")
    @POST("/mobl-content/{appid}/4/content-sizes")
    Observable<DMPContentSizesResponsePayload> contentSizes(@Path("appid") String appid, @Body FMSWebserviceCommonRequestPayload requestPayload);

    @Headers("Content-type: application/json")
    @POST("/mobl-content/{appid}/4/topic-changes")
    Observable<DMPChangesResponsePayload> changes(@Path("appid") String appid, @Body FMSWebserviceCommonRequestPayload requestPayload);

    /**
     * Returns the raw Retrofit Response instead of a parsed payload, so the caller reads the body
     * itself.
     */
    @Headers("Content-type: application/json")
    @POST("/mobl-content/{appid}/4/document")
    Observable<Response> document(@Path("appid") String appid, @Body FMSWebserviceCommonRequestPayload requestPayload);


    @GET("/miscellaneous/{appid}/1/latest-version/android")
    Observable<DMPAppVersionResponse> latestVersion(@Path("appid") String appID);
}
