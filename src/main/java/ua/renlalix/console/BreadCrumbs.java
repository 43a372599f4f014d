/*
 * Holds no fields or methods; OnConsoleListener.onBreadCrumbs takes an instance.
 */
package ua.renlalix.console;

public class BreadCrumbs {

}
