package melnovio.tenacity.tas;

/** The build's constants (no Android Gradle plugin writes this class here). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    /** The channel set by the build; none here, so the channel readers decide. */
    public static final String CHANNEL = null;
}
