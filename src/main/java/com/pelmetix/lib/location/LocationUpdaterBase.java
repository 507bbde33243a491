/*
 * Keeps one process-wide updater, obtained from ExFactory.getImplObject, whose subclass supplies
 * restoreLocation and persistLocation. Listeners drive the location-manager subscription: adding
 * one subscribes, and removing the last unsubscribes and persists the last fix if it changed.
 * Fixes arrive on a private background looper and update the shared location object under the
 * instance lock. They then go to listeners through a ContextEventInvoker built with the UI
 * handler.
 */
package com.pelmetix.lib.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.ContextEventInvoker;

public abstract class LocationUpdaterBase implements LocationListener {
 private static boolean locationProviderFailShown;
 private static LocationUpdaterBase inst;

 /**
  * restoreLocation must return non-null, because its result is copied into persistentLocation at
  * once. It runs after construction, so the constructor cannot rely on location.
  */
 public static synchronized LocationUpdaterBase get() {
  if(inst==null) {
   inst=ExFactory.getImplObject(LocationUpdaterBase.class);
   inst.location=inst.restoreLocation();
   inst.persistentLocation=new LocationSettings(inst.location);
  }
  return inst;
 }

 public static interface LocationUpdatedListener {
  public void onLocationUpdated(LocationSettings location);
 }

 protected LocationUpdaterBase() {
  HandlerThread th=new HandlerThread("location-updater");
  th.setDaemon(true);
  th.start();
  bgHandler=new Handler(th.getLooper());
 }

 private LocationManager lm=(LocationManager)ExFactory.getSystemService(Context.LOCATION_SERVICE);
 private LocationSettings location;
 private LocationSettings persistentLocation;
 private Handler bgHandler;
 private ContextEventInvoker.ContextInvoker<LocationSettings, LocationUpdatedListener> locationChangedInvoker=
   new ContextEventInvoker.ContextInvoker<LocationSettings, LocationUpdatedListener>() {
    @Override public void invoke(LocationSettings loc, LocationUpdatedListener obj) {
     obj.onLocationUpdated(loc);
    }
   };
 private ContextEventInvoker<LocationSettings, LocationUpdatedListener> locationChanged=new ContextEventInvoker<>(
   ExFactory.getUiHandler(), locationChangedInvoker);
 private boolean subscribed;

 public String getLocationProvider() {
  Criteria crit=new Criteria();
  crit.setAccuracy(Criteria.ACCURACY_COARSE);
  return lm.getBestProvider(crit, true);
 }

 public boolean isSubscribed() {
  return subscribed;
 }

 /**
  * The subscribed flag, checked under the lock, allows at most one registration. Updates are
  * requested no more often than every 300000 ms and 1000 m, and are delivered on bgHandler's
  * looper. A missing provider is logged once, until a later call finds one.
  */
 private void subscribeLocationUpdates(String provider) {
  synchronized(this) {
   if(!subscribed) {
    if(provider==null) provider=getLocationProvider();
    if(provider==null) {
     if(!locationProviderFailShown) L.e("Location provider for COARSE returned null");
     locationProviderFailShown=true;
    } else {
     locationProviderFailShown=false;
     lm.requestLocationUpdates(provider, LocationSettings.LOCATION_UPDATE_INTERVAL/2, 1000, this, bgHandler.getLooper());
     subscribed=true;
     L.d("location_coarse registered");
    }
   }
  }
 }

 public void updateLocationSubscription() {
  if(this.locationChanged.isEmpty()) unSubscribeLocationUpdates();
  else subscribeLocationUpdates(null);
 }

 private void unSubscribeLocationUpdates() {
  boolean changed=false;
  synchronized(this) {
   if(subscribed) {
    lm.removeUpdates(this);
    subscribed=false;
    changed=true;
    L.d("location_coarse unregister");
   }
  }
  if(changed) persistLastLocation();
 }

 /**
  * The comparison and copy happen under the lock, but persistLocation is called outside it with a
  * snapshot. Since equals uses a tolerance, moves within LOCATION_ACCURACY are not persisted.
  */
 public void persistLastLocation() {
  LocationSettings toPersist=null;
  synchronized(this) {
   if(!persistentLocation.equals(location)) {
    persistentLocation.set(location);
    toPersist=new LocationSettings(persistentLocation);
   }
  }
  if(toPersist!=null) persistLocation(toPersist);
 }


 /**
  * The last known fix is used when it is at most 600000 ms old and the update is not forced. A
  * 4-minute-old fix notifies listeners at once. An 11-minute-old fix, no fix, or forceUpdate
  * subscribes for fresh updates instead, even when there are no listeners.
  */
 public void update(boolean forceUpdate) {
  String provider=getLocationProvider();
  Location loc=provider!=null ? lm.getLastKnownLocation(provider) : null;
  if(loc!=null) synchronized(this) { location.set(loc); }
  if(!forceUpdate && (System.currentTimeMillis()-location.lastUpdated)<=LocationSettings.LOCATION_UPDATE_INTERVAL && loc!=null) {
   synchronized(this) { this.location.set(loc); }
   locationChanged.invoke(location);
  } else {
   subscribeLocationUpdates(provider);
  }
 }

 /**
  * This is the live object that background callbacks mutate. Copy it with new
  * LocationSettings(...) to keep a stable value.
  */
 public LocationSettings getLastLocation() {
  return location;
 }

 public void addListener(LocationUpdatedListener listener) {
  this.locationChanged.addListener(listener);
  subscribeLocationUpdates(null);
 }

 public void removeListener(LocationUpdatedListener listener) {
  this.locationChanged.removeListener(listener);
  if(this.locationChanged.isEmpty()) unSubscribeLocationUpdates();
 }


 /**
  * Runs on bgHandler's looper, which was passed to requestLocationUpdates.
  */
 @Override public void onLocationChanged(Location location) {
  synchronized(this) { this.location.set(location); }
  L.d("locationChanged to %s", this.location);
  locationChanged.invoke(this.location);
 }

 protected abstract void persistLocation(LocationSettings location);

 protected abstract LocationSettings restoreLocation();

 @Override public void onProviderDisabled(String provider) {
  L.d("provDisabled %s", provider);
 }

 @Override public void onProviderEnabled(String provider) {
  L.d("provEnabled %s", provider);
 }

 @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
