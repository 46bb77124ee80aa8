package com.zalnolin.fmslib;

public final class BuildConfig {
    public static final String BUILD_DATE = "2023-04-10 15:33:31 -0400";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.zalnolin.fmslib";
}
