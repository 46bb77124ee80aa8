package com.zalnolin.fmslib.ui;

/**
 * Told when the user selects an item of a tab bar.
 */
public interface FMSTabBarDelegate {
    void tabBarDidSelectItem(FMSTabBar tabBar, FMSTabBarItem item);
}
