package com.zalnolin.fmslib.ui;

/**
 * Asked before a tab bar controller selects a fragment the user chose, and told after it did.
 */
public interface FMSTabBarControllerDelegate {
    boolean tabBarControllerShouldSelectFragment(FMSTabBarController tabBarController, FMSFragment fragment);

    void tabBarControllerDidSelectFragment(FMSTabBarController tabBarController, FMSFragment fragment);
}
