package it.velbenor.at.songsmash;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
