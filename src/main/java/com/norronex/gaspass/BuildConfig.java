package com.norronex.gaspass;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.muui.shortlinks";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.2.3";
    public static final int VERSION_CODE = 20203;
    public static final String GITHUB_REPO = "example-owner/example-repo";
}
