package ba.optimus;

public final class BuildConfig {
}
