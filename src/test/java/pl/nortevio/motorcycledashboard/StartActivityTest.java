/*
 * Checks both paths through StartActivity. With nothing granted, it requests the three permissions
 * and stays open, then starts MainActivity and finishes once the result arrives. With everything
 * granted, it skips the request and launches the dashboard straight away, which this test then
 * builds to check that it opens in walk mode. Robolectric shows no permission dialog, so the
 * result callback is called by hand.
 */
package pl.nortevio.motorcycledashboard;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO};

	@Test
	public void asksForMissingPermissionsThenStartsDashboard() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// The request must list exactly these three permissions in this order.
		assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);
		assertFalse(activity.isFinishing());
		// Clears the recorded launches so the next check sees only the launch the permission
		// result triggers.
		shadow.clearNextStartedActivities();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		// Passes back the request code the activity used, with all three permissions marked
		// granted.
		activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, PERMISSIONS, granted);
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startsDashboardAtOnceWhenAllGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Null means no permission request was made at all.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(activity.isFinishing());
		// MainActivity is built from the exact intent StartActivity sent.
		ActivityController<MainActivity> dashboard =
				Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertEquals(View.VISIBLE, dashboard.get().findViewById(R.id.walkModeIndicators).getVisibility());
		// Pauses the dashboard so it stops its updates before the test ends.
		dashboard.pause();
	}
}
