package net.jaldanix.AthenaFile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
