/*
 * Lazily creates one shared holder of the app's SharedPreferences file, named by the brand_name
 * string resource and opened in private mode. It hands out typed preference wrappers bound to
 * fixed keys in that file. Each provide method builds a new wrapper on every call, so different
 * wrappers for the same key read and write the same stored value. Some methods pass an explicit
 * extra argument, such as an empty string, false or -1, while the rest use the shorter
 * constructor.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;

public final class DMPDataModule {

    /**
     * Opened once in the private constructor; every wrapper below shares this file, so each key
     * must be unique within it.
     */
    private final SharedPreferences sharedPreferences;

    private DMPDataModule() {
        DMPApplication app = DMPApplication.getInstance();
        this.sharedPreferences = app.getSharedPreferences(app.getString(R.string.brand_name), Context.MODE_PRIVATE);
    }
    private static DMPDataModule instance;

    /**
     * Created on the first call and kept in the static field. The constructor calls methods on
     * DMPApplication.getInstance(), so this must first run after the application object exists.
     */
    public static DMPDataModule getInstance() {
        if(instance == null) {
            instance = new DMPDataModule();
        }
        return instance;
    }

    /**
     * Keys are plain string literals and are the names stored on disk; renaming one stops reading
     * the value saved under the old key.
     */
    public DMPBooleanPreference provideForceFullDownloadNextUpdatePreferences() { return new DMPBooleanPreference(sharedPreferences, "forceFullDownloadNextUpdate"); }
    public DMPLongPreference provideLastUpdateDatePreferences() { return new DMPLongPreference(sharedPreferences, "LastUpdateDate"); }
    public DMPLongPreference provideAccountAccessThroughPreferences() {
        return new DMPLongPreference(sharedPreferences, "AccountAccessThrough");
    }
    public DMPLongPreference provideLastUpdateCheckCall() { return new DMPLongPreference(sharedPreferences, "LastUpdateCheckCall"); }
    public DMPStringPreference provideAccountNamePreferences() {  return new DMPStringPreference(sharedPreferences, "AccountName", ""); }
    public DMPBooleanPreference provideMobileDataPromptDisplayed() { return new DMPBooleanPreference(sharedPreferences, "MobileDataPromptDisplayed");}
    public DMPBooleanPreference provideUpdateDataDone() { return new DMPBooleanPreference(sharedPreferences, "UpdateDataDone", false); }
    public DMPIntPreference provideAccessFontSize() {return new DMPIntPreference(sharedPreferences, "FontSize"); }
    public DMPIntPreference provideAccountAlertDays() { return new DMPIntPreference(sharedPreferences, "AccountAlertDays"); }
    public DMPIntPreference provideGuestAccessAmountLeft() { return new DMPIntPreference(sharedPreferences, "GuestAccessAmountLeft"); }
    public DMPBooleanPreference provideIsGuestLogOut() { return new DMPBooleanPreference(sharedPreferences, "IsGuestLogOut"); }
    public DMPBooleanPreference provideIsSecondAlertShown() {  return new DMPBooleanPreference(sharedPreferences, "IsSecondAlertShown"); }
    public DMPBooleanPreference provideIsFirstAlertShown() {  return new DMPBooleanPreference(sharedPreferences, "IsFirstAlertShown"); }
    public DMPBooleanPreference provideIsNeedToShowAlert() { return new DMPBooleanPreference(sharedPreferences, "IsNeedToShowAlert"); }
    public DMPStringPreference provideDeviceIDPreferences() {
        return new DMPStringPreference(sharedPreferences, "DeviceID", "");
    }
    public DMPStringPreference provideBookmarksPreferences() {
        // This key comes from a string resource rather than a literal, so changing that resource
        // moves bookmarks to a new key and the old stored value is no longer read.
        String bookmarkKey = DMPApplication.getInstance().getString(R.string.dmp_bookmark_preferences_key);
        return new DMPStringPreference(sharedPreferences, bookmarkKey, "");
    }
    public DMPStringPreference provideBookmarkActionsPreferences() { return new DMPStringPreference(sharedPreferences, "BookmarkActions", ""); }
    public DMPStringPreference provideDocHistoryPreferences() {
        return new DMPStringPreference(sharedPreferences, "DocumentHistory", "");
    }
    public DMPIntPreference provideLocalAssetCategories() {
        return new DMPIntPreference(sharedPreferences, "AssetCategoriesHelper");
    }
    public DMPStringPreference provideDatabaseMode() { return new DMPStringPreference(sharedPreferences, "DatabaseMode"); }
    /**
     * Read by DMPChangesDatabase.update: when it is false, changes seen for the first time are
     * stored as already notified.
     */
    public DMPBooleanPreference provideRecentUpdateNotifications() { return new DMPBooleanPreference(sharedPreferences, "RecentUpdateNotifications"); }
    public DMPBooleanPreference provideIsNeedToShowInstallOptions() {  return new DMPBooleanPreference(sharedPreferences, "IsNeedToShowInstallOptions"); }
    public DMPBooleanPreference provideAlertOnNextUpdateCompletion() {  return new DMPBooleanPreference(sharedPreferences, "AlertOnNextUpdateCompletion"); }
    /**
     * Current and new operating modes are stored under separate keys, so both values can be held
     * at once.
     */
    public DMPIntPreference provideCurrentOperatingMode() { return new DMPIntPreference(sharedPreferences, "CurrentOperatingMode"); }
    public DMPIntPreference provideNewOperatingMode() { return new DMPIntPreference(sharedPreferences, "NewOperatingMode"); }

    /**
     * @return Preference holding the Auth0 access token.
     */
    public DMPStringPreference provideAuth0AccessToken() { return new DMPStringPreference(sharedPreferences, "auth0AccessToken"); }
    /**
     * @return Preference holding the Auth0 id token.
     */
    public DMPStringPreference provideAuth0IdToken() { return new DMPStringPreference(sharedPreferences, "auth0IdToken"); }

    /**
     * @return Preference holding the authentication method used.
     */
    public DMPStringPreference provideAuthMethod() { return new DMPStringPreference(sharedPreferences, "authMethod"); }

    public DMPBooleanPreference provideHasRunDynaMed_3_6_2_Before() { return new DMPBooleanPreference(sharedPreferences, "HasRunDynaMed_3_6_2_Before"); }

    /**
     * Passes -1 as the third constructor argument, unlike the other int preferences here, which
     * use the two-argument form.
     */
    public DMPIntPreference provideNightMode() { return new DMPIntPreference(sharedPreferences, "nightMode", -1); }
}
