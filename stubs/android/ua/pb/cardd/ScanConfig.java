/*
 * Stand-in for the card-detector library's ScanConfig: the camera scanner is a device, and its
 * stand-in ScanActivity is always there.
 */
package ua.pb.cardd;

public class ScanConfig {

	public static boolean hasSupports() {
		return true;
	}
}
