package com.pelmetix.lib.location;

import com.pelmetix.lib.utils.MathUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Computes sunrise and sunset for one location and caches them as epoch millis, with 0 meaning not
 * yet computed. It also computes the sun's altitude. Trig helpers take and return degrees.
 */
public class SunCycles {

	private final static TimeZone UTC = TimeZone.getTimeZone("UTC");
	private final long oneDayMillis = 24*60*60*1000;
	
	private long sunRise;
	private long sunSet;
	private double lat;
	private double lon;
	private long dayFix;
	
	/**
	 * Longitude is positive to the west: it is added to the Julian day terms, and subtracted from
	 * sidereal time in getAltitude.
	 */
	public SunCycles(double latitudeNorth, double longitudeWest, int minDawnDuskMinutes) {
		this.lat = latitudeNorth;
		this.lon = longitudeWest; 
		// Minutes are clamped to [-120, 120] before conversion, e.g. 30 gives 1,800,000 ms. Half
		// widens each end of the day.
		this.dayFix = MathUtils.clamp(minDawnDuskMinutes, -120, 120)*60*1000;
	}
	
	public SunCycles(LocationSettings locSettings, int minDawnDuskMinutes) {
		this(locSettings.latitude, locSettings.longitude, minDawnDuskMinutes);
	}
	
	public void setLocation(LocationSettings locSettings) {
		this.lat = locSettings.latitude;
		this.lon = locSettings.longitude;
		// Zeroing both values forces isSunUp to recompute for the new location.
		this.sunRise = this.sunSet = 0;
	}
	
	/**
	 * Moves the calendar 12 hours forward as a side effect. Since the shift is at most half of 120
	 * minutes, the ±12 hour clamp does not bind for values the constructor sets.
	 */
	private long applyTimeFix(Calendar c, long minFix) {
		long res = c.getTimeInMillis() + minFix;
		// limit to 12 hours around the calculated time
		c.add(Calendar.HOUR_OF_DAY, -12); 
		long min = c.getTimeInMillis();
		c.add(Calendar.HOUR_OF_DAY, 24);
		long max = c.getTimeInMillis();
		return MathUtils.clamp(res, min, max);
	}
	
	private double asin(double x) { 
		return Math.asin(x) * 180.0/Math.PI; 
	}
	
	private double acos(double x) { 
		return Math.acos(x) * 180.0/Math.PI; 
	}
	
	private double sin(double x) { 
		return Math.sin(Math.PI*(x)/180.0); 
	}
	
	private double cos(double x) { 
		return Math.cos(Math.PI*(x)/180.0); 
	}
	
	/**
	 * The first parameter goes to Math.atan2 as its y argument.
	 */
	private double atan2(double x, double y) { 
		return Math.atan2((x), (y)) * 180.0/Math.PI; 
	}
	
	private void doSunRiseSetCalc(long now) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(now);
		// Changing the zone after setting millis keeps the instant, so the fields read next are
		// UTC.
		date.setTimeZone(UTC);
		
		double jd = getJulianDate(date);
		
		/* Calculate the number of days since January 1, 2000 */
		double n = Math.round(jd - (2451545.0) - 0.0009 - (lon/360.0));
	
		/* Mean solar noon */
		double js = 2451545.0 + 0.0009 + (lon/360.0) + n;
	
		/* Solar mean anomaly */
		double m = (357.5291 + 0.98560028*(js - 2451545.0)) % 360.0;
	
		/* Equation of the center */
		double c = 1.9148*sin(m) + 0.02*sin(2*m) + 0.0003*sin(3*m);
	
		/* Ecliptic longitude */
		double l = (102.9372 + m + c + 180.0) % 360.0;
	
		/* Solar transit */
		double jt = js + 0.0053*sin(m) - 0.0069*sin(2*l);
	
		/* Declination of the sun */
		double d = asin(sin(l) * sin(23.45));
	
		/* Hour angle */
		double w = acos( (sin(-0.83) - sin(lat)*sin(d))/(cos(lat)*cos(d)));
	
		/* Sunset */
		double set = 2451545.0 + 0.0009 + ((w + lon)/360.0 + n + 0.0053 * sin(m)) - 0.0069*sin(2*l);
	
