/*
 * A latitude and longitude pair fixed at construction; it has only getters and no setters.
 */
package ua.renlalix.console;

public class Coordinates {
	private double latitude;
	private double longitude;

	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
