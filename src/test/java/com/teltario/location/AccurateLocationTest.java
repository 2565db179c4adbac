/*
 * Tests that AccurateLocation keeps a listener registered with the system LocationManager only
 * between start and stop, and that its parser turns GGA sentences with a valid checksum into a fix
 * type and a signed decimal-degree position. Robolectric's shadow LocationManager counts the
 * registered listeners and injects NMEA sentences.
 */
package com.teltario.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AccurateLocationTest
{
  /**
   * Latitude 4807.0380 N is 48 + 7.038/60 = 48.1173 degrees, and the 4 in the quality field
   * becomes the fix type.
   */
  static final String NORTH_EAST = "$GNGGA,123519.00,4807.0380,N,01131.0000,E,4,12,0.6,545.4,M,46.9,M,1.0,0000*59\r\n";
  /**
   * South and west give negative degrees: 3352.12 S becomes -(33 + 52.12/60).
   */
  static final String SOUTH_WEST = "$GPGGA,083000,3352.12,S,15112.6,W,1,08,,,,,,,*64";

  final Context context = RuntimeEnvironment.getApplication();
  final ShadowLocationManager shadow = shadowOf(context.getSystemService(LocationManager.class));
  final AccurateLocation location = new AccurateLocation();

  void assertFix(int fixType, double latitude, double longitude)
  {
    assertEquals(fixType, location.getFixType());
    assertEquals(latitude, location.getLatitude(), 1e-9);
    assertEquals(longitude, location.getLongitude(), 1e-9);
  }

  @Test
  public void startRunsGpsUntilStop()
  {
    assertTrue(location.start(context));
    assertEquals(1, shadow.getLocationUpdateListeners().size());
    location.stop();
    assertTrue(shadow.getLocationUpdateListeners().isEmpty());
    // A second stop, with nothing left registered, must not throw.
    location.stop();
  }

  @Test
  public void startWithGpsDisabledRegistersNothing()
  {
    shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertFalse(location.start(context));
    assertTrue(shadow.getLocationUpdateListeners().isEmpty());
  }

  void send(String sentence)
  {
    shadow.simulateNmeaMessage(sentence, 0L);
    // NMEA callbacks are posted to the main looper, so it is idled to deliver them before the
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void nmeaSentencesReachTheParserUntilStop()
  {
    assertTrue(location.start(context));
    send(NORTH_EAST);
    assertFix(4, 48.1173, 11.0 + 31.0 / 60);
    send(SOUTH_WEST);
    assertFix(1, -(33.0 + 52.12 / 60), -(151.0 + 12.6 / 60));
    location.stop();
    send(NORTH_EAST);
    // The fix type is still 1 from the previous sentence, so no listener received this one.
    assertEquals(1, location.getFixType());
  }

  @Test
  public void parserTakesOnlyGgaSentencesWhoseChecksumHolds()
  {
    assertTrue(AccurateLocation.initLib());
    assertFix(0, 0, 0);
    // handleNmeaData is static, yet the instance getters read what it stores, so the parser state
    // is shared.
    AccurateLocation.handleNmeaData(NORTH_EAST);
    // Only the checksum is changed, and the sentence is dropped.
    AccurateLocation.handleNmeaData(SOUTH_WEST.replace("*64", "*65"));
    // A non-GGA sentence is ignored even though it carries coordinates.
    AccurateLocation.handleNmeaData("$GPRMC,1,A,1000,N,2000,E,1*2E");
    assertFix(4, 48.1173, 11.0 + 31.0 / 60);
    // Without a fix the position stays
    AccurateLocation.handleNmeaData("$GPGGA,1,,,,,0*57");
    assertFix(0, 48.1173, 11.0 + 31.0 / 60);
  }
}
