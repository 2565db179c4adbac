/*
 * Feeds raw NMEA sentences from the Android GPS provider into a native library and reads fix type,
 * latitude and longitude back from it. start initialises the library, checks that the GPS provider
 * is enabled, then registers an NMEA listener and requests GPS updates; stop unregisters both. All
 * parsing state is held behind static native methods, so every instance feeds and reads the same
 * data.
 */
package com.teltario.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;

public class AccurateLocation
{
  static
  {
    // Runs once when the class is first loaded; if the library cannot be found, an
    // UnsatisfiedLinkError is thrown at that point.
    System.loadLibrary("loc-lib");
  }

  //-------------------------------------------------------------------------------------------------------------------
  // handleNmeaData
  //
  //-------------------------------------------------------------------------------------------------------------------
  public static native void handleNmeaData(String sentence);

  //-------------------------------------------------------------------------------------------------------------------
  // fixType
  //
  //-------------------------------------------------------------------------------------------------------------------
  public static native int fixType();

  //-------------------------------------------------------------------------------------------------------------------
  // latitude
  //
  //-------------------------------------------------------------------------------------------------------------------
  public static native double latitude();

  //-------------------------------------------------------------------------------------------------------------------
  // longitude
  //
  //-------------------------------------------------------------------------------------------------------------------
  public static native double longitude();

  //-------------------------------------------------------------------------------------------------------------------
  // initLib
  //
  //-------------------------------------------------------------------------------------------------------------------
  public static native boolean initLib();



  public LocationManager          locationManager = null;
  /**
   * Every callback is empty, because the position is read only from the native library. The
   * listener exists so that requestLocationUpdates has a target.
   */
  final public LocationListener   locationListener = new LocationListener()
  {
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onLocationChanged(Location gpsLocation) { }
  };
  // Raw NMEA sentences are passed to the native library for parsing
  final public OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener()
  {
    @Override
    public void onNmeaMessage(String message, long timestamp) { handleNmeaData(message); }
  };

  public AccurateLocation()
  {
  }

  public boolean start(Context context)
  {
    // Returns before any system service is touched, so nothing is registered when native
    // initialisation fails.
    if (initLib() == false)
    {
      return false;
    }

    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null)
    {
      return false;
    }

    // On this path the field is already set, so a later call to stop still clears it.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    {
      return false;
    }

    locationManager.addNmeaListener(nmeaListener);
    // The 1000 ms minimum interval and 0 m minimum distance make updates depend on time alone.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, locationListener);

    return true;
  }

  public void stop()
  {
    // Because the field is nulled below, a second call to stop does nothing.
    if (locationManager != null)
    {
      locationManager.removeUpdates(locationListener);
      locationManager.removeNmeaListener(nmeaListener);
      locationManager = null;
    }
  }

  /**
   * These instance getters only forward to the static natives, so the result is the same whichever
   * instance is asked.
   */
  public int getFixType()
  {
    return fixType();
  }

  public double getLatitude()
  {
    return latitude();
  }

  public double getLongitude()
  {
    return longitude();
  }
}
