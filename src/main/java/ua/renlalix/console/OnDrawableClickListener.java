/*
 * Callback that ConsoleEdit invokes when a touch ends on its right drawable.
 */
package ua.renlalix.console;

public interface OnDrawableClickListener {
	public void onClick();
}
