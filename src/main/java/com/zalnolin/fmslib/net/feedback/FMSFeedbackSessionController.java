/*
 * Builds the whole request on the calling thread, turning the feedback and optional environment
 * into one JSON string and copying the attachment list, then does all network work on a new
 * thread. Any failure along the way, whether a thrown exception, an unreadable body or an HTTP
 * error without an error object, collapses into one generic error payload. The completion
 * therefore always gets a non-null payload. That happens on the background thread, so callers must
 * move to the UI thread themselves before touching views.
 */
package com.zalnolin.fmslib.net.feedback;

import android.net.Uri;
import android.os.Build;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends feedback to the feedback service (string resource fms_feedback_url unless another URL is
 * given) as a multipart POST: the part "feedback" holds the JSON request payload, whose request is
 * the feedback and whose environment describes the application and device when asked for; each
 * attachment is a file part named after its kind. The service answers with the common response
 * payload. The completion runs once, on a background thread.
 */
public class FMSFeedbackSessionController {

    public interface Completion {
        void completion(FMSWebserviceCommonResponsePayload payload);
    }

    private static final MediaType kJSONMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType kAttachmentMediaType = MediaType.parse("application/octet-stream");

    private final Uri feedbackURL;

    /**
     * @param feedbackURL where to send feedback; null for the application's feedback service.
     */
    public FMSFeedbackSessionController(Uri feedbackURL) {
        // The resource is read here, so FMSApplication must already have its instance when the
        // controller is built with a null URL.
        this.feedbackURL = (feedbackURL != null) ? feedbackURL
                : Uri.parse(FMSApplication.getInstance().getString(R.string.fms_feedback_url));
    }

    public void sendFeedback(FMSFeedback feedback, boolean includeApplicationInformation, Completion completion) {
        // An empty list adds no file parts, so only the "feedback" part is sent.
        sendFeedback(feedback, new ArrayList<>(), includeApplicationInformation, completion);
    }

    public void sendFeedback(FMSFeedback feedback, Collection<FMSFeedbackAttachment> attachments,
                             boolean includeApplicationInformation, Completion completion) {
        // When no environment is asked for, it stays null, and Gson's default of skipping null
        // fields leaves the key out of the JSON.
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(
                includeApplicationInformation ? applicationInformation() : null);
        payload.request = feedback;
        // Serializing now fixes the sent content, so changes the caller makes to the feedback
        // after this call are not uploaded.
        final String json = new Gson().toJson(payload);
        // Copying shields the upload from later changes to the caller's collection; a null
        // collection counts as no attachments.
        final ArrayList<FMSFeedbackAttachment> files =
                (attachments != null) ? new ArrayList<>(attachments) : new ArrayList<>();

        // Android forbids network calls on the main thread, hence the new thread; the completion
        // also runs here.
        new Thread(() -> {
            FMSWebserviceCommonResponsePayload responsePayload = null;
            try {
                MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
                // With a null file name the part is a plain form field rather than a file upload.
                multipart.addFormDataPart("feedback", null, RequestBody.create(kJSONMediaType, json));
                for (FMSFeedbackAttachment attachment : files) {
                    // A missing or absent file is logged and skipped, and the other parts are
                    // still sent.
                    if (attachment.file != null && attachment.file.exists()) {
                        // The part is named after the kind, so two attachments of the same kind
                        // give two parts with the same name.
                        multipart.addFormDataPart(attachment.kind, attachment.file.getName(),
                                RequestBody.create(kAttachmentMediaType, attachment.file));
                    } else {
                        FMSLog.e("FMSFeedbackSessionController: attachment " + attachment.kind + " has no file");
                    }
                }
                Request request = new Request.Builder()
                        .url(feedbackURL.toString())
                        .header("Accept", "application/json")
                        .post(multipart.build())
                        .build();
                Response response = FMSApplication.getInstance().sharedHttpClient().newCall(request).execute();
                // The whole body is read, which also closes it, before the status is looked at.
                String body = response.body().string();
                FMSLog.i("FMSFeedbackSessionController: feedback sent, HTTP " + response.code());
                try {
                    // The body is parsed even for an HTTP error so the service's own error object
                    // is kept; Gson yields null for an empty body.
                    responsePayload = new Gson().fromJson(body, FMSWebserviceCommonResponsePayload.class);
                } catch (Exception e) {
                    FMSLog.e("FMSFeedbackSessionController: unreadable answer", e);
                }
                // An HTTP failure overrides a body that claims success.
                if (responsePayload != null && !response.isSuccessful()) {
                    responsePayload.success = false;
                }
            } catch (Exception e) {
                FMSLog.e("FMSFeedbackSessionController: could not send feedback", e);
            }
            // For example, HTTP 500 with body {"success":true} becomes success false with no
            // error, and is replaced here; a refused connection leaves null and is replaced too; a
            // body with success false and an error passes through unchanged.
            if (responsePayload == null || (!responsePayload.success && responsePayload.error == null)) {
                responsePayload = communicationError();
            }
            completion.completion(responsePayload);
        }).start();
    }

    private static FMSWebserviceCommonResponsePayload communicationError() {
        FMSWebserviceCommonResponsePayload payload = new FMSWebserviceCommonResponsePayload();
        payload.success = false;
        payload.error = new FMSWebserviceCommonResponsePayload.Error();
        payload.error.type = "internal-error";
        payload.error.description = "An error occurred during communication";
        // Details repeat the description, so readers of either field see the same text.
        payload.error.details = payload.error.description;
        return payload;
    }

    private static Map<String, String> applicationInformation() {
        FMSApplication application = FMSApplication.getInstance();
        // LinkedHashMap keeps insertion order, so the environment's JSON keys come out in the
        // order they are put.
        Map<String, String> information = new LinkedHashMap<>();
        information.put("app_id", application.getAppId());
        information.put("app_name", application.getAppName());
        information.put("app_version", application.getFullVersionInfo());
        information.put("platform", "android");
        information.put("os_version", Build.VERSION.RELEASE);
        information.put("device_model", Build.MODEL);
        information.put("device_id", FMSDevice.getSubscriptionId());
        return information;
    }
}
