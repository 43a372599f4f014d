package ua.renlalix.console;

public final class BuildConfig {

	public static final boolean DEBUG = false;
}
