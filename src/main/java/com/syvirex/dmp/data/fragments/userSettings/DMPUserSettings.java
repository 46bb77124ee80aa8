/*
 * Holds a few user settings as a lazily created singleton. Each setter and getter reads or writes
 * straight through to a preference supplied by the data module: whether the initial mobile-data
 * prompt was shown, the font size, and whether recent-update notifications are on. No values are
 * cached outside those preference objects.
 */
package com.syvirex.dmp.data.fragments.userSettings;

import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;

public class DMPUserSettings {

    private static DMPUserSettings instance = null;
    DMPBooleanPreference initialMobileDataPromptDisplayed;
    DMPIntPreference mFontSize;

    public boolean wasInitialMobileDataPromptDisplayed() {
        return initialMobileDataPromptDisplayed
                .get();
    }

    public void setInitialMobileDataPromptDisplayed(boolean value) {
        initialMobileDataPromptDisplayed
                .set(value);
    }

    /**
     * Field initializers, including recentUpdateNotifications, run before this body. As a result,
     * all three preferences are fetched from DMPDataModule on the first getInstance call.
     */
    private DMPUserSettings() {
        initialMobileDataPromptDisplayed = DMPDataModule.getInstance().provideMobileDataPromptDisplayed();
        mFontSize = DMPDataModule.getInstance().provideAccessFontSize();
    }

    public static DMPUserSettings getInstance() {
        if (null == DMPUserSettings.instance) {
            instance = new DMPUserSettings();
        }
        return instance;
    }

    public int getFontSize() {
        int size = mFontSize.get();
        // A stored 0 is treated as unset and read as 18. Saving 0 therefore reads back as 18.
        if (size == 0) size = 18;
        return size;
    }

    public void setFontSize(Integer fontsize) {
        mFontSize.set(fontsize);
    }

    DMPBooleanPreference recentUpdateNotifications = DMPDataModule.getInstance().provideRecentUpdateNotifications();

    public boolean getRecentUpdateNotifications() {
        return recentUpdateNotifications.get();
    }

    public void setRecentUpdateNotifications(boolean enabled) {
        recentUpdateNotifications.set(enabled);
    }
}
