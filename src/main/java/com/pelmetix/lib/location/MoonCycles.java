/*
 * Estimates the moon's age, phase name, distance, latitude and longitude for one calendar day.
 * update turns a timestamp into year, month and day in the default time zone. calcPosition
 * converts those into a day number JD and places each quantity in its cycle by taking the
 * fractional part of the days since its epoch divided by the cycle length. Results are cached per
 * date, so repeated calls for the same day skip the work.
 */
package com.pelmetix.lib.location;

import java.util.Calendar;

public class MoonCycles {
 private int lastY, lastM, lastD;
 private float moonAge, moonAgeDays;
 private float moonDist;
 private float moonLatitude, moonLongitude;
 private String Phase;
 
 /**
  * Gives the fractional part in [0,1). For example, fract(-0.25) is 0.75, so days before an epoch
  * still land in range.
  */
 private static double fract(double value) {
  double ret=value-Math.floor(value);
  if(ret<0) ret+=1;
  return ret;
 }
 
 private void calcPosition(int year, int month, int date) {
     if(lastY != year || lastM != month || lastD != date) {
      
      double MOON_AGE_NEW_EPOCH = 2451550.1;
      double MOON_AGE_CYCLE_DAYS = 29.530588853;
      double MOON_DIST_EPOCH = 2451562.2;
      double MOON_DIST_CYCLE_DAYS = 27.55454988;
      double MOON_LATITUDE_EPOCH = 2451565.2;
      double MOON_LATITUDE_CYCLE_DAYS = 27.212220817;
      double MOON_LONGITUDE_EPOCH = 2451555.8;
      double MOON_LONGITUDE_CYCLE_DAYS = 27.321582241;
      
      // January and February count as months 10 and 11 of the previous year, and March becomes 0.
      // For month 2, floor(10/10.0)=1 lowers the year and 2+9=11. For month 3, floor(0.9)=0 and
      // 3+9=12 wraps to 0.
      int YY = year - (int) Math.floor((12 - month) / 10.0);
      int MM = month + 9;
      if(MM >= 12) { MM = MM - 12; }
      int K1 = (int) Math.floor(365.25 * (YY + 4712));
      int K2 = (int) Math.floor(30.6 * MM + 0.5);
      int K3 = (int) Math.floor( Math.floor((YY / 100.0) + 49) * 0.75) - 38;
      
      int JD = K1 + K2 + date + 59;
      if (JD > 2299160) { JD = JD - K3; }
      
      moonAge = (float) fract((JD - MOON_AGE_NEW_EPOCH) / MOON_AGE_CYCLE_DAYS);
      moonAgeDays=(float)(moonAge*29.53);
      // The bands are about 3.69 days wide, and NEW covers both ends of the cycle.
      if(moonAgeDays<1.84566) Phase="NEW";
      else if(moonAgeDays<5.53699) Phase="Evening crescent";
      else if(moonAgeDays<9.22831) Phase="First quarter";
      else if(moonAgeDays<12.91963) Phase="Waxing gibbous";
      else if(moonAgeDays<16.61096) Phase="FULL";
      else if(moonAgeDays<20.30228) Phase="Waning gibbous";
      else if(moonAgeDays<23.99361) Phase="Last quarter";
      else if(moonAgeDays<27.68493) Phase="Morning crescent";
      else Phase="NEW";
      
      double ipRads = moonAge * 2 * Math.PI;
      double DP = 2 * Math.PI * fract((JD - MOON_DIST_EPOCH) / MOON_DIST_CYCLE_DAYS);
      moonDist =(float) (60.4 - 3.3 * Math.cos(DP) - 0.6 * Math.cos(2 * ipRads - DP) - 0.5 * Math.cos(2 * ipRads));
      moonLatitude = (float)(5.1 * Math.sin(2 * Math.PI * fract((JD - MOON_LATITUDE_EPOCH) / MOON_LATITUDE_CYCLE_DAYS))); //in degree
      double RP = fract((JD - MOON_LONGITUDE_EPOCH) / MOON_LONGITUDE_CYCLE_DAYS);
      moonLongitude = (float)(360 * RP + 6.3 * Math.sin(DP) +  1.3 * Math.sin(2 * ipRads - DP) + 0.7 * Math.sin(2 * ipRads)); //in degree
      // The added terms reach at most 8.3 degrees, so a single subtraction brings any value above
      // 360 back below it.
      if (moonLongitude > 360) { moonLongitude = moonLongitude - 360;} //normalize longitude
      
      
      lastY=year;
      lastM=month;
      lastD=date;
      
     }
    }

    public void update(long timestamp) {
     Calendar cal=Calendar.getInstance();
     cal.setTimeInMillis(timestamp);
     // Calendar months start at 0, so 1 is added.
     calcPosition(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }
    
    public void update() {
     update(System.currentTimeMillis());
    }

  public float getAge() {
    return moonAge; //current moon age as a fraction of a lunar cycle or synodic month (29.530588853 days);
  }
    
  public float getAgeDays() {    
    return moonAgeDays; // current moon age in days (29.53 max) 
  } 
  
}
