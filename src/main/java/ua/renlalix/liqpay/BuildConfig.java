package ua.renlalix.liqpay;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
