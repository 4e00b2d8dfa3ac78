/*
 * Checks Data's static helpers against the Robolectric application. It covers the permission
 * check, saving and reading back the park position, and the battery level read from the sticky
 * ACTION_BATTERY_CHANGED broadcast.
 */
package pl.nortevio.motorcycledashboard;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void allRequiredPermissionsMeansLocationAndAudio() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		// Fine and coarse location alone are not enough; the check only turns true once
		// RECORD_AUDIO is granted too.
		assertFalse(Data.hasAllRequiredPermissions(app));
		shadowOf(app).grantPermissions(RECORD_AUDIO);
		assertTrue(Data.hasAllRequiredPermissions(app));
	}

	@Test
	public void parkPositionIsSavedAndReadBack() {
		// Robolectric gives each test a fresh application, so no park position is stored yet.
		assertTrue(Data.hasNoPositionSaved(app));
		Location parked = new Location("gps");
		parked.setLatitude(52.25);
		parked.setLongitude(21.5);
		Data.saveParkPosition(app, parked);
		assertFalse(Data.hasNoPositionSaved(app));
		// Both coordinates must come back within 1e-6 degrees of what was saved.
		assertEquals(52.25, Data.getParkPosition(app).getLatitude(), 1e-6);
		assertEquals(21.5, Data.getParkPosition(app).getLongitude(), 1e-6);
	}

	@Test
	public void batteryLevelIsPercentOrFiftyWithoutExtras() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// A battery broadcast with neither level nor scale makes the helper fall back to 50.
		assertEquals(50, Data.getBatteryLevel(app), 0);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
		// A level of 3 on a scale of 4 gives 3 / 4 = 75 percent.
		assertEquals(75, Data.getBatteryLevel(app), 0);
	}
}
