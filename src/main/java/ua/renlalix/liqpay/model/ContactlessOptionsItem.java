package ua.renlalix.liqpay.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the contactless menus: an icon and its label.
 */
public class ContactlessOptionsItem {
	/**
	 * Both fields are set once in the constructor and never change.
	 */
	private Drawable drawable;
	private String text;

	public ContactlessOptionsItem(Drawable drawable, String text) {
		this.drawable = drawable;
		this.text = text;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public String getText() {
		return text;
	}
}
