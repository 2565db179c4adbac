// loc-lib: keeps the fix type and position of the last GGA sentence whose checksum holds
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int    fix;
static double lat, lon;

// ddmm.mmmm or dddmm.mmmm as decimal degrees, negative for S and W
static double degrees(const char *field, const char *hemisphere)
{
  double v = atof(field);
  int d = (int)(v / 100);
  v = d + (v - d * 100) / 60;
  return (*hemisphere == 'S' || *hemisphere == 'W') ? -v : v;
}

JNIEXPORT jboolean JNICALL Java_com_teltario_location_AccurateLocation_initLib(JNIEnv *env, jclass cls)
{
  fix = 0;
  lat = lon = 0.0;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_teltario_location_AccurateLocation_handleNmeaData(JNIEnv *env, jclass cls, jstring sentence)
{
  char buf[256] = "", *f[8], *p, *star;
  int n = 0, sum = 0;
  const char *u = (*env)->GetStringUTFChars(env, sentence, NULL);
  strncpy(buf, u, sizeof buf - 1);
  (*env)->ReleaseStringUTFChars(env, sentence, u);

  // Any talker; the hex after '*' is the XOR of all between '$' and '*'
  star = strchr(buf, '*');
  if (buf[0] != '$' || star == NULL || strncmp(buf + 3, "GGA,", 4) != 0)
  {
    return;
  }
  for (p = buf + 1; p < star; p++)
  {
    sum ^= *p;
  }
  if (strtol(star + 1, NULL, 16) != sum)
  {
    return;
  }
  *star = '\0';
  for (p = buf; p != NULL && n < 8; n++)
  {
    f[n] = p;
    if ((p = strchr(p, ',')) != NULL)
    {
      *p++ = '\0';
    }
  }
  if (n < 7)
  {
    return;
  }
  fix = atoi(f[6]);
  // Without a fix the position fields are empty and the last position stays.
  if (*f[2] != '\0' && *f[4] != '\0')
  {
    lat = degrees(f[2], f[3]);
    lon = degrees(f[4], f[5]);
  }
}

JNIEXPORT jint JNICALL Java_com_teltario_location_AccurateLocation_fixType(JNIEnv *env, jclass cls)
{
  return fix;
}

JNIEXPORT jdouble JNICALL Java_com_teltario_location_AccurateLocation_latitude(JNIEnv *env, jclass cls)
{
  return lat;
}

JNIEXPORT jdouble JNICALL Java_com_teltario_location_AccurateLocation_longitude(JNIEnv *env, jclass cls)
{
  return lon;
}
