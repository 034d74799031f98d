package com.valsalin.film_search;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
