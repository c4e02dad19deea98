package com.calrovel.xrplugin;

public final class R {
    /** Do not instantiate me. */
    private R() {}
}
