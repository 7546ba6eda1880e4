package com.lorririo.fliqcalendar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
