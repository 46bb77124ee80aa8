/*
 * Event classes that report each phase of a content update: start, progress, completion and error
 * for incremental, assets, database, zip, unzip, changes and on-demand asset downloads. Many share
 * base types, so a subscriber can match UpdatePhaseStart for the start of any phase,
 * UpdateDownloadProgress for progress that carries a DownloadProgressEvent, and UpdateError for a
 * failure that carries its Exception. The events have public mutable fields and no constructors,
 * so the sender fills in the fields after creating each event.
 */
package com.syvirex.dmp.utils.rxbus;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.updates.DMPUpdateState;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;

import java.io.File;

public class UpdateEvents {

    /**
     * Base of every Start event below, including the unzip start, so a single type check catches
     * the start of any phase.
     */
    public static class UpdatePhaseStart {
    }

    /**
     * Base of the incremental, assets, DB, assets-zip, unzip and changes progress events; the
     * on-demand progress event does not extend it and carries an asset and an id instead.
     */
    public static class UpdateDownloadProgress {
        public DownloadProgressEvent downloadProgressEvent;
    }

    /**
     * Base of every Error event below, so one handler can read the exception whichever download
     * phase failed.
     */
    public static class UpdateError {
        public Exception exception;
    }

    public static class UpdateInitialDownloadComplete
    {
    }

    public static class UpdateOnDemandAssetsDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateOnDemandAssetsDownloadProgress {
       public DMPAsset assets;
       public Integer idInDoc;
    }

    public static class UpdateOnDemandAssetsDownloadComplete {
    }

    public static class UpdateOnDemandAssetsDownloadError extends UpdateError
    {
    }

    public static class UpdateOnDemandWaitingForConnectionStart
    {
    }

    public static class UpdateOnDemandWaitingForConnectionStop
    {
    }

    public static class UpdateAvailable
    {
        public DMPUpdateState.UpdateContentState state;
    }

    public static class UpdateIncrementalDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateIncrementalDownloadProgress
            extends UpdateDownloadProgress {
    }

    public static class UpdateIncrementalDownloadComplete {
        public File outputFile;
    }

    public static class UpdateIncrementalDownloadError extends UpdateError {
    }

    public static class UpdateAssetsDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateAssetsDownloadProgress
            extends UpdateDownloadProgress {
    }

    public static class UpdateAssetsDownloadComplete {
    }

    public static class UpdateAssetsDownloadError extends UpdateError {
    }

    public static class UpdateDBDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateDBDownloadProgress
            extends UpdateDownloadProgress {

    }

    public static class UpdateDBDownloadComplete {
        public File outputFile;
    }

    public static class UpdateDBDownloadError extends UpdateError {
    }

    public static class UpdateAssetsZipDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateAssetsZipDownloadProgress
            extends UpdateDownloadProgress {
    }

    public static class UpdateAssetsZipDownloadComplete {
    }

    public static class UpdateAssetsUnzipStart extends UpdatePhaseStart {
    }

    public static class UpdateAssetsUnzipProgress
            extends UpdateDownloadProgress {

    }

    public static class UpdateAssetsUnzipComplete {
        public File outputFile;
    }

    public static class UpdateAssetsAllZipDownloadComplete {
    }

    public static class UpdateAssetsZipDownloadError extends UpdateError {
    }

    public static class UpdateChangesDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateChangesDownloadProgress
            extends UpdateDownloadProgress {
    }

    public static class UpdateChangesDownloadComplete {
        public File outputFile;
    }

    public static class UpdateChangesDownloadError extends UpdateError {
    }
}
