/*
 * Reads a location once, in the constructor, and afterwards only reports it. GPS is tried first;
 * the network provider is used only if GPS is off or has no cached fix.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known location, read through LocationManager (GPS, then network). */
public class GPSTracker {
	private double latitude, longitude;
	private boolean canGetLocation;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (location == null && lm.isProviderEnabled(provider)) location = lm.getLastKnownLocation(provider);
			}
		} catch (SecurityException e) {
			// Without location permission these calls throw SecurityException, which counts as no
			// fix: canGetLocation stays false and both coordinates stay 0.
			location = null;
		}
		if (location != null) {
			canGetLocation = true;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
