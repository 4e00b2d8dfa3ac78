package pl.nortevio.motorcycledashboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

public class Data {
    /**
     * Static, so it resets to false whenever the process restarts.
     */
    public static boolean wasSaved = false;               //Did we save the position this run of application?
    public static boolean hasAllRequiredPermissions(Context passedContext){
        //Returns true if all permissions are granted, else false
        return ActivityCompat.checkSelfPermission(passedContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&  ActivityCompat.checkSelfPermission(passedContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&  ActivityCompat.checkSelfPermission(passedContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    public static void saveParkPosition(Context passedContext,Location parkPosition){
        //Save park position globaly and to file

        wasSaved = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(passedContext);
        //save parkPosition to file
        prefs.edit().putFloat("parkPositionLat",(float) parkPosition.getLatitude()).apply();
        // Values are stored as floats, so they keep only about seven significant digits of the
        // double coordinates.
        prefs.edit().putFloat("parkPositionLon",(float) parkPosition.getLongitude()).apply();

    }
    public static Location getParkPosition(Context passedContext){
        //Get last saved parked position

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(passedContext);
        Location temp = new Location("");

        //Get values from file
        temp.setLatitude(prefs.getFloat("parkPositionLat",0));
        // With nothing saved, both reads fall back to 0, giving a location at 0,0.
        temp.setLongitude(prefs.getFloat("parkPositionLon",0));

        return temp;
    }
    public static float getBatteryLevel(Context passedContext){
        //Get battery level
        Intent batteryIntent = passedContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(level != -1 && scale != -1){
            // Division is done in float, so level 3 and scale 4 give 75.0 rather than 0.
            return (float) level / scale * 100;
        } else {
            // When either extra is missing, 50 is returned instead.
            return 50;
        }
    }
    /**
     * A saved latitude of exactly 0 reads the same as the default, so a position on the equator
     * counts as not saved.
     */
    public static boolean hasNoPositionSaved(Context passedContext){
        //Check if app has any last saved parked position

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(passedContext);

        //Means that file is not created yet or there is no position saved
        return prefs.getFloat("parkPositionLat",0) == 0;
    }
}
