package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.google.gson.annotations.SerializedName;

/**
 * Describes the client to the content service in every request envelope: which content the
 * request is about, which build of it is installed and which storage option is chosen. The field
 * names are the JSON keys.
 */
public class DMPEnvironment {
    @SerializedName("contentid")
    public String contentId;
    /**
     * Always "android" for this client.
     */
    public String platform = "android";
    @SerializedName("app-version")
    public String appVersion;
    /** The version of the installed content database; absent while none is installed. */
    @SerializedName("content-version")
    public String contentVersion;
    /** The storage option chosen for the next download: minimal, partial, complete or unknown. */
    @SerializedName("storage-option")
    public String storageOption;

    /**
     * Checks the database file on disk, so building an environment does file I/O.
     */
    public DMPEnvironment(String contentId) {
        this.contentId = contentId;
        this.appVersion = DMPApplication.getInstance().getVersionName();

        DMPDatabaseHelper databaseHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        // With no database file, contentVersion stays null.
        if (databaseHelper.getFileToDb().exists()) {
            this.contentVersion = databaseHelper.getVersionDb();
        }

        // The choice is read when the environment is built. A later change needs a new
        // DMPEnvironment.
        int newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode().get();
        this.storageOption = DMPOperatingMode.modeToString(newOperatingMode);
    }
}
