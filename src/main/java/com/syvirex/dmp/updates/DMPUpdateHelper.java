/*
 * Checks a server for content updates for each content ID and drives the downloads through a
 * DMPUpdateQueue. Availability, progress, completion and error events go out on a shared RxBus,
 * and callers observe them through filtered streams. In checkForUpdates, the first successful
 * answer starts the queue, later answers are added to it, and once every content ID has answered
 * an initial-download-done task is appended. startInitialInstall may first choose an operating
 * mode from the content sizes, then runs the same check, and a timer repeats the check. A static
 * map, saved as JSON in preferences, records which zipped assets were downloaded for each content
 * ID.
 */
package com.syvirex.dmp.updates;

import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.fragments.update.DMPUpdateStatus;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.net.request.DMPChangesRequest;
import com.syvirex.dmp.net.request.DMPForceFullUpdateRequest;
import com.syvirex.dmp.net.request.DMPUpdateRequest;
import com.syvirex.dmp.net.response.DMPContentSizesResponse;
import com.syvirex.dmp.net.response.DMPContentSizesResponsePayload;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.updates.model.DMPService;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.network.NoConnectionException;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/** Singleton that checks for content updates and drives their download through the
 * {@link DMPUpdateQueue}. Update events are published on the {@link RxBus}.
 * To check for updates, use {@link #checkForUpdates()}.
 */
public class DMPUpdateHelper implements DMPUpdateQueue.QueueListener {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DMPUpdateHelper instance;

    /** A {@link java.util.HashMap} that maps content IDs to {@link java.util.HashSet}s of {@link java.lang.String}s.
     * These hash sets represent the zipped assets that have been downloaded for the content ID in question.
     */
    private static HashMap<String, HashSet<String>> zippedAssetMap;
    /**
     * Preference key for the map, stored as a JSON object from content ID to an array of asset
     * names, e.g. {"c1":["a.zip","b.zip"]}.
     */
    private static final String kZippedAssetMap = "zippedAssetMap";

    /**
     * Set by startInitialInstall before it checks for updates and cleared in setUpdateFinished.
     * While true, isWaitingForInstallOptions returns false, so a pending install-options flag no
     * longer holds the queue back.
     */
    private boolean initialUpdateStartedOnTOS = false;

