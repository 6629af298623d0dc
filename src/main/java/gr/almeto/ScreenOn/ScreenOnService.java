/*
 * Runs as a started, unbound service and, on a fixed-rate timer, decides whether to hold a
 * screen-bright wake lock. It holds the lock while a name saved in DatabaseScreenOn matches a
 * running app, or while a fixed entry matches a call that is active or ringing, or charging. The
 * charging state comes from a battery receiver that startService registers and stopService
 * unregisters. Polling starts only when the SERVICERUN preference is true, and
 * serviceThreadStarted keeps startService from scheduling a second timer while one is active.
 * stopService cancels the timer and releases the lock.
 */
package gr.almeto.ScreenOn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenOnService extends Service
{
  private static final String TAG = "ScreenOnService";
  /**
   * Static and volatile so that writes from the main thread and reads from the timer thread see
   * the same value.
   */
  private static volatile boolean serviceRunning = false;
  /**
   * True while a polling timer is scheduled; startService creates a timer only when this is false,
   * and stopService clears it.
   */
  private static volatile boolean serviceThreadStarted = false;
  /**
   * Poll period in milliseconds; onCreate replaces it with a value derived from the system
   * screen-off timeout before any timer is scheduled.
   */
  private static  long UPDATE_INTERVAL = 30000;
  private static final long UPDATE_DELAY = 5000;
  private Timer timer;
  private static DatabaseScreenOn dataBase;
  private static final String SERVICERUN = "ScreenOnSERVICERUN";
  private static ApplicationInfo applicationInfo;
  /**
   * Written by the battery receiver and read by getMatchFound on the timer thread.
   */
  private static boolean batteryCharging = false;
 
  /**
   * Created lazily by setAllNotNull and shared by every acquire and release call.
   */
  private static PowerManager.WakeLock wakeLock;
  private static PowerManager powerManager;
  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;
  
  /**
   * Opens the database only for the read and closes it straight after. If the read fails, the list
   * is treated as empty, so the tick simply finds no match and the timer keeps running.
   */
  private boolean getMatchFound() {
	  if (applicationInfo == null) {applicationInfo = new ApplicationInfo(ScreenOnService.this);}
	  if (dataBase == null) {dataBase = new DatabaseScreenOn(ScreenOnService.this);}
	  
	  ArrayList <String> allowedAppsNames = null;
	  try {
		  dataBase.open();
		  allowedAppsNames = dataBase.getAllApplicationsNames(); 
		  dataBase.close();
	  } catch (Exception e) {
		 e.printStackTrace();
	  }
	  
	  if (allowedAppsNames == null) {allowedAppsNames = new ArrayList<String>();}
	  ArrayList <String> runningAppsNames= applicationInfo.getRunningAppsNames();
	  
	  // If the telephony lookup throws, callState keeps this initial value, which equals neither
	  // of the two call states tested below.
	  int callState = 24;
	  try {
		  TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	      callState = telephonyManager.getCallState();
	      Log.i("ScreenOn", "Call state value: " + String.valueOf(callState));
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  
	  if (runningAppsNames != null && allowedAppsNames != null) {
		  // The call and charging checks sit inside the loop over running apps, so they are tested
		  // only when getRunningAppsNames returns at least one name. The first matching pair
		  // returns true; for example, saved names of just "On Charge" with batteryCharging true
		  // return true on the first pass.
		  for (int i=0; i<runningAppsNames.size(); i++) {
			  for (int y=0; y<allowedAppsNames.size(); y++) {
				  if (callState == TelephonyManager.CALL_STATE_OFFHOOK && allowedAppsNames.get(y).equals("An Active Call")) {
					  return true;
				  } else if (callState == TelephonyManager.CALL_STATE_RINGING && allowedAppsNames.get(y).equals("An Active Call")) {
					  return true;
				  } else if (batteryCharging && allowedAppsNames.get(y).equals("On Charge")) {
					  Log.i("Screen On", "Battery Charging, set Screen On");
					  return true;
				  } else if (runningAppsNames.get(i).equals(allowedAppsNames.get(y)))
					  return true;
			  }
		  }
	  } 
	  
	 
	  return false;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public void onCreate() {
	  super.onCreate();
	  
	  // The interval is the system screen-off timeout minus 10 ms, for example 30000 → 29990,
	  // which is slightly shorter than the timeout. A result under 10 becomes 5.
	  UPDATE_INTERVAL = Long.parseLong(Settings.System.getString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT)) - 10;
		 if (UPDATE_INTERVAL < 10) {
			UPDATE_INTERVAL = 5;
		 }
		  
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        editor = preferences.edit();
	        // Unlike the activity, the service defaults to true when the preference has never been
	        // saved.
	        boolean  startService = preferences.getBoolean(SERVICERUN, true);
	       
	        if(startService) {
	        	startService();
	        }
  }

  @Override
  public void onStart(Intent intent, int startId) {  
	  super.onStart(intent, startId);
	  
	  preferences = PreferenceManager.getDefaultSharedPreferences(this);
      editor = preferences.edit();
      boolean startService = preferences.getBoolean(SERVICERUN, true);
      
	  // A repeated start request does nothing while a timer is already scheduled.
	  if (startService && !serviceThreadStarted) {
			  startService();
	  }
	
  }

  @Override
  public void onDestroy()
  {
	  stopService();
	  super.onDestroy();
	  Log.i(TAG, "Service onDestroy");
  }
  
  private void startService()
  {
	  serviceRunning = true;
	  
		IntentFilter battFilter = new IntentFilter();
		battFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBroadcastReceiver, battFilter);
	  
	// A timer is created only when none is scheduled, while the battery receiver is registered on
	// every call.
	if (serviceThreadStarted) {
		Log.i(getClass().getSimpleName(), "Service is not started, Starting Service!!!");
	} else {
		Log.i(getClass().getSimpleName(), "Service is already started!!!");
		
		// Polling begins after UPDATE_DELAY on the timer's thread, so the main thread is not held.
		timer = new Timer();
		// Each tick recomputes the match and then acquires or releases the lock. Both calls are
		// guarded by isHeld, so repeated ticks with the same result change nothing.
		timer.scheduleAtFixedRate(new TimerTask() {           
			public void run() {  
				
				boolean found = getMatchFound();
					Log.i(TAG, "Service Running! application found: " + String.valueOf(found));
					
					if (found) {
						setScreenLockON();  
					} else {
						setScreenLockOFF();
					}
			}
		}, UPDATE_DELAY, UPDATE_INTERVAL);
		serviceThreadStarted = true;
		
	} 
   }
  
  private void stopService()
  {
	  serviceRunning = false;
	  
	  // Clearing serviceThreadStarted after the cancel lets a later startService schedule a fresh
	  // timer; the lock is then released so the screen can sleep again.
	  if (timer != null) {
		  timer.cancel();
		  timer.purge();
	  }
	  serviceThreadStarted = false;
	  
	  setScreenLockOFF();
	  
	try {
		// unregisterReceiver throws if the receiver is not registered, so that case is caught and
		// only logged.
		unregisterReceiver(mBroadcastReceiver);
	} catch (Exception e) {
		e.printStackTrace();
	}
	    
    Log.i(getClass().getSimpleName(), "stopService!!!");
  }
  
  /**
   * Acquire and release both go through setAllNotNull first, so the lock exists before isHeld is
   * called.
   */
  private void setScreenLockON() {
	  setAllNotNull();
	  try{
		  if (!wakeLock.isHeld()) {
			  Log.i(getClass().getSimpleName(), "SCREEN LOCK ACQUIRED");
			  wakeLock.acquire();  
		  }
	  } catch(Exception e){}
	  
  }
  
  private void setScreenLockOFF() {
	  setAllNotNull();
	  try{
		  if (wakeLock.isHeld()) {
			  Log.i(getClass().getSimpleName(), "SCREEN LOCK RELEASED");
			  wakeLock.release();
		  }
	  }catch(Exception e){}
   		 
  }
  
  private void setAllNotNull() {
	  if (powerManager == null) {
		  powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	  } 
	  
	  if (wakeLock == null) {
		  // The wake lock is created once from the cached PowerManager and reused for every later
		  // acquire and release.
		  wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "atag"); 
	  }
  }
  
  
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// CHARGING and FULL count as charging, while DISCHARGING, NOT_CHARGING and UNKNOWN
				// do not. Any other value, including the default 0 when the extra is missing,
				// leaves the flag unchanged.
				int status =intent.getIntExtra("status", 0); 
				switch(status) { 
					case BatteryManager.BATTERY_STATUS_CHARGING:
						batteryCharging = true;
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING: 
						batteryCharging = false;
						break;
					case BatteryManager.BATTERY_STATUS_FULL:  
						batteryCharging = true;
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						batteryCharging = false;
						break;
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
						batteryCharging = false;
						break;
				}
			}
		}  
  };
  
  
}
