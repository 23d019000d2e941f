package com.obnemex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obnemex.lite";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "lite";
    public static final String SINGBOX_SHA256 = "f5443a536e29ac191316cb66c32114cda7e9c484ff833ff442ace3ca35999878";
    public static final String SINGBOX_SHA256_X86_64 = "";
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "3.5.1";
    public static final String XRAY_SHA256 = "dbfe83c136ebb58635f5ad4e21d1df077473aa6fc4bfa1b7ee193516d0af8255";
    public static final String XRAY_SHA256_X86_64 = "";
    public static final boolean AVPN_EMU_ABI = false;
}
