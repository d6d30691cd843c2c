package call.schedule.lite;

/* Automatically generated config file, don't edit by hand! */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