		/* Sunrise, mirrored around the solar transit */
		double rise = jt - (set - jt);	
		
		setJulianDate(rise, date);
		// A positive dayFix moves sunrise earlier and sunset later, e.g. 1,800,000 ms gives 15
		// minutes each way.
		sunRise = applyTimeFix(date, -dayFix/2);
		
		setJulianDate(set, date);
		sunSet = applyTimeFix(date, dayFix/2);
	}
	
	public boolean isSunUp(long time) {
		// Cached values serve any time in [sunSet - 1 day, sunSet]. Outside that window, or before
		// the first calculation, they are recomputed around the given time.
		boolean v = (sunRise == 0 || sunSet == 0) || (time > sunSet || time < sunSet - oneDayMillis); 
		if (v) {
			doSunRiseSetCalc(time);
		}
		if (time >= sunRise && time < sunSet) {
			// today
			return true;
		}
		if (time >= sunSet) {
			// after sunSet => tomorrow
			return false;
		}
		
		// shift by 24 hours and check again
		return time + oneDayMillis >= sunRise && time + oneDayMillis < sunSet;
	}
	
	public boolean isSunUp(Calendar c) {
		return isSunUp(c.getTimeInMillis());
	}
	
	/**
	 * Gregorian UTC date to Julian date. Hours are offset by 12 because a Julian day starts at
	 * noon. Example: 2000-01-01 12:00:00 gives jdn 2451545 and h 0, so the result is 2451545.0.
	 * The divisions run on longs, so they truncate before Math.floor.
	 */
	private double getJulianDate(Calendar d) {
		int month = d.get(Calendar.MONTH) + 1;
		int year = d.get(Calendar.YEAR);
		int day = d.get(Calendar.DATE);
		
		long a = (14 - month) / 12;
		long y = year + 4800 - a;
		long m = month + 12*a - 3;
		long jdn = (long)Math.floor(day + Math.floor((153*m + 2)/5) + Math.floor(365*y) + Math.floor(y/4) -
				Math.floor(y/100) + Math.floor(y/400) - 32045);
		int h = d.get(Calendar.HOUR_OF_DAY) - 12;
		int i = d.get(Calendar.MINUTE);
		int s = d.get(Calendar.SECOND);
		double jd = h/24.0 + i/1440.0 + s/86400.0 + jdn;
		return jd;
	}
	
	/**
	 * Inverse of getJulianDate, to whole seconds. The month comes out 0-based, matching
	 * Calendar.MONTH. Example: 2451545.25 gives 2000-01-01 18:00:00.
	 */
	private void setJulianDate(double jd, Calendar res) {
		long J = (long) (Math.floor(.5 + jd) + 32044);
		long g = J / 146097;
		long dg = J % 146097;
		long c = ((dg / 36524) + 1) * 3 / 4;
		long dc = dg - c * 36524;
		long b = dc / 1461;
		long db = dc % 1461;
		long a = ((db / 365) + 1) * 3 / 4;
		long da = db - a * 365;
		
		//  integer number of years since 1 March 4801 BC
		long y = g * 400 + c * 100 + b * 4 + a;
		// integer number of months since March
		long m = (da * 5 + 308) / 153 - 2;
		//  number of days since 1st day of month
		long d = da - (m + 4) * 153 / 5 + 122;
		int year = (int)(y - 4800 + (m + 2) / 12);
		int month = (int)((m + 2) % 12);
		int day = (int)(d + 1);
		
		int div = (int)Math.round((jd - Math.floor(jd)) * 86400.0);
		int s = div % 60;
		div /= 60;
		int min = div % 60;
		// The fraction is counted from noon, hence +12.
		int h = (div / 60 + 12) % 24;
		
		res.set(year, month, day, h, min, s);
	}
	
	public long getSunset() {
		return sunSet;
	}
	
	public long getSunrise() {
		return sunRise;
	}
	
	/**
	 * @param now UTC date
	 * @return altitude in degree
	 */
	public double getAltitude(long now) {
		// Altitude in degrees for the given UTC instant at this location. d counts whole days
		// only; time of day enters through UT.
		Calendar now_calendar = Calendar.getInstance();
		now_calendar.setTimeZone(UTC);
		now_calendar.setTimeInMillis(now);
		double year = now_calendar.get(Calendar.YEAR);
		double Month = now_calendar.get(Calendar.MONTH) + 1.0;
		double Day = now_calendar.get(Calendar.DAY_OF_MONTH);

		double d = 367 * year - java.lang.Math.floor((7 * (year + java.lang.Math.floor((Month + 9) / 12.0))) / 4.0)
				+ java.lang.Math.floor((275 * Month) / 9.0) + Day - 730530.0;

		double w = 282.9404 + 4.70935 * d * 1E-5;
		double e = 0.016709 - 1.151 * d * 1E-9;
		double M = (356.0470 + 0.9856002585 * d) % 360.0;
		double E, x, y, r, v, obliq, hours, minutes, seconds;

		obliq = 23.4393 - 3.563 * d * 1E-7;

		// Sun's mean longitude
		double L = (w + M) % 360.0;
		// A single-step eccentric anomaly. 180/PI turns the radian term e*sin(M) into degrees.
		E = M + (180.0/Math.PI) * e * sin(M) * (1.0 + e * cos(M));
		// position in the orbit plane
		x = cos(E) - e;
		y = Math.sqrt(1.0 - e * e) * sin(E);
		// Now we find r, the distance, and v, the "true anomaly" or true angular distance around the orbit from perihelion:
		r = Math.sqrt(x * x + y * y);
		v = atan2(y, x);
		// Add the longitude of perihelion w to get the Sun's ecliptic longitude, lon:
		double lon = (v + w) % 360.0;
		// ecliptic rectangular coordinates
		x = r * cos(lon);
		y = r * sin(lon);
		// The sun lies in the ecliptic plane.
		double z = 0.0;
		double xequat = x;
		double yequat = y * cos(obliq) + z * sin(obliq);
		double zequat = y * sin(obliq) + z * cos(obliq);

		// The Sun's Right Ascension, RA, Declination, decl:
		double RA = atan2(yequat,xequat);
		double decl = asin(zequat/r);

		// To calculate the Sun's GMST 
		// (Greenwich Mean Sidereal Time),
		double GMST0 = (L/15.0) + 12.0; 
		hours = now_calendar.get(Calendar.HOUR_OF_DAY);
		minutes = now_calendar.get(Calendar.MINUTE);
		seconds = now_calendar.get(Calendar.SECOND);
		double UT = hours + minutes/60.0 + seconds/3600.0; 
		// this.lon is needed because the local lon above shadows the field.
		double SIDTIME = GMST0 + UT + -this.lon/15.0;
		SIDTIME = SIDTIME - 24.0 * (Math.floor(SIDTIME/24.0)); // convert to 0 -> 24 hours range

		// Replace RA with hour angle HA
		double HA = ((SIDTIME - RA/15.0) * 15) % 360;

		// calculate vector
		x = cos(HA) * cos(decl);
		y = sin(HA) * cos(decl);
		z = sin(decl);

		// Now let's rotate this vector in the horizon 
		// coordinate system. Let's rotate the vectors 
		// over the South axis:

		double zhor = x * cos(lat) + z * sin(lat);

		// The result lies in [-90, 90]. Negative means below the horizon.
		return asin(zhor);
	}
	
	private void print(String pattern, Object...args) {
		if (args == null || args.length == 0) {
			System.out.println(pattern);
		} else {
			System.out.println(String.format(pattern, args));
		}
	}
	
	public static void main(String[] args) {
		SunCycles s = new SunCycles(55.75, -37.61666666666667, 0);
		Calendar cal = Calendar.getInstance();
		// Calendar months are 0-based, so 4 is May. The loop steps back one hour per sample.
		cal.set(2012, 4, 21, 5, 21, 0);
		for (int dt = 0; dt < 36; dt++) {
			System.out.println(String.format("%s up=%s, alt=%.3f", cal.getTime(), s.isSunUp(cal) ? 1 : 0, s.getAltitude(cal.getTimeInMillis())));
			cal.add(Calendar.HOUR_OF_DAY, -1);
		}
	}


}
