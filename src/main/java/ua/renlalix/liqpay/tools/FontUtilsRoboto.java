/*
 * Loads typefaces from TTF files in the app's assets under fonts/, with one static method per
 * weight or style, each reading from the AssetManager the caller passes in.
 */
package ua.renlalix.liqpay.tools;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontUtilsRoboto {
	
	
	/**
	 * Each call builds a new Typeface from the asset file with no caching, so repeated calls
	 * repeat the load; keep the result when one font is applied to many views.
	 */
	public static Typeface getCondensedBold(AssetManager am){
		
		return Typeface.createFromAsset(am, "fonts/Roboto-BoldCondensed.ttf");
		
	}

	public static Typeface getThin(AssetManager am) {
		return Typeface.createFromAsset(am, "fonts/Roboto-Thin.ttf");
	}

	public static Typeface getCondensedRegular(AssetManager am) {
		return Typeface.createFromAsset(am, "fonts/Roboto-Condensed.ttf");
	}

	public static Typeface getLight(AssetManager am) {
		 return Typeface.createFromAsset(am, "fonts/Roboto-Light.ttf");
	}

	public static Typeface getBlack(AssetManager am) {
		return Typeface.createFromAsset(am, "fonts/Roboto-Black.ttf");
	}

	public static Typeface getMedium(AssetManager am) {
		return Typeface.createFromAsset(am, "fonts/Roboto-Medium.ttf");
	}

	public static Typeface getLightItalic(AssetManager am) {
		 return Typeface.createFromAsset(am, "fonts/Roboto-LightItalic.ttf");

	}

}
