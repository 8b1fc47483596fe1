package melnovio.tenacity.tas;

/** The build's constants (no Android Gradle plugin writes this class here; Maven fills it in). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    /** The channel the build is made for (-Dapp.channel=...); none by default, so the channel readers decide. */
    public static final String CHANNEL = "${app.channel}".isEmpty() ? null : "${app.channel}";
}
