/*
 * Holds one location fix (latitude, a longitude stored with the opposite sign to Android's
 * Location, fix time and user data) plus an optional place name that counts only while the
 * coordinates stay within LOCATION_ACCURACY of where the name was recorded. Fixes arrive through
 * set(Location) or copies and leave through getLocation, which restores the sign. persist writes a
 * semicolon-separated line that restore parses back, and equals compares coordinates with the same
 * tolerance.
 */
package com.pelmetix.lib.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.StrUtils;

@SuppressWarnings ("serial")
public final class LocationSettings {
 private static final int FLAG_AUTO_UPDATE=1<<0;
 private static final int FLAG_GEOCODER_NAME=1<<1;
 // Matches lat;lon;flags;lastUpdated;name;userData, where flags is one digit and the lazy name
 // group stops at the next ';'. userData takes the rest of the line, so it may itself contain ';'.
 private static Pattern serMatcher=Pattern.compile("^([\\d.-]+);([\\d.-]+);(\\d);(\\d+);(.*?);(.*)");
 // These defaults lie outside ±180, so a fresh instance fails isValid until a fix or a restored
 // value arrives.
 public static final double LATITUDE=-500, LONGITUDE=-500;
 public static final long LOCATION_UPDATE_INTERVAL=10*60*1000;
 // This tolerance is shared by all instances. With the default value, latitudes 10.00 and 10.01
 // compare equal, but 10.00 and 10.02 do not.
 public static double LOCATION_ACCURACY=0.013333333656191826;

 public static void setLocationAccuracy(double accuracy) {
  LOCATION_ACCURACY=accuracy;
 }

 public boolean enableAutomatic=true;
 public double latitude, longitude;
 public String userData;
 public long lastUpdated;
 private String locationName;
 private boolean locationNameFromGeocoder;
 private double locationNameLat, locationNameLon;

 public LocationSettings() {
  initDefaults();
 }

 public LocationSettings(LocationSettings loc) {
  this.enableAutomatic=loc.enableAutomatic;
  set(loc);
 }

 public LocationSettings(String serializedValue) {
  initDefaults();
  restore(serializedValue);
 }

 private void initDefaults() {
  enableAutomatic=true;
  locationNameFromGeocoder=false;
  latitude=LATITUDE;
  longitude=LONGITUDE;
 }

 // A cached name survives only if it was valid before and the new fix is within tolerance of the
 // previous coordinates. Its recorded coordinates stay put, so drift is still measured from where
 // the name was set.
 public void set(Location loc) {
  double savedLatitude[]={this.latitude, this.longitude};
  boolean hadLocationName=getNameCached()!=null;
  this.latitude=loc.getLatitude();
  this.longitude=-loc.getLongitude();
  this.lastUpdated=loc.getTime();
  this.userData=null;
  if(!hadLocationName || !equ(this.latitude, savedLatitude[0]) || !equ(this.longitude, savedLatitude[1])) {
   locationName=null;
   locationNameFromGeocoder=false;
  }
 }

 // The name is copied only if it is still valid in loc, and it is then pinned to the copied
 // coordinates. enableAutomatic is not copied.
 public void set(LocationSettings loc) {
  this.latitude=loc.latitude;
  this.longitude=loc.longitude;
  this.userData=loc.userData;
  this.lastUpdated=loc.lastUpdated;
  if(loc.getNameCached()!=null) {
   this.locationName=loc.locationName;
   this.locationNameFromGeocoder=loc.locationNameFromGeocoder;
   this.locationNameLat=this.latitude;
   this.locationNameLon=this.longitude;
  } else {
   this.locationName=null;
   this.locationNameFromGeocoder=false;
  }
 }

 /**
  * @param loc
  * copy location fix, and automatic update enabled
  */
 public void setWithAutomatic(LocationSettings loc) {
  set(loc);
  enableAutomatic=loc.enableAutomatic;
 }

 // Returns true only when the parsed state differs from the previous one by equals, so a value
 // within tolerance reports false. A non-matching string changes nothing. A failed number parse is
 // swallowed, and any fields assigned before it keep their new values.
 public boolean restore(String serializedValue) {
  boolean ok=false;
  if(!StrUtils.isNullOrEmpty(serializedValue)) {
   Matcher m=serMatcher.matcher(serializedValue);
   if(m.find()) {
    LocationSettings old=new LocationSettings(this);
    try {
     this.latitude=Double.parseDouble(m.group(1));
     this.longitude=Double.parseDouble(m.group(2));
     int flags=Integer.parseInt(m.group(3));
     this.enableAutomatic=(flags&FLAG_AUTO_UPDATE)!=0;
     this.locationNameFromGeocoder=(flags&FLAG_GEOCODER_NAME)!=0;
     this.lastUpdated=Long.parseLong(m.group(4));
     this.locationName=m.group(5).trim();
     if(StrUtils.isNullOrEmpty(this.locationName)) {
      this.locationName=null;
     } else {
      this.locationNameLat=this.latitude;
      this.locationNameLon=this.longitude;
     }
     this.userData=m.group(6);
    } catch(Exception e) {}
    ok=!equals(old);
   }
  }
  return ok;
 }

