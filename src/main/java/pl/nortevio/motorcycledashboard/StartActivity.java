/*
 * Routes the user to the dashboard. On creation it asks Data whether all three permissions are
 * granted and either launches MainActivity at once or requests them first. Once the permission
 * result arrives it launches MainActivity whatever the answer.
 */
package pl.nortevio.motorcycledashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class StartActivity extends Activity {
	private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Ask for what is missing; MainActivity closes by itself without a location permission
		if (Data.hasAllRequiredPermissions(this)) startDashboard();
		else ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code and the grant results are ignored, so a partly refused request still
		// reaches the dashboard.
		startDashboard();
	}

	private void startDashboard() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes this activity from the back stack, so pressing back in the dashboard
		// does not return here.
		finish();
	}
}
