/*
 * Full-screen riding dashboard that turns GPS fixes, orientation and accelerometer readings,
 * microphone amplitude and battery broadcasts into on-screen indicators. The location listener
 * updates speed in km/h and the distance totals. The sensor listeners average their offsets while
 * riding, then size the lean and acceleration bars. A background loop pushes text, the rotated
 * bike image and button visibility to the UI thread; in walk mode it instead points an arrow at
 * the saved park position. All of these share plain fields. onResume starts the listeners, loop,
 * battery receiver and sound meter, and onPause stops them and persists the total distance.
 */
package pl.nortevio.motorcycledashboard;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Latest GPS speed in km/h. The loop's display and the calibration gate both read it.
	 */
	private double mySpeed = 0;
	/**
	 * Zero means the sound bar's full width has not been measured yet; the first accelerometer
	 * event only records it.
	 */
	private int bIndicatorMaxWidth = 0;
	private int batteryWidth = 0;
	private int batteryHeight = 0;

	/**
	 * Metres covered since this activity was created; unlike totalAppDistance it is never
	 * persisted.
	 */
	private float totalNowDistance = 0;
	private float maxSpeedOverall = 0;
	private float totalAppDistance = 0;
	/**
	 * Counts loop passes while riding and is reset to 0 each walk-mode pass; it drives the
	 * blinking lights icon.
	 */
	private float timeCounter = 0;
	/**
	 * Orientation values written by OrientationListener, with ax rounded to whole degrees for the
	 * park arrow.
	 */
	private float ax = 0f;
	private float ay = 0f;
	private float az = 0f;
	private float accelAx = 0f;
	/**
	 * Running means of the sensor offsets, gathered during calibration and subtracted afterwards.
	 */
	private float averageAxError = 0f;
	private float averageAyError = 0f;
	private float averageAzError = 0f;
	private float averageAxAccelError = 0f;
	/**
	 * Makes a stop save the park position once; it is cleared whenever speed goes above 4 km/h.
	 */
	private boolean saved = false;

	private RelativeLayout rideModeIndicators;
	private RelativeLayout walkModeIndicators;
	private boolean walkMode = false;

	private LocationManager lm;
	private String locationProvider;
	private LocationListener ll;

	/**
	 * Number of samples folded into the running means; walk mode resets it to 0.
	 */
	private int samplesCount = 0;
	/**
	 * soundAmplitude is the smoothed fraction of the sound bar width; tempSoundAmp is the latest
	 * raw fraction set by the loop.
	 */
	private double soundAmplitude = 0;
	private double tempSoundAmp = 0;

	/**
	 * Starts true, so the indicator bars stay still until enough riding samples have been
	 * averaged.
	 */
	private boolean calibrationMode = true;

	private TextView maxSpeedInfo;
	private TextView park_distance;
	private TextView tvWithVelocity;
	private TextView tvWithTotalNowDist;
	private TextView tvWithTotalAppDist;
	private TextView tvWithInfo;
	private TextView calibrationInfo;

	private ImageView top_indicator_0;
	private ImageView top_indicator_1;
	private ImageView back_indicator_0;
	private ImageView back_indicator_1;
	private ImageView bIndicator;
	private ImageView icGpsError;
	private ImageView ic_walkmode;
	private ImageView ic_info;
	private ImageView ic_achievements;
	private ImageView ic_park;
	private ImageView icStopped;
	private ImageView batteryStatus;
	private ImageView icGps;
	private ImageView icParked;
	private ImageView icLights;
	private ImageView icWithBikeSide;
	private ImageView icWithBikeBackModel;
	private RelativeLayout rl_arrow;
	private RelativeLayout rl_WithBikeIndicators;
	private RelativeLayout rl_WithWalkIndicators;
	private LinearLayout ll_distances;
	private LinearLayout rl_records;
	private ImageView park_arrow;
	private OrientationListener orientationListener;
	private AccelerometerListener accelerometerListener;
	private SoundMeter mSoundMeter;
	/**
	 * pointA is the latest fix and pointB the one before; parkPosition follows pointA while
	 * moving.
	 */
	private Location parkPosition;
	private Location pointA;
	private Location pointB;
	/**
	 * Decoded once in onCreate and used as the unrotated source for each bike rotation.
	 */
	Bitmap bitmapWithSideBike;


	private DashboardLoop dashboardLoop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Lifetime distance and top speed survive restarts through the default shared preferences.
		totalAppDistance = prefs.getFloat("totalAppDistance",0);
		maxSpeedOverall = prefs.getFloat("maxSpeedOverall",0);

		parkPosition = Data.getParkPosition(this);

		tvWithVelocity = (TextView)findViewById(R.id.tvWithVelocity);


		maxSpeedInfo = (TextView)findViewById(R.id.maxSpeedInfo);
		// The record label keeps its layout text until a record above zero exists.
		if(maxSpeedOverall > 0) {
			maxSpeedInfo.setText(maxSpeedOverall+" kmph");
		}

		tvWithTotalNowDist = (TextView)findViewById(R.id.tvWithTotalNowDist);
		tvWithTotalAppDist = (TextView)findViewById(R.id.tvWithTotalAppDist);
		park_distance = (TextView) findViewById(R.id.park_distance);

		calibrationInfo = (TextView)findViewById(R.id.calibrationInfo);
		bIndicator = (ImageView)findViewById(R.id.bIndicator);
		tvWithInfo = (TextView)findViewById(R.id.tvWithInfo);
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		icGpsError = (ImageView)findViewById(R.id.icGpsError);
		ic_park = (ImageView)findViewById(R.id.ic_park);
		ic_info = (ImageView)findViewById(R.id.ic_info);
		icParked = (ImageView)findViewById(R.id.icParked);
		icLights = (ImageView)findViewById(R.id.icLights);
		icStopped = (ImageView)findViewById(R.id.icStopped);
		icGps = (ImageView)findViewById(R.id.icGps);
		ic_achievements = (ImageView)findViewById(R.id.ic_achievements);
		batteryStatus = (ImageView)findViewById(R.id.batteryStatus);
		ic_walkmode = (ImageView)findViewById(R.id.ic_walkmode);
		park_arrow = (ImageView) findViewById(R.id.park_arrow);

		top_indicator_0 = (ImageView)findViewById(R.id.top_indicator_0);
		top_indicator_1 = (ImageView)findViewById(R.id.top_indicator_1);
		back_indicator_0 = (ImageView)findViewById(R.id.back_indicator_0);
		back_indicator_1 = (ImageView)findViewById(R.id.back_indicator_1);

		icWithBikeBackModel = (ImageView)findViewById(R.id.icWithBikeBackModel);
		icWithBikeSide = (ImageView)findViewById(R.id.icWithBikeSide);

		ic_walkmode.setOnClickListener(this);
		ic_info.setOnClickListener(this);
		ic_park.setOnClickListener(this);
		ic_achievements.setOnClickListener(this);

		rideModeIndicators = (RelativeLayout) findViewById(R.id.rideModeIndicators);
		walkModeIndicators = (RelativeLayout) findViewById(R.id.walkModeIndicators);
		rl_WithBikeIndicators = (RelativeLayout) findViewById(R.id.rl_WithBikeIndicators);
		rl_WithWalkIndicators = (RelativeLayout) findViewById(R.id.rl_WithWalkIndicators);
		rl_arrow = (RelativeLayout) findViewById(R.id.rl_arrow);

		ll_distances = (LinearLayout) findViewById(R.id.ll_distances);
		rl_records = (LinearLayout) findViewById(R.id.rl_records);


		bitmapWithSideBike = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bike_s_0);

		ll = new SpeedoActionListener();

		// Finishes only when both fine and coarse location are denied; with either one the
		// dashboard starts.
		if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			finish();
		} else {
			dashboardLoop = new DashboardLoop();
			// Before Android 12 the GPS provider needs fine location, so coarse alone uses the
			// network provider there.
			locationProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			// Minimum time and distance of 0 ask for every update the provider delivers.
			lm.requestLocationUpdates(locationProvider,0,0,ll);
			if(lm.isProviderEnabled(locationProvider)) icGpsError.setVisibility(View.INVISIBLE);
			// walkMode starts false and changeAppMode flips it, so the dashboard opens in walk
			// mode with the park arrow panel.
			changeAppMode();

			// The listeners are only created here; onResume registers them.
			orientationListener = new OrientationListener();
			accelerometerListener = new AccelerometerListener();
		}

	}

	/**
	 * Hides all three panels, then shows one: 1 gives the park arrow, 2 the records, and 0 or any
	 * other value the distances.
	 */
	private void changeInformationDisplayedTo(int number) {
		rl_arrow.setVisibility(View.INVISIBLE);
		ll_distances.setVisibility(View.INVISIBLE);
		rl_records.setVisibility(View.INVISIBLE);
		switch(number) {
			case 1:
				rl_arrow.setVisibility(View.VISIBLE);
				break;
			case 2:
				rl_records.setVisibility(View.VISIBLE);
				break;
			case 0:
			default:
				ll_distances.setVisibility(View.VISIBLE);
		}
	}

	private void changeAppMode() {
		// Each call flips the mode, and each branch swaps the button image and the matching
		// indicator layouts.
		walkMode = !walkMode;
		if(walkMode) {
			changeInformationDisplayedTo(1);
			ic_walkmode.setImageResource(R.drawable.ic_button_ride);
			walkModeIndicators.setVisibility(View.VISIBLE);
			rideModeIndicators.setVisibility(View.INVISIBLE);

			rl_WithWalkIndicators.setVisibility(View.VISIBLE);
			rl_WithBikeIndicators.setVisibility(View.INVISIBLE);
		} else {
			changeInformationDisplayedTo(0);
			ic_walkmode.setImageResource(R.drawable.ic_button_walk);
			walkModeIndicators.setVisibility(View.INVISIBLE);
			rideModeIndicators.setVisibility(View.VISIBLE);

			rl_WithWalkIndicators.setVisibility(View.INVISIBLE);
			rl_WithBikeIndicators.setVisibility(View.VISIBLE);
		}
		hideThisAnnoyingBar();
	}

	private void hideThisAnnoyingBar() {
		// The immersive flags need at least Jelly Bean, so older versions skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// The system bars can come back while the window is unfocused, so the flags are set again
		// on each focus gain.
		if (hasFocus) {
			try {
				hideThisAnnoyingBar();
			}
			catch (Exception e) {
				// On an exception the same call is retried once, and a second failure propagates.
				if(hasFocus) hideThisAnnoyingBar();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideThisAnnoyingBar();

		// onPause removes the updates, so they are requested again here with the provider chosen
		// in onCreate.
		lm.requestLocationUpdates(locationProvider,0,0,ll);

		// A paused loop thread has ended, so resume starts a new thread on the existing loop
		// object.
		if(dashboardLoop==null) dashboardLoop = new DashboardLoop();
		dashboardLoop.resume();
		orientationListener.start();
		accelerometerListener.start();
		registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// A new SoundMeter is made on every resume, and onPause stops the previous one.
		mSoundMeter = new SoundMeter();
		mSoundMeter.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops everything in roughly the reverse of onResume. maxSpeedOverall is not saved here,
		// since it is saved whenever a new record is set.
		lm.removeUpdates(ll);
		if(dashboardLoop!=null) dashboardLoop.pause();
		if(orientationListener!=null) orientationListener.stop();
		if(accelerometerListener!=null) accelerometerListener.stop();
		PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("totalAppDistance",totalAppDistance).apply();
		unregisterReceiver(this.mBatInfoReceiver);
		if (mSoundMeter!=null) mSoundMeter.stop();
	}

	@Override
	public void onClick(View v) {
		// The info, park and achievement buttons pick a panel, and the walk-mode button toggles
		// the mode.
		switch (v.getId()) {
			case R.id.ic_info:
				changeInformationDisplayedTo(0);
				break;
			case R.id.ic_park:
				changeInformationDisplayedTo(1);
				break;
			case R.id.ic_achievements:
				changeInformationDisplayedTo(2);
				break;
			case R.id.ic_walkmode:
				changeAppMode();
				break;
		}
	}

	/**
	 * Reads the orientation sensor: values[0] azimuth, values[1] pitch and values[2] roll, all in
	 * degrees. After calibration, pitch sets the width of one back indicator as base width ×
	 * |pitch| / 60 + 1, and the other shrinks to 1 px. Example: base 200 px and pitch -15 give a
	 * left bar 51 px wide.
	 */
	private class OrientationListener implements SensorEventListener {
		private SensorManager mSensorManager;

		public void start() {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		}

		public void stop() {
			mSensorManager.unregisterListener(this);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Offsets are subtracted only after calibration, so the raw ay and az are what the
			// accelerometer listener averages.
			ax = Math.round(event.values[0]);
			ay = event.values[1];
			az = event.values[2];
			if(!calibrationMode) {
				ay -= averageAyError;
				az -= averageAzError;

				// Views measure 0 before layout, so the first event after calibration only records
				// the base widths.
				if (bitmapLeftIndicatorWidth == 0) {
					bitmapLeftIndicatorWidth = back_indicator_0.getWidth();
					bitmapRightIndicatorWidth = back_indicator_1.getWidth();
				} else {
					if (ay < 0) {
						ay = -ay;
						back_indicator_0.getLayoutParams().width = (int) (bitmapLeftIndicatorWidth * (ay / 60))+1;
						back_indicator_0.requestLayout();
						back_indicator_1.getLayoutParams().width = 1;
						back_indicator_1.requestLayout();
					} else {
						back_indicator_1.getLayoutParams().width = (int) (bitmapRightIndicatorWidth * (ay / 60))+1;
						back_indicator_1.requestLayout();
						back_indicator_0.getLayoutParams().width = 1;
						back_indicator_0.requestLayout();
					}
				}


			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}

	/**
	 * Besides longitudinal acceleration, this listener paces the sound bar. Each event smooths the
	 * amplitude as (9 × old + new) / 10, so old 0.2 and new 0.7 give 0.25, and the bar width
	 * becomes max width × that value.
	 */
	private class AccelerometerListener implements SensorEventListener {
		private SensorManager mSensorManager;

		public void start() {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}

		public void stop() {
			mSensorManager.unregisterListener(this);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			accelAx = event.values[0];
			soundAmplitude = (soundAmplitude*9+tempSoundAmp)/10;
			if (bIndicatorMaxWidth == 0) {
				bIndicatorMaxWidth = bIndicator.getWidth();
			} else {
				bIndicator.getLayoutParams().width = (int) (bIndicatorMaxWidth * soundAmplitude);
				bIndicator.requestLayout();
			}

			if(!calibrationMode) {
				// After calibration the offset-corrected value sets one front bar's height as base
				// × |accel| / 2 + 1. A negative value uses top_indicator_1. Example: base 100 px
				// and accel -1 give 51 px.
				accelAx -= averageAxAccelError;
			    if (bitmapFrontIndicatorHeight == 0) {
					bitmapFrontIndicatorHeight = top_indicator_0.getHeight();
				} else {
					if(accelAx<0) {
						accelAx = -accelAx;
						top_indicator_1.getLayoutParams().height = (int) (bitmapFrontIndicatorHeight * (accelAx/2))+1;
						top_indicator_1.requestLayout();
						top_indicator_0.getLayoutParams().height = 1;
						top_indicator_0.requestLayout();
					} else {
						top_indicator_0.getLayoutParams().height = (int) (bitmapFrontIndicatorHeight * (accelAx/2))+1;
						top_indicator_0.requestLayout();
						top_indicator_1.getLayoutParams().height = 1;
						top_indicator_1.requestLayout();
					}
				}
			} else {
				// average the sensor offsets while riding to calibrate the indicators
				if(!walkMode&&mySpeed>=8) {
					averageAyError = (averageAyError * samplesCount + ay) / (samplesCount + 1);
					averageAzError = (averageAzError * samplesCount + az) / (samplesCount + 1);
					averageAxAccelError = (averageAxAccelError * samplesCount + accelAx) / (samplesCount + 1);

					samplesCount++;
					calibrationInfo.setVisibility(View.VISIBLE);
					if(totalNowDistance>1400&&samplesCount>1000) {
						calibrationInfo.setVisibility(View.INVISIBLE);
						calibrationMode = false;
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}

	/**
	 * Polling loop that reads the shared fields on its own thread and posts each view change
	 * through runOnUiThread.
	 */
	public class DashboardLoop implements Runnable {

		/**
		 * Identity of the thread that should keep looping; volatile so a new value written by
		 * resume is seen by the old thread.
		 */
		volatile Thread watek = null;
		volatile boolean isRunning = true;

		public void resume() {
			isRunning = true;
			watek = new Thread(this);
			watek.start();
		}

		public void pause() {
			isRunning = false;
		}

		@Override
		public void run() {
			// isRunning is checked once per pass, so pause stops the thread after its current
			// pass. Each resume starts a new thread, and an older one stops as it is no longer watek.
			while (isRunning && watek == Thread.currentThread()) {
				// Walk mode resets calibration so it is redone on the next ride, then updates the
				// park arrow from the latest fix.
				if(walkMode) {

					if(!calibrationMode) {
						calibrationMode=true;
						averageAyError = 0;
						averageAzError = 0;
						averageAxAccelError = 0;
						samplesCount = 0;
					}

					timeCounter = 0;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							rotateMyArrow(pointA,parkPosition);
						}
					});
				} else {
					// Lights icon blinks while timeCounter is at most 150 and a multiple of 3, so
					// it flashes only for the first 150 riding passes.
					timeCounter++;
					try{
						// Scales the amplitude by 32768 so the accelerometer listener can use the
						// smoothed value as a fraction of the bar width.
						tempSoundAmp = mSoundMeter.getAmplitude() / 32768.0;
					}
					catch(NullPointerException e) {
						// sound meter not available yet
					}
					// Above 4 km/h after calibration, the bike side image is rotated by the
					// corrected roll. The bitmap is built on this thread, and only the
					// setImageBitmap call is posted.
					if(mySpeed>4&&!calibrationMode) {
						Matrix matrix = new Matrix();
						matrix.postRotate((int)az);

						final Bitmap bMapRotate = Bitmap.createBitmap(bitmapWithSideBike, 0, 0,bitmapWithSideBike.getWidth(), bitmapWithSideBike.getHeight(), matrix, true);
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								icWithBikeSide.setImageBitmap(bMapRotate);
							}
						});
					}

					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (timeCounter<=150&&timeCounter%3==0) {
								icLights.setVisibility(View.VISIBLE);
							} else {
								icLights.setVisibility(View.INVISIBLE);
							}

							tvWithTotalAppDist.setText(String.format("%1.1f",totalAppDistance/1000)+" km");
							tvWithTotalNowDist.setText(String.format("%1.1f",totalNowDistance/1000)+" km");

							tvWithVelocity.setText(String.format("%1.0f", mySpeed));
							// While moving, the stop buttons are hidden and parkPosition keeps
							// copying the latest fix. When speed drops to 4 km/h or less it
							// therefore holds the last moving fix.
							if(mySpeed>4) {
								if(ic_walkmode.getVisibility()==View.VISIBLE) {
									ic_walkmode.setVisibility(View.GONE);
									icStopped.setVisibility(View.INVISIBLE);
									ic_park.setVisibility(View.INVISIBLE);
									ic_achievements.setVisibility(View.INVISIBLE);
									icParked.setVisibility(View.INVISIBLE);
								}
								saved=false;
								if (pointA != null) parkPosition = pointA;
							} else {
								if(ic_walkmode.getVisibility()==View.GONE) {
									ic_walkmode.setVisibility(View.VISIBLE);
									icStopped.setVisibility(View.VISIBLE);
									ic_park.setVisibility(View.VISIBLE);
									ic_achievements.setVisibility(View.VISIBLE);
									icParked.setVisibility(View.VISIBLE);
								}
								// Saves the position once per stop; the next move above 4 km/h
								// clears the flag.
								if(!saved) {
									saved=true;
									Data.saveParkPosition(MainActivity.this, parkPosition);
								}
							}
						}
					});
				}

				try {
					// about 10 ms per pass
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Modes 0 and 1 show the GPS icon with a message. Mode 2 uses MATRIX scaling so the rotation
	 * in rotateMyArrow takes effect. With no saved park position, every mode falls back to 1.
	 */
	private void turnPositionMode(int mode) {
		if(Data.hasNoPositionSaved(this)) mode = 1;
		switch (mode) {
			case 0:
				park_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
				park_arrow.setImageResource(R.drawable.ic_gps);
				park_distance.setText(R.string.no_gps);
				break;
			case 1:
				park_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
				park_arrow.setImageResource(R.drawable.ic_gps);
				park_distance.setText(getString(R.string.brak_zapisanej_pozycji));
				break;
			case 2:
				park_arrow.setScaleType(ImageView.ScaleType.MATRIX);
				park_arrow.setImageResource(R.drawable.arrow);
				park_distance.setText("");
				break;
		}
	}

	/**
	 * Works out a bearing from the latitude and longitude differences: asin(dLat / d) in degrees,
	 * then 90 minus that when dLong is 0 or more, or 270 plus it when dLong is negative. For
	 * example, due north gives 0, due east 90, due south 180 and due west 270. The azimuth ax is
	 * subtracted so the arrow turns with the phone. Below 4 m the GPS icon is shown instead. With
	 * either location null, nothing changes.
	 */
	private void rotateMyArrow(Location myPosition, Location desPosition) {
		if(myPosition!=null && desPosition!=null) {
			float dist;
			double myLati = desPosition.getLatitude()-myPosition.getLatitude();
			double myLongti = desPosition.getLongitude()-myPosition.getLongitude();
			double d = Math.sqrt(myLati*myLati+myLongti*myLongti);
			double angle = Math.asin(myLati/d);
			double temp = Math.toDegrees(angle);
			// convert to a bearing measured clockwise from north
			if(myLongti<0) {
				temp = 360-90+temp;
			} else {
				temp = 90-temp;
			}
			dist = myPosition.distanceTo(desPosition);
			park_distance.setText(dist + " m");
			if(dist<4) {
				park_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
				park_arrow.setImageResource(R.drawable.ic_gps);
			} else {
				if(park_arrow.getScaleType() == ImageView.ScaleType.FIT_XY) {
					park_arrow.setScaleType(ImageView.ScaleType.MATRIX);
					park_arrow.setImageResource(R.drawable.arrow);
				}
				Matrix matrix = new Matrix();
				// The arrow is rotated about pixel (128, 128) of the image; this only shows when
				// the scale type is MATRIX.
				matrix.postRotate((float)temp-ax,128,128);
				park_arrow.setImageMatrix(matrix);
			}
		}
	}
	/**
	 * Base sizes of the indicator bars, 0 until the orientation and accelerometer listeners first
	 * measure them.
	 */
	private int bitmapLeftIndicatorWidth;
	private int bitmapRightIndicatorWidth;
	private int bitmapFrontIndicatorHeight;

	/**
	 * Each fix shifts pointA into pointB. Distance is added to both totals only when the step is
	 * over 5 m, so fixes 3 m apart add nothing. Speed arrives in m/s and is multiplied by 3.6, so
	 * 10 m/s shows 36 km/h.
	 */
	private class SpeedoActionListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			pointB = pointA;
			pointA = location;

			if(pointB!=null) {
				float distanceNowWalked = pointA.distanceTo(pointB);
				if (distanceNowWalked > 5) {
					totalAppDistance += distanceNowWalked;
					totalNowDistance += distanceNowWalked;
				}
			}
			if(location!=null&&location.hasSpeed()) {
				mySpeed = location.getSpeed();
				mySpeed=mySpeed*3.6;
				// A new top speed is shown and saved right away rather than waiting for onPause.
				if(mySpeed>maxSpeedOverall) {
					maxSpeedInfo.setText(mySpeed+" kmph");
					maxSpeedOverall = (float) mySpeed;
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putFloat("maxSpeedOverall",(float) mySpeed).apply();
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Out of service and temporarily unavailable both show the GPS icon with message mode
			// 0, while available switches to the arrow mode 2.
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					icGps.setVisibility(View.VISIBLE);
					turnPositionMode(0);
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					icGps.setVisibility(View.VISIBLE);
					turnPositionMode(0);
					break;
				case LocationProvider.AVAILABLE:
					icGpsError.setVisibility(View.INVISIBLE);
					icGps.setVisibility(View.INVISIBLE);
					turnPositionMode(2);
					break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			icGpsError.setVisibility(View.INVISIBLE);
			icGps.setVisibility(View.INVISIBLE);
			turnPositionMode(2);
		}

		@Override
		public void onProviderDisabled(String provider) {
			icGpsError.setVisibility(View.VISIBLE);
			turnPositionMode(0);
		}
	}
	/**
	 * Sets the battery bar width to the base width × level / 111, so a base of 90 px at level 50
	 * gives 40 px. The first broadcast records the unscaled size, and later ones reuse it because
	 * the view's width has since been changed.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			if(batteryWidth==0) {
				batteryWidth = batteryStatus.getWidth();
				batteryHeight = batteryStatus.getHeight();
				batteryStatus.setLayoutParams(new RelativeLayout.LayoutParams((int) (batteryWidth * ((float) level / 111)), batteryHeight));
			} else {
				batteryStatus.setLayoutParams(new RelativeLayout.LayoutParams((int) (batteryWidth * ((float) level / 111)), batteryHeight));
			}

		}
	};
}
