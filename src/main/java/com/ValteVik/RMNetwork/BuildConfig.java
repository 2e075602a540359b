package com.ValteVik.RMNetwork;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
