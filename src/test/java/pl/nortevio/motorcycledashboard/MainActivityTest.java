/*
 * Drives MainActivity under Robolectric and checks what it shows and what it stores. start()
 * grants the permissions, adds fake orientation and accelerometer sensors and runs the activity to
 * resumed. fix() and sensor() then feed GPS fixes and sensor events, and the results are read from
 * view visibility, sizes, texts and the default shared preferences. Some views update later than
 * the input that caused them, so those checks poll with waitFor(), which alternates sleeping with
 * draining the main looper. Tests that pause the activity themselves null the controller so that
 * the @After method does not pause it again.
 */
package pl.nortevio.motorcycledashboard;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Both sensors exist from construction but only reach the sensor manager when start() adds
	 * them.
	 */
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** A microphone that is always loud; it remembers itself so that a test can see its state. */
	@Implements(MediaRecorder.class)
	public static class LoudMicrophone extends ShadowMediaRecorder {
		/**
		 * This is overwritten on every amplitude read, so it ends up as the shadow of the recorder
		 * the activity polled last.
		 */
		static LoudMicrophone last;

		@Implementation
		protected int getMaxAmplitude() {
			last = this;
			// 32767 is the top of the 0 to 32767 range that getMaxAmplitude reports, so the
			// activity always sees the loudest possible input.
			return 32767;
		}
	}

	/**
	 * Location permission is granted first because without it MainActivity finishes at once. The
	 * sensors are added before setup(), which runs create, start and resume.
	 */
	private void start() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO);
		shadowOf(sm).addSensor(orientation);
		shadowOf(sm).addSensor(accelerometer);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		// The tests show that pausing stops location updates and releases the recorder. A test
		// that has already paused sets controller to null so that this step is skipped.
		if (controller != null) controller.pause();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * The main looper is drained after the click so that posted UI changes are in place before the
	 * caller asserts.
	 */
	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the activity's worker thread run a few passes. */
	private void passes() {
		// The condition is never true, so this always runs the full ten rounds of about 10 ms
		// each.
		waitFor(() -> false, 10);
	}

	/**
	 * The condition is checked before each round and once more at the end, and that last value is
	 * returned. A condition with side effects, such as the round counter in the lights test,
	 * therefore runs one extra time.
	 */
	private boolean waitFor(BooleanSupplier condition, int rounds) {
		for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		return condition.getAsBoolean();
	}

	private void waitFor(BooleanSupplier condition) {
		// 500 rounds give about five seconds of sleeping before the test fails.
		assertTrue(waitFor(condition, 500));
	}

	/**
	 * The speed is in metres per second, so 10 shows as 36 km/h. Each fix carries the current time
	 * and goes through the GPS provider, then the looper is drained.
	 */
	private void fix(double lat, double lon, float metresPerSecond) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(metresPerSecond);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	private void sensor(Sensor sensor, float x, float y, float z) {
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build(), sensor);
	}

	private void park(double lat, double lon) {
		Location parked = new Location("");
		parked.setLatitude(lat);
		parked.setLongitude(lon);
		// Writes the position straight into Data without any GPS fix.
		Data.saveParkPosition(app, parked);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int visibility(int id) {
		return view(id).getVisibility();
	}

	private int width(int id) {
		// Reads the layout-param width, which is what the indicator checks assert, not the
		// measured width.
		return view(id).getLayoutParams().width;
	}

	/** Rides 1.5 km at 36 km/h and sends 1001 accelerometer samples: enough to end calibration. */
	private void calibrate() {
		// 0.0135 degrees of latitude is about 1501 m, which is over the 1400 m the calibration
		// test names.
		fix(50, 20, 10);
		fix(50.0135, 20, 10);
		// The condition i <= 1000 sends 1001 samples, one more than the 1000 that leave
		// calibration running.
		for (int i = 0; i <= 1000; i++) sensor(accelerometer, 0.5f, 0, 0);
	}

	@Test
	public void startsFullScreenInWalkModeWithSavedRecord() {
		// The record is stored before start(), so the test shows it is read on creation and
		// displayed as "42.5 kmph".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("maxSpeedOverall", 42.5f).apply();
		start();
		int flags = activity.getWindow().getAttributes().flags;
		// Masking each flag checks that it is set regardless of the other window flags.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("42.5 kmph", text(R.id.maxSpeedInfo));
		assertEquals(View.VISIBLE, visibility(R.id.rl_arrow));
		assertEquals(View.VISIBLE, visibility(R.id.walkModeIndicators));
		assertEquals(View.INVISIBLE, visibility(R.id.rideModeIndicators));
	}

	@Test
	public void finishesWithoutLocationPermission() {
		shadowOf(app).grantPermissions(RECORD_AUDIO);
		// Only audio is granted, and create() alone is enough to leave the activity finishing.
		assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
	}

	@Test
	public void walkModeButtonTogglesRideAndWalk() {
		start();
		// In walk mode the button shows the ride icon; after switching to ride mode it shows the
		// walk icon.
		assertEquals(R.drawable.ic_button_ride, shadowOf(((ImageView) view(R.id.ic_walkmode)).getDrawable()).getCreatedFromResId());
		click(R.id.ic_walkmode);
		assertEquals(View.VISIBLE, visibility(R.id.ll_distances));
		assertEquals(View.INVISIBLE, visibility(R.id.rl_arrow));
		assertEquals(View.VISIBLE, visibility(R.id.rideModeIndicators));
		assertEquals(View.VISIBLE, visibility(R.id.rl_WithBikeIndicators));
		assertEquals(View.INVISIBLE, visibility(R.id.walkModeIndicators));
		assertEquals(View.INVISIBLE, visibility(R.id.rl_WithWalkIndicators));
		assertEquals(R.drawable.ic_button_walk, shadowOf(((ImageView) view(R.id.ic_walkmode)).getDrawable()).getCreatedFromResId());
		click(R.id.ic_walkmode);
		assertEquals(View.VISIBLE, visibility(R.id.rl_arrow));
		assertEquals(View.VISIBLE, visibility(R.id.rl_WithWalkIndicators));
		assertEquals(View.INVISIBLE, visibility(R.id.rl_WithBikeIndicators));
	}

	@Test
	public void infoButtonsShowOnePanelAtATime() {
		start();
		// Button b pairs with panel b: after each click only that panel is visible and the other
		// two are invisible.
		int[] buttons = {R.id.ic_info, R.id.ic_park, R.id.ic_achievements};
		int[] panels = {R.id.ll_distances, R.id.rl_arrow, R.id.rl_records};
		for (int b = 0; b < buttons.length; b++) {
			click(buttons[b]);
			for (int p = 0; p < panels.length; p++) {
				assertEquals(p == b ? View.VISIBLE : View.INVISIBLE, visibility(panels[p]));
			}
		}
	}

	@Test
	public void fixesGiveSpeedDistancesAndRecords() {
		// The stored lifetime distance of 2000 m, which this ride adds to.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("totalAppDistance", 2000).apply();
		start();
		click(R.id.ic_walkmode);
		fix(50, 20, 10);
		// 0.01 degrees of latitude is about 1112 m. The trip shows 1.1 km and the total is 2000 +
		// 1112 = 3112 m, shown as 3.1 km.
		fix(50.01, 20, 10);
		assertEquals("36.0 kmph", text(R.id.maxSpeedInfo));
		assertEquals(36, PreferenceManager.getDefaultSharedPreferences(app).getFloat("maxSpeedOverall", 0), 0.01);
		// The speed and trip-distance texts are polled rather than checked at once.
		waitFor(() -> text(R.id.tvWithVelocity).equals("36") && text(R.id.tvWithTotalNowDist).equals("1.1 km"));
		assertEquals("3.1 km", text(R.id.tvWithTotalAppDist));
		controller.pause();
		controller = null;
		assertEquals(3112, PreferenceManager.getDefaultSharedPreferences(app).getFloat("totalAppDistance", 0), 1);
		// A 20 m/s (72 km/h) fix after pause leaves the 36 km/h record unchanged, so paused fixes
		// no longer reach the activity.
		fix(50.02, 20, 20);
		assertEquals(36, PreferenceManager.getDefaultSharedPreferences(app).getFloat("maxSpeedOverall", 0), 0.01);
	}

	@Test
	public void hopsOfFiveMetresOrLessAreNotCounted() {
		start();
		// Each hop is 0.00004 degrees of latitude, about 4.4 m, so neither counts.
		fix(50, 20, 0);
		fix(50.00004, 20, 0);
		fix(50.00008, 20, 0);
		controller.pause();
		// With a default of -1, a missing key would fail the check, so the pause must have written
		// 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getFloat("totalAppDistance", -1), 0);
		controller.resume();
		// This hop is 0.00006 degrees, about 6.7 m. The expected 6.7 matches the distance from the
		// previous fix at 50.00008, not from 50.
		fix(50.00014, 20, 0);
		controller.pause();
		controller = null;
		assertEquals(6.7, PreferenceManager.getDefaultSharedPreferences(app).getFloat("totalAppDistance", 0), 0.1);
	}

	@Test
	public void gpsStateShowsIconsAndParkPanel() {
		park(50, 20);
		start();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		// With the provider off, the error icon shows and the park panel shows the no-GPS text.
		assertEquals(View.VISIBLE, visibility(R.id.icGpsError));
		assertEquals(activity.getString(R.string.no_gps), text(R.id.park_distance));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals(View.INVISIBLE, visibility(R.id.icGpsError));
		assertEquals(View.INVISIBLE, visibility(R.id.icGps));
		// With GPS back and a park position saved, the arrow is drawn through a matrix.
		assertEquals(ImageView.ScaleType.MATRIX, ((ImageView) view(R.id.park_arrow)).getScaleType());
	}

	@Test
	public void workingGpsWithNothingParkedSaysNoSavedPosition() {
		start();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// After this off-and-on toggle of the provider, the park text is expected to show the
		// brak_zapisanej_pozycji string, since nothing is saved.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals(activity.getString(R.string.brak_zapisanej_pozycji), text(R.id.park_distance));
	}

	@Test
	public void rideRemembersParkPositionOncePerStop() {
		start();
		click(R.id.ic_walkmode);
		fix(50.02, 20.03, 10);
		// A fix at 10 m/s counts as riding, and the mode button is hidden.
		waitFor(() -> visibility(R.id.ic_walkmode) == View.GONE);
		fix(50.0201, 20.03, 1);
		waitFor(() -> visibility(R.id.ic_walkmode) == View.VISIBLE && !Data.hasNoPositionSaved(app));
		// A 1 m/s fix brings the button back and saves a position. The expected latitude, within
		// 1e-5, is 50.02 from the riding fix, not 50.0201.
		assertEquals(50.02, Data.getParkPosition(app).getLatitude(), 1e-5);

		park(10, 10);
		// The position is overwritten by hand while still stopped, and the passes show that no
		// second save happens during the same stop.
		passes();
		assertEquals(10, Data.getParkPosition(app).getLatitude(), 0);
		fix(50.03, 20.03, 10);
		waitFor(() -> visibility(R.id.ic_walkmode) == View.GONE);
		fix(50.03, 20.03, 0);
		// A new ride followed by a stop at 0 m/s saves again and replaces latitude 10.
		waitFor(() -> Data.getParkPosition(app).getLatitude() != 10);
		assertEquals(50.03, Data.getParkPosition(app).getLatitude(), 1e-5);
	}

	@Test
	public void arrowPointsToParkedBikeLessHeading() {
		park(50, 20);
		start();
		// The first orientation value, 30, is the heading that every expected arrow angle is
		// reduced by.
		sensor(orientation, 30, 0, 0);
		// There is one rider position per quadrant, 0.001 degrees from the park spot, e.g. the
		// first expects 45 - 30 = 15 degrees.
		double[][] offsets = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
		double[] bearings = {45, 135, 225, 315};
		ImageView arrow = view(R.id.park_arrow);
		for (int q = 0; q < 4; q++) {
			double bearing = bearings[q];
			fix(50 + offsets[q][0] * 0.001, 20 + offsets[q][1] * 0.001, 0);
			float[] m = new float[9];
			waitFor(() -> text(R.id.park_distance).endsWith(" m") && arrow.getScaleType() == ImageView.ScaleType.MATRIX);
			waitFor(() -> {
				arrow.getImageMatrix().getValues(m);
				// m[0] and m[3] are the scale-x and skew-y entries, the cosine and sine of the
				// rotation, so atan2 gives its angle, shifted into 0 to 360.
				double angle = (Math.toDegrees(Math.atan2(m[3], m[0])) + 360) % 360;
				return Math.abs(angle - (bearing - 30)) < 0.5;
			});
		}
		// About 1.1 m from the park spot, the arrow gives way to the GPS icon drawn FIT_XY.
		fix(50.00001, 20, 0);
		waitFor(() -> arrow.getScaleType() == ImageView.ScaleType.FIT_XY);
		assertEquals(R.drawable.ic_gps, shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void calibratedSensorsDriveIndicatorsAndBikeImage() {
		start();
		click(R.id.ic_walkmode);
		fix(50, 20, 10);
		sensor(accelerometer, 0.5f, 0, 0);
		// A single sample before calibration shows the calibration notice.
		assertEquals(View.VISIBLE, visibility(R.id.calibrationInfo));
		calibrate();
		assertEquals(View.INVISIBLE, visibility(R.id.calibrationInfo));

		// Preset to 30 so that its later value of 1 proves it was resized.
		view(R.id.back_indicator_1).getLayoutParams().width = 30;
		view(R.id.back_indicator_1).requestLayout();
		idle();
		// The third value stays 90 while the second swings to -30 and then to 30. The first swing
		// sets back_indicator_0 to 25 and _1 to 1; the second sets _1 to 16 and _0 to 1.
		sensor(orientation, 0, 0, 90);
		sensor(orientation, 0, -30, 90);
		assertEquals(25, width(R.id.back_indicator_0));
		assertEquals(1, width(R.id.back_indicator_1));
		sensor(orientation, 0, 30, 90);
		assertEquals(16, width(R.id.back_indicator_1));
		assertEquals(1, width(R.id.back_indicator_0));

		// After calibrating at 0.5, two samples at 1.5 set top_indicator_0 to a height of 25 and
		// _1 to 1.
		sensor(accelerometer, 1.5f, 0, 0);
		sensor(accelerometer, 1.5f, 0, 0);
		assertEquals(25, view(R.id.top_indicator_0).getLayoutParams().height);
		assertEquals(1, view(R.id.top_indicator_1).getLayoutParams().height);

		ImageView side = view(R.id.icWithBikeSide);
		// Polls until the width of the shown bitmap equals the height of the activity's side-bike
		// bitmap.
		waitFor(() -> ((BitmapDrawable) side.getDrawable()).getBitmap().getWidth() == activity.bitmapWithSideBike.getHeight());
	}

	@Test
	public void calibrationNeedsOver1400MetresAndOver1000SamplesAndWalkModeStartsItOver() {
		start();
		click(R.id.ic_walkmode);
		fix(50, 20, 10);
		// 1001 samples but no distance yet, so calibration stays on.
		for (int i = 0; i <= 1000; i++) sensor(accelerometer, 0.5f, 0, 0);
		assertEquals(View.VISIBLE, visibility(R.id.calibrationInfo));
		// After a fix 1.5 km away, one more sample ends calibration.
		fix(50.0135, 20, 10);
		sensor(accelerometer, 0.5f, 0, 0);
		assertEquals(View.INVISIBLE, visibility(R.id.calibrationInfo));

		// Switching to walk and back to ride restarts calibration. Then 1000 samples keep the
		// notice up and the 1001st clears it, with no new distance needed.
		click(R.id.ic_walkmode);
		passes();
		click(R.id.ic_walkmode);
		for (int i = 0; i < 1000; i++) sensor(accelerometer, 0.5f, 0, 0);
		assertEquals(View.VISIBLE, visibility(R.id.calibrationInfo));
		sensor(accelerometer, 0.5f, 0, 0);
		assertEquals(View.INVISIBLE, visibility(R.id.calibrationInfo));
	}

	@Test
	@Config(shadows = LoudMicrophone.class)
	public void microphoneWidensSoundBarInRideModeAndPauseReleasesIt() {
		start();
		click(R.id.ic_walkmode);
		// The bar's laid-out width before any sound, used as the upper bound below.
		int full = view(R.id.bIndicator).getWidth();
		sensor(accelerometer, 0, 0, 0);
		waitFor(() -> {
			// Samples keep being sent on every poll until the bar's layout width rises above 0.
			sensor(accelerometer, 0, 0, 0);
			return width(R.id.bIndicator) > 0;
		});
		assertTrue(width(R.id.bIndicator) < full);
		controller.pause();
		controller = null;
		// The recorder the activity polled last must be released after pause.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, LoudMicrophone.last.getState());
	}

	@Test
	public void batteryBroadcastSetsBatteryWidth() {
		start();
		int full = view(R.id.batteryStatus).getWidth();
		// Only a level of 50 is sent, with no scale, so the expected width is full * 50 / 111,
		// truncated to an int.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
		idle();
		assertEquals((int) (full * (50f / 111)), width(R.id.batteryStatus));
	}

	@Test
	public void lightsBlinkInRideModeThenStayHidden() {
		start();
		click(R.id.ic_walkmode);
		waitFor(() -> visibility(R.id.icLights) == View.VISIBLE);
		// A one-element array lets the lambda update the count. It resets to 0 whenever the icon
		// is visible, and the test passes once the icon stays hidden for more than 50 rounds in a
		// row within 1000 rounds.
		int[] hiddenRounds = {0};
		assertTrue(waitFor(() -> (hiddenRounds[0] = visibility(R.id.icLights) == View.VISIBLE ? 0 : hiddenRounds[0] + 1) > 50, 1000));
	}
}
