/*
 * Callbacks through which Console reports console state changes, messages and banners to its user.
 */
package ua.renlalix.console;

public interface OnConsoleListener {
	public void onConsole(Console.Action action);

	public void onMessage(Message message);

	public void onBanner(String label, String text);

	public void onEvent(Console.Event event);
	
	public void onBreadCrumbs(BreadCrumbs breadCrumbs);
}