 // With latitude 51.5, stored longitude 0.12, both flags set (1|2=3), time 1000, name Town and
 // user data x, the result is 51.5;0.12;3;1000;Town;x. A ';' in the name becomes a space so that
 // it cannot shift the later fields.
 public String persist() {
  String addr=getNameCached();
  int flags=0;
  flags|=enableAutomatic ? FLAG_AUTO_UPDATE : 0;
  flags|=locationNameFromGeocoder ? FLAG_GEOCODER_NAME : 0;
  String ret=new StringBuilder().append(latitude).append(";").append(longitude).append(";").append(flags).append(";")
    .append(lastUpdated).append(";").append(StrUtils.avoidNulls(addr).replace(';', ' ')).append(";")
    .append(StrUtils.avoidNulls(userData)).toString();
  return ret;
 }

 public boolean isValid() {
  return latitude>=-180 && latitude<=180 && longitude>=-180 && longitude<=180;
 }

 @Override public String toString() {
  return "Location("+persist()+")";
 }

 private static boolean equ(double d1, double d2) {
  return Math.abs(d1-d2)<=LOCATION_ACCURACY;
 }

 // Coordinates always compare with tolerance. Only when the argument has enableAutomatic set are
 // lastUpdated (within 600000 ms), the raw locationName and userData compared as well. For
 // example, times 0 and 700000 with equal coordinates make the objects unequal only in automatic
 // mode.
 @Override public boolean equals(Object obj) {
  boolean ok=false;
  if(obj!=null) {
   if(obj==this) ok=true;
   else if(obj instanceof LocationSettings) {
    LocationSettings ls=(LocationSettings)obj;
    ok=(ls.enableAutomatic==this.enableAutomatic) && equ(ls.latitude, this.latitude) && equ(ls.longitude, this.longitude);
    if(ok && (ls.enableAutomatic)) {
     ok&=Math.abs(ls.lastUpdated-this.lastUpdated)<=LOCATION_UPDATE_INTERVAL && StrUtils.equals(this.locationName, ls.locationName)
       && StrUtils.equals(this.userData, ls.userData);
    }
   } else ok=super.equals(obj);
  }
  return ok;
 }

 private static String buildAddr(String ... items) {
  String ret=null;
  if(items!=null && items.length>=1) {
   StringBuilder b=new StringBuilder();
   for(String item:items) {
    if(!StrUtils.isNullOrEmpty(item)) {
     if(b.length()>0) b.append(", ");
     b.append(item.trim());
    }
   }
   if(b.length()>=1) ret=b.toString();
  }
  return ret;
 }

 public Location getLocation() {
  Location ret=new Location((String)null);
  ret.reset();
  ret.setLatitude(latitude);
  ret.setLongitude(-longitude);
  return ret;
 }

 // The stored name is hidden but not cleared once either coordinate drifts past LOCATION_ACCURACY.
 public String getNameCached() {
  return locationName!=null && equ(latitude, locationNameLat) && equ(longitude, locationNameLon) ? locationName : null;
 }

 // Takes the first level that yields text, from sub-locality up to country, so an address with
 // only a country gives the country name.
 public static String buildAddr(Address addr) {
  String ret;
  if(addr==null) ret=null;
  else {
   ret=buildAddr(addr.getSubLocality());
   if(ret==null) ret=buildAddr(addr.getLocality());
   if(ret==null) ret=buildAddr(addr.getSubAdminArea());
   if(ret==null) ret=buildAddr(addr.getAdminArea());
   if(ret==null) ret=buildAddr(addr.getCountryName());
  }
  return ret;
 }

 // The lookup runs synchronously on the calling thread and uses the real (re-negated) longitude.
 // The flag is cleared first, so if the lookup throws or finds nothing, any still-valid cached
 // name is returned with the flag false. An address with no usable text clears the name and
 // returns null.
 public String getName() {
  String ret=null;
  // the geocoder is always queried, even for a name already obtained from it
  if(true || !locationNameFromGeocoder) {
   locationNameFromGeocoder=false;
   Address addr=null;
   Geocoder g=new Geocoder(ExFactory.getContext());
   try {
    List<Address> addrs=g.getFromLocation(latitude, -longitude, 1);
    if(addrs!=null && addrs.size()>0) {
     addr=addrs.get(0);
    }
   } catch(IOException e) {
    L.e("geocoder failed", e);
   }
   if(addr==null) ret=getNameCached();
   else {
    ret=buildAddr(addr);
    locationName=ret;
    if(locationName!=null) {
     this.locationNameLat=latitude;
     this.locationNameLon=longitude;
     locationNameFromGeocoder=true;
     ret=locationName;
    } else {
     ret=getNameCached();
    }
   }
  }
  return ret;
 }

 public boolean isLocationNameFromGeocoder() {
  return locationNameFromGeocoder && StrUtils.isNotNullOrEmpty(getNameCached());
 }

 public void setName(String name) {
  setName(name, false);
 }

 // An empty name moves the recorded coordinates to -360, far from anything isValid accepts, so
 // getNameCached returns null. A non-empty name is pinned to the current coordinates. The flag
 // changes only when the text differs, so setting the same name again keeps the flag it had.
 public void setName(String name, boolean fromGeocoder) {
  boolean sameName=StrUtils.equals(name, locationName);
  locationName=name;
  if(StrUtils.isNullOrEmpty(name)) {
   locationNameLat=-360;
   locationNameLon=-360;
  } else {
   locationNameLat=latitude;
   locationNameLon=longitude;
   if(!sameName) locationNameFromGeocoder=fromGeocoder;
  }
 }
}
