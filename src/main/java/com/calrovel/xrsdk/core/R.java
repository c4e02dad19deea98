package com.calrovel.xrsdk.core;

public final class R {
    /** Do not instantiate me. */
    private R() {}
}