    /**
     * Reads preferences only once: after the map exists, later calls return at once and the
     * in-memory map is the copy that counts. If the stored string cannot be parsed, the catch
     * keeps an empty or partly filled map, and the next save overwrites the stored value with it.
     */
    private static void loadZippedAssetMap() {
        if (zippedAssetMap == null) {
            zippedAssetMap = new HashMap<String, HashSet<String>>();
            try {
                String prefString = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kZippedAssetMap);
                JSONObject map = new JSONObject(prefString);
                Iterator<String> contentIdIter = map.keys();
                while (contentIdIter.hasNext()) {
                    String contentId = contentIdIter.next();
                    HashSet<String> newZippedAssets = new HashSet<String>();
                    // The set goes into the map before its assets are read, so a failure partway
                    // through keeps this content ID with the names read so far.
                    zippedAssetMap.put(contentId, newZippedAssets);
                    JSONArray assets = map.getJSONArray(contentId);
                    for (int i = 0; i < assets.length(); i++) {
                        newZippedAssets.add(assets.getString(i));
                    }
                }
            } catch (Exception ex) {
                // Soft failure: whatever was loaded before the error is kept.
            }
        }
    }

    /**
     * Rebuilds the whole JSON object from the in-memory map on each call. Every caller loads the
     * map first, so zippedAssetMap is non-null here.
     */
    private static void saveZippedAssetMap() {
        try {
            JSONObject map = new JSONObject();
            for (String contentId : zippedAssetMap.keySet()) {
                Set<String> zippedAssets = zippedAssetMap.get(contentId);
                JSONArray array = new JSONArray();
                for (String zippedAsset : zippedAssets) {
                    array.put(zippedAsset);
                }
                map.put(contentId, array);
            }
            // The indent of 2 only changes the layout of the stored text. new JSONObject in
            // loadZippedAssetMap reads it either way.
            String newPrefString = map.toString(2);
            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kZippedAssetMap, newPrefString);
        } catch (Exception ex) {
            // Soft failure: the map is simply not persisted.
        }
    }

    /**
     * Records one downloaded asset and creates the content ID's set on first use. Preferences are
     * written only when add reports a change, so repeating the same name writes nothing.
     */
    public static void didDownloadZippedAssetForContentId(String zippedAssetName, String contentId) {
        loadZippedAssetMap();
        HashSet<String> zippedAssets = zippedAssetMap.get(contentId);
        if (zippedAssets == null) {
            zippedAssets = new HashSet<String>();
            zippedAssetMap.put(contentId, zippedAssets);
        }
        boolean changed = zippedAssets.add(zippedAssetName);
        if (changed) {
            saveZippedAssetMap();
        }
    }

    /**
     * An unknown content ID, or a name not in the set, causes no write. A set emptied here stays
     * in the map and is saved as an empty array.
     */
    public static void removeZippedAssetForContentId(String zippedAssetName, String contentId) {
        loadZippedAssetMap();
        HashSet<String> zippedAssets = zippedAssetMap.get(contentId);
        if (zippedAssets != null) {
            boolean changed = zippedAssets.remove(zippedAssetName);
            if (changed) {
                saveZippedAssetMap();
            }
        }
    }

    /**
     * containsKey is checked first, so an unknown content ID returns false instead of calling
     * contains on null.
     */
    public static boolean hasDownloadedZippedAssetForContentId(String zippedAssetName, String contentId) {
        loadZippedAssetMap();
        return zippedAssetMap.containsKey(contentId) &&
               zippedAssetMap.get(contentId).contains(zippedAssetName);
    }

	/**
	 * Holds the version of the update being installed. It is set in startUpdateWithQueue and set
	 * back to the empty string in setUpdateFinished.
	 */
	public static class UpdateInfo {
		public String currentUpdateVersion = "";
	}
	
	/** The private constructor */
	private DMPUpdateHelper() {
	}
	
	/** Get the singleton instance of the DMPUpdateHelper */
	public static DMPUpdateHelper getInstance() {
		if (instance == null) {
			instance = new DMPUpdateHelper();
		}
		return instance;
	}
	
	/** Common resources */
	CompositeSubscription compositeSubscription = new CompositeSubscription();
	UpdateInfo updateInfo = new UpdateInfo();
	DMPApplication application = DMPApplication.getInstance();
	/**
	 * Time in milliseconds of the last updates response. Both checking paths write it, whether or
	 * not the response reports success.
	 */
	DMPLongPreference lastUpdateCheckCall = DMPDataModule.getInstance().provideLastUpdateCheckCall();
	DMPLongPreference lastUpdateDateLong = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
	DMPIntPreference currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
	DMPIntPreference newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
	DeviceInfo deviceInfo = DeviceInfo.getInstance();
	DMPUpdateStatus updateStatus = DMPUpdateStatus.getInstance();
	DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
	/**
	 * Read by startInitialInstall; when true, no operating-mode or content-size work is done
	 * before the update check.
	 */
	DMPBooleanPreference updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
	RxBus rxBus = RxBus.getInstance();
	DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
	/**
	 * Chooses between DMPForceFullUpdateRequest and DMPUpdateRequest when an updates request is
	 * built.
	 */
	DMPBooleanPreference forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
	/**
	 * When true and no initial update has been started from the terms of service screen, updates
	 * answers are dropped instead of starting the queue.
	 */
	DMPBooleanPreference isNeedToShowInstallOptions= DMPDataModule.getInstance().provideIsNeedToShowInstallOptions();
	DMPTelemetry telemetry = DMPTelemetry.getInstance();
	/**
	 * The helper's only queue. startUpdateWithQueue registers this helper as its listener, so the
	 * queue's onFinished call returns here.
	 */
	DMPUpdateQueue updateQueue = new DMPUpdateQueue();
	
	/** Check for the completion of an update */
	public Observable<Object> getObserverForUpdateComplete() {
		// Each call returns a new filtered view of the shared bus. It covers the success event of
		// each download kind and any UpdateError subclass, so a subscriber sees both ways an
		// update can end.
		return rxBus.toObserverable()
				.filter(event -> (event instanceof UpdateEvents.UpdateAssetsDownloadComplete) || (event instanceof UpdateEvents.UpdateIncrementalDownloadComplete)
						|| (event instanceof UpdateEvents.UpdateError) || (event instanceof UpdateEvents.UpdateInitialDownloadComplete));
	}

	/** Observe update-available and update-error events. */
    public Observable<Object> getObserverForUpdateCheckAvailable() {
		// Both checking paths publish here: checkForUpdateAvailable sends UpdateAvailable or
		// UpdateError, and the onError and failed-response paths of checkForUpdates send
		// assets-download errors.
		return rxBus.toObserverable()
				.filter(event -> (event instanceof UpdateEvents.UpdateAvailable) || (event instanceof UpdateEvents.UpdateError));
	}

    /** Observe the start of update phases. */
    public Observable<Object> getObserverForUpdateStatusChanged() {
		return rxBus.toObserverable()
				.filter(event -> (event instanceof UpdateEvents.UpdatePhaseStart));
	}

    /** Check for an update download progress */
	public Observable<UpdateEvents.UpdateDownloadProgress> getObserverForUpdateProgress() {
		// The cast in map only receives events that passed the instanceof filter.
		return rxBus.toObserverable()
				.filter(event -> event instanceof UpdateEvents.UpdateDownloadProgress)
				.map(event -> (UpdateEvents.UpdateDownloadProgress) event);
	}
    
    /** Create an observer that retrieves the DMPUpdateState of an update if it is available */
    private Observable<DMPUpdateState> createObserverCheckNewDBVersionForContentId(final String contentId) {

        // Send out the dm-content-update-requested telemetry event.
        DMPDatabaseHelper content = DMPDatabaseHelper.getInstanceForContentId(contentId);
        // Telemetry is recorded while the observable is built, before anyone subscribes, so each
        // call logs one request.
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("current-version", content.getVersionDb());
        payload.put("content-id", contentId);
        telemetry.addTelemetryEntry("dm-content-update-requested", payload);

		FMSLog.i("updateHelper call createObserverCheckNewDBVersionForContentId(" + contentId + ")");
        DMPService service = FMSWebservice.FMSWebservice(DMPService.class);
        String appId = application.getAppId();
        DMPEnvironment environment = new DMPEnvironment(contentId);
        FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
        String[] custIds = application.getCustIds();
        // The force flag is read when the request is built. A check that is already running keeps
        // the request type it started with.
        if (forceFullDownloadNextUpdate.get()) {
            requestPayload.request = new DMPForceFullUpdateRequest(custIds);
        } else {
            requestPayload.request = new DMPUpdateRequest(custIds);
        }
        // The 60-second timeout turns a slow server into onError. The request runs on a new thread
        // and results are delivered on the main thread.
        return service.updates(appId, requestPayload)
            .timeout(60L, TimeUnit.SECONDS)
            .doOnNext((updatesPayload) -> {
                lastUpdateCheckCall.set(Calendar.getInstance().getTimeInMillis());
            })
            .map((updatesResponse) -> {
                DMPUpdateState newState = new DMPUpdateState();
                newState.updatesResponse = updatesResponse;
                // updateContentState is filled only for successful responses. Subscribers check
                // updatesResponse.success before they use it.
                if (updatesResponse.success) {
                    newState.updateContentState = DMPUpdateState.UpdateContentState.parseItem(updatesResponse.response.updateStyle);
                }
                return newState;
            })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Check for updates for updatable contentIds.
     */
    public synchronized void checkForUpdates() {

		/** Install the placeholder if needed */
		storageHelper.installPlaceholderIfNotExist();
		/** Kick off the autoupdate timer */
		startTimerToCheckUpdates();
		// The placeholder install and the timer reset happen before the online test, so an offline
		// device still gets its next timed check.
		if (!FMSUtils.isOnline()) return;

        // A copy of the content IDs. Its size is the number of distinct answers needed before the
        // initial-download-done task is added.
        final ArrayList<String> contentIds = new ArrayList<String>(DMPApplication.getInstance().getContentIds());
        // Shared by the subscribers of this call. observeOn delivers each onNext on the main
        // thread, which runs them one after another.
        final HashSet<String> seenContentIds = new HashSet<String>();

        for (final String contentId : contentIds) {
            // For each contentId, ask the server whether an update is available.
            createObserverCheckNewDBVersionForContentId(contentId).subscribe(new Subscriber<DMPUpdateState>() {

                /**
                 * Handles an error from the update check.
                 * @param e The throwable generated by the update check.
                 */
                @Override
                public void onError(Throwable e) {
                    // Each failure of the check is sent as an assets-download error, which also
                    // reaches getObserverForUpdateComplete subscribers.
                    UpdateEvents.UpdateError ev = new UpdateEvents.UpdateAssetsDownloadError();
                    if (e instanceof RetrofitError){
                        RetrofitError.Kind kind  = ((RetrofitError) e).getKind();
                        // A network-kind failure is replaced by a NoConnectionException and an
                        // HTTP failure keeps the original. Any other RetrofitError kind is sent
                        // with no exception set.
                        if (kind.equals(RetrofitError.Kind.NETWORK)) {
                            ev.exception = new NoConnectionException("");
                        } else if (kind.equals(RetrofitError.Kind.HTTP)) {
                            ev.exception = ((Exception) e);

                        }

                    } else {
                        ev.exception = ((Exception) e);
                    }

                    rxBus.send(ev);
                }

                /**
                 * Called with the result of the update check for this content ID.
                 * @param updateState The update response and the resulting content state.
                 */
                @Override
                public synchronized void onNext(DMPUpdateState updateState) {

                    // Example with content IDs [A, B]: A answers first while the set is empty, so
                    // startUpdateWithQueue runs. B then goes to initUpdateQueue, the set reaches
                    // size 2, which equals 2, and the done task is added with B's state.
                    if (updateState.updatesResponse.success) {
                        FMSLog.i("Got an updates response for " + contentId);

                        // The first response starts the update; later ones are added to the queue.
                        if (seenContentIds.isEmpty()) {
                            FMSLog.v("calling startUpdateWithQueue");
                            startUpdateWithQueue(updateState);
                        } else {
                            FMSLog.v("calling initUpdateQueue");
                            updateQueue.initUpdateQueue(updateState);
                        }

                        // Mark that a response for this content ID was received.
                        seenContentIds.add(updateState.updatesResponse.response.contentId);

                        // Once every content ID has answered, add the initial-download-done task,
                        // unless startUpdateWithQueue dropped the answer (install options pending).
                        if (seenContentIds.size() == contentIds.size() && !isWaitingForInstallOptions()) {
                            updateQueue.addInitialDownloadDoneTask(updateState);
                        }

                    } else {
                        // The server reported a failure; publish it as an error.
                        UpdateEvents.UpdateError ev = new UpdateEvents.UpdateAssetsDownloadError();
                        // The server's error description becomes the IOException message for
                        // subscribers.
                        ev.exception = new IOException(updateState.updatesResponse.error.description);
                        rxBus.send(ev);
                    }
                }

                @Override
                public void onCompleted() {}
            });
        }
	}


    /**
     * Start a download that occurs when the user provides an install option on the terms of service screen
     */
    public void  startInitialInstall(){
        // All three branches end by setting the terms-of-service flag and calling checkForUpdates.
        // Only when data is not done and the current mode is UNKNOWN is a contentSizes request
        // made first.
        if(!updateDataDone.get()){
            if(DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()) == DMPOperatingMode.UNKNOWN ){
                 // When neither the current nor the new mode is chosen, the install-options flag
                 // is set. Answers can still start the queue because the terms-of-service flag is
                 // set before the check runs.
                 if(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()) == DMPOperatingMode.UNKNOWN) {
                    /** No operating mode has been chosen yet, so the install options need to be shown **/
                     isNeedToShowInstallOptions.set(true);
                }
                DMPService contentSizeService = FMSWebservice.FMSWebservice(DMPService.class);
                DMPApplication app = DMPApplication.getInstance();
                String appId = app.getAppId();
                String contentId = app.getDefaultContentId();
                DMPEnvironment contentSizeEnvironment = new DMPEnvironment(contentId);
                FMSWebserviceCommonRequestPayload contentSizeRequestPayload = new FMSWebserviceCommonRequestPayload(contentSizeEnvironment);

                // Sizes are requested only for the default content ID, with the same 60-second
                // timeout and thread switch as the update check.
                Observable<DMPContentSizesResponsePayload> observer = contentSizeService.contentSizes(appId, contentSizeRequestPayload)
                .timeout(60L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
                Subscriber contentSizeSubscriber = new Subscriber<DMPContentSizesResponsePayload>() {
                    @Override
                    public void onCompleted() {
                        // ignore
                    }

                    // A failed contentSizes request is ignored. Neither the mode nor the
                    // terms-of-service flag is set, and no update check starts from this path.
                    @Override
                    public void onError(Throwable e) {
                        // ignore
                    }

                    @Override
                    public void onNext(DMPContentSizesResponsePayload payload) {
                        DMPContentSizesResponse.Databases databases = payload.response.databases;
                        // The mode is chosen only if it is still UNKNOWN when the response
                        // arrives. Example: lite 0 and full 500 gives PARTIAL; lite 300 gives
                        // MINIMAL whatever full is; both 0 leaves UNKNOWN.
                        if (DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()) == DMPOperatingMode.UNKNOWN) {
                            // Prefer the lite database when one is available, otherwise the full one.
                            if(databases.lite != 0L){
                                newOperatingMode.set(DMPOperatingMode.MINIMAL);
                            }else if(databases.full != 0L){
                                newOperatingMode.set(DMPOperatingMode.PARTIAL);
                            }
                        }
                        // The flag is set before checkForUpdates, so isWaitingForInstallOptions is
                        // false when the first answer arrives and the queue can start.
                        setInitialUpdateStartedOnTOS(true);
                        checkForUpdates();
                    }
                };
                observer.subscribe(contentSizeSubscriber);
            }else{
                 /** The operating mode is already set, so there is no need to query contentSizes **/
                 setInitialUpdateStartedOnTOS(true);
                 checkForUpdates();
            }
        }else{
            setInitialUpdateStartedOnTOS(true);
            checkForUpdates();
        }

    }

	/** Timer to check for updates */
	Timer timerUpdateCheck;
	/**
	 * Cancelling the previous timer leaves at most one pending check from this helper. run
	 * executes on the Timer's own thread, and checkForUpdates is synchronized against calls from
	 * other threads.
	 */
	private void startTimerToCheckUpdates() {
		if (timerUpdateCheck != null)  timerUpdateCheck.cancel();
		timerUpdateCheck = new Timer();
		timerUpdateCheck.schedule(new TimerTask() {
			@Override public void run() {
				checkForUpdates();
			}
		}, 14400000L); // 4 hours; checkForUpdates schedules the next check.
	}
	
	/** Download changes for a particular contentId */
	public void downloadChangesForContentId(final String contentId, Runnable successTask, Runnable failureTask) {
		// Fetches changes for one content ID and applies them with DMPChangesDatabase.update.
		// doOnNext sits before the thread switch, so the update and successTask run on the
		// background thread, not the main thread.
		DMPService service = FMSWebservice.FMSWebservice(DMPService.class);
		String appId = FMSApplication.getInstance().getAppId();
		DMPEnvironment environment = new DMPEnvironment(contentId);
		FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
		requestPayload.request = new DMPChangesRequest(contentId);
		service.changes(appId, requestPayload)
			.timeout(60L, TimeUnit.SECONDS)
			.doOnNext((changesResponse) -> {
                // A response with success false runs neither successTask nor failureTask and sends
                // no event.
                if (changesResponse.success) {
                    DMPChangesDatabase.getInstanceForContentId(contentId).update(changesResponse.response);
                    if (successTask != null)  successTask.run();
				}
			})
			.doOnError((e) -> {
                // Any failure, including the 60-second timeout, sends a plain UpdateError and then
                // runs failureTask if one was given.
                rxBus.send(new UpdateEvents.UpdateError());
                if (failureTask != null)  failureTask.run();
			})
			.onErrorReturn((e) -> {
                // doOnError has already reported the failure.
                return null;
			})
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe();
	}


	/** Install options are still to be shown and the user has not begun the update from the terms of service screen. */
	private boolean isWaitingForInstallOptions() {
		// Example: install-options flag true and terms-of-service flag false gives true, so an
		// answer is dropped. Once startInitialInstall sets the terms-of-service flag, the result
		// is false.
		return isNeedToShowInstallOptions.get() && !isInitialUpdateStartedOnTOS();
	}

	/** Start processing the update queue with the given update state **/
	private void startUpdateWithQueue(DMPUpdateState updateState) {
        FMSLog.i("updateHelper startUpdate, updateState " + updateState.updateContentState.name());

		// A dropped answer never reaches the queue, so nothing downloads until another
		// checkForUpdates call, such as the one from startInitialInstall.
		if (isWaitingForInstallOptions()) {
			return;
		}

		if (updateState != null) {
            // Remember the version being installed.
            updateInfo.currentUpdateVersion = updateState.updatesResponse.response.version;
            // Wake mode stays on for the whole update and is turned off again in
            // setUpdateFinished.
            DownloadDBService.enableWakeMode(application);
            updateQueue.setListener(this);

            updateQueue.initUpdateQueue(updateState);

            // Start the first element in the queue.
			DMPApplication.getInstance().queueRunnable(() -> {
				updateQueue.startNextStep();
			});
		}
	}

	/**
	 * Called from onFinished and stopDownloadContent. Clearing the terms-of-service flag makes
	 * later checks respect a pending install-options flag again.
	 */
	private void setUpdateFinished() {
		setInitialUpdateStartedOnTOS(false);
        // Clear the version being installed.
        updateInfo.currentUpdateVersion = "";
        // Disable the wake mode on download service.
        DownloadDBService.disableWakeMode(application);
	}

    /**
     * Asks the download service to report the current download progress.
     */
    public void updateCurrentProgress() {
        // Throwable is caught, so a failure to start the service is only logged.
        try {
            Intent i = new Intent(application, DownloadDBService.class);
            i.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_DOWNLOAD_PROGRESS);
            application.startService(i);
        } catch (Throwable t) {
            FMSLog.e("DMPUpdateHelper.updateCurrentProgress()", t);
        }
    }

	/**
	 * Local state is reset before the stop request is sent, so wake mode is turned off even if
	 * startService throws.
	 */
	private void stopDownloadContent() {
        setUpdateFinished();
		try {
			Intent i = new Intent(application, DownloadDBService.class);
			i.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_STOP_DOWNLOAD);
			application.startService(i);
		} catch (Throwable t) {
			FMSLog.e("DMPUpdateHelper.stopDownloadContent()", t);
		}
	}
	
	/**
	 * Order matters: subscriptions are dropped and the download stopped first, then the timer is
	 * restarted so timed checks continue after destroy.
	 */
	public void destroy() {
		compositeSubscription.unsubscribe();
		stopDownloadContent();
		startTimerToCheckUpdates();
	}
	
	/**
	 * Reports availability only: each content ID gets one UpdateAvailable or UpdateError event,
	 * and the queue is never touched. An answer with success false is reported as state NONE, not
	 * as an error.
	 */
	public void checkForUpdateAvailable() {
		FMSLog.i("DMPUpdateHelper.checkForUpdateAvailable()");

        for (final String contentId : DMPApplication.getInstance().getContentIds()) {

            // Send out the dm-content-update-requested telemetry event.
            DMPDatabaseHelper content = DMPDatabaseHelper.getInstanceForContentId(contentId);
            HashMap<String, String> payload = new HashMap<String, String>();
            payload.put("current-version", content.getVersionDb());
            payload.put("content-id", contentId);
            telemetry.addTelemetryEntry("dm-content-update-requested", payload);

            DMPService service = FMSWebservice.FMSWebservice(DMPService.class);
            String appId = application.getAppId();
            DMPEnvironment environment = new DMPEnvironment(contentId);
            FMSWebserviceCommonRequestPayload requestPayload = new
                    FMSWebserviceCommonRequestPayload(environment);
            String[] custIds = application.getCustIds();
            if (forceFullDownloadNextUpdate.get()) {
                requestPayload.request = new DMPForceFullUpdateRequest(custIds);
            } else {
                requestPayload.request = new DMPUpdateRequest(custIds);
            }
            service.updates(appId, requestPayload)
                    .timeout(60L, TimeUnit.SECONDS)
                    .doOnNext((updatesResponse) -> {
                        UpdateEvents.UpdateAvailable ev = new UpdateEvents.UpdateAvailable();
                        if (updatesResponse.success) {
                            ev.state = DMPUpdateState.UpdateContentState.parseItem(updatesResponse.response.updateStyle);
                        } else {
                            ev.state = DMPUpdateState.UpdateContentState.NONE;
                        }
                        rxBus.send(ev);
                        // The timestamp is written after the event is sent, for every response.
                        lastUpdateCheckCall.set(Calendar.getInstance().getTimeInMillis());
                    })
                    .doOnError((e) -> {
                        UpdateEvents.UpdateError ev = new UpdateEvents.UpdateError();
                        rxBus.send(ev);
                    })
                    .onErrorReturn((e) -> {
                        // doOnError has already reported the failure.
                        return null;
                    })
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
	}


	/**
	 * Called when the update queue has finished.
	 */
	@Override public void onFinished() {
		// Called by the queue through the listener set in startUpdateWithQueue.
		setUpdateFinished();
	}

	/**
	 * Read by isWaitingForInstallOptions on each updates answer.
	 */
	public boolean isInitialUpdateStartedOnTOS() {
		return initialUpdateStartedOnTOS;
	}

	/**
	 * startInitialInstall sets this to true and setUpdateFinished sets it to false.
	 */
	public void setInitialUpdateStartedOnTOS(boolean initialUpdateStartedOnTOS) {
		this.initialUpdateStartedOnTOS = initialUpdateStartedOnTOS;
	}

}
