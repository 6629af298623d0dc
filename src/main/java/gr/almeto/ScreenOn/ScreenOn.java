/*
 * Runs the main screen. It lists the installed apps plus two fixed conditions, a call and
 * charging, each with a checkbox whose state is read from DatabaseScreenOn. A separate checkbox,
 * saved in shared preferences, starts or stops ScreenOnService. onCreate first reconciles that
 * saved choice with whether the service is actually running, then loads the list on a background
 * thread and fills the adapter on the UI thread. A status-bar notification mirrors the service
 * state and is gated by a second saved preference that the options menu toggles. The database is
 * opened in onCreate and onResume and closed in onPause, so database calls belong between those
 * points.
 */
package gr.almeto.ScreenOn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;

public class ScreenOn extends ListActivity {
	private static final String TAG = "ScreenOn";
	/**
	 * Holds every list row. loadApplicationsList adds the rows once, and the Uncheck All menu item
	 * clears their checked flags in place.
	 */
	private TestList1ItemAdapter adapter1;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	ProgressDialog waitingDialog;
	NotificationManager nm;
	/**
	 * Set by the loader thread and reset to null once the rows are built, so it holds data only
	 * while a load is in progress.
	 */
	private static ArrayList<PInfo> installedApps;
	/**
	 * Static and public, so other code can reach the same instance; this activity opens it in
	 * onCreate and onResume and closes it in onPause.
	 */
	public static DatabaseScreenOn dataBase;
	private Button helpButton;
	private CheckBox serviceStart;
	private boolean running = true;
	
	/**
	 * Key for whether the user wants the service on. ScreenOnService reads the same key with a
	 * default of true, while this class defaults to false.
	 */
	private static final String SERVICERUN = "ScreenOnSERVICERUN";
	private static final String SHOWNOTIF = "showNotification";
	/**
	 * The saved choice of whether to show the notification at all; showNotification below only
	 * records whether the last call was show or hide.
	 */
	private boolean showNotificationPreference = true;
	private boolean showNotification = true;
	
	public static com.Localytics.android.LocalyticsSession localyticsSession;
	
	MenuItem UncheckItem;
	MenuItem ShowNotItem;
	MenuItem helpItem;
	MenuItem donateItem;
	MenuItem ExitItem;
	
	private UpdateCheck updateCheck;
	
	/**
	 * The same id is passed to notify and to cancel, so notificationHide removes exactly the
	 * notification that notificationShow posted.
	 */
	int notificationRef = 133152; 
	
	/**
	 * Item ids passed to menu.add and matched in the switch in onOptionsItemSelected; each must be
	 * distinct.
	 */
	private final int UncheckAll = 1;
	private final int SHOWNOTMENU = 2;
	private final int HELP = 3;
	private final int DONATE = 4;
	private final int EXIT = 5;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);    
         
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        
        localyticsSession = new com.Localytics.android.LocalyticsSession(getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY"); // Localytics Java reference.
        localyticsSession.open();
        localyticsSession.upload();
        
        // The editor is kept in a field because the service checkbox listener and the menu handler
        // commit through it later.
        editor = preferences.edit();
        boolean  startService   =   true; 
        showNotificationPreference = preferences.getBoolean(SHOWNOTIF, true);
        showNotification = showNotificationPreference;
        // The initial true is overwritten here by the saved value, which defaults to false on a
        // first launch.
        startService = preferences.getBoolean(SERVICERUN, false);
        
        // This local shadows the running field and holds whether the service is alive now, not
        // whether the activity is in the foreground.
        boolean running = ApplicationInfo.getifServiceIsRunning(ScreenOn.this);
        
        dataBase = new DatabaseScreenOn(this);
        dataBase.open();
        
        // If the saved choice is on and the service is stopped, it is started and the notification
        // is posted. If the choice is off and the service is running, it is stopped and the
        // notification is removed. When the two already agree, nothing is done.
        if (startService && !running) {
        	startService(new Intent (ScreenOn.this, ScreenOnService.class));
        	notificationShow();
        } else if(!startService && running) {
        	stopService(new Intent (ScreenOn.this, ScreenOnService.class));
        	notificationHide();
        }
        
        // The first-run dialog appears only while a network is connected, and the flag is cleared
        // only in that case. An offline first launch therefore leaves the flag set, and the dialog
        // is offered again on a later launch.
        boolean firstTime = preferences.getBoolean("firstTime", true);
        if (firstTime && isConnected(ScreenOn.this)) {
        	SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstTime", false);
            editor.commit();
            customDialog(getString(R.string.appautosettings), "App Auto Settings");
        }
         
        updateCheck = new UpdateCheck(ScreenOn.this);
        updateCheck.start();
        
        // The adapter must exist before loadApplicationsList runs, because that method's UI-thread
        // step adds rows to it.
        adapter1 = new TestList1ItemAdapter(this);
        loadApplicationsList();

        serviceStart = (CheckBox) findViewById(R.id.CheckBox01);
        // The saved value is applied before the listener is attached, so restoring it does not
        // start or stop the service a second time.
        serviceStart.setChecked(startService);
        serviceStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					startService(new Intent (ScreenOn.this, ScreenOnService.class));
					  	notificationShow();
		        } else {
		        	stopService(new Intent (ScreenOn.this, ScreenOnService.class));
		        	notificationHide();
		        } 
		        // The new choice is committed after the service call, so the next onCreate
		        // reconciles the service against it.
		        editor.putBoolean(SERVICERUN, isChecked).commit();
				
			}
        	
        });
        
        helpButton = (Button) findViewById(R.id.Button01);
        helpButton.setText("Help me!");
        
        helpButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				localyticsSession.tagEvent("clickHelpButton");
				showHelpDialog();
			}
        });
    }
    
    /**
     * Returns true only when there is an active network in the CONNECTED state. A missing network,
     * or a NullPointerException while querying, gives false.
     */
    public static boolean  isConnected(Activity act) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo;
        
        try {
            netInfo = connectivityManager.getActiveNetworkInfo();
        } catch (NullPointerException e) {
            return connected;
        }
        if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {connected = true;}
        return connected;
    }

    
    private void showHelpDialog() {
    	// Posted through runOnUiThread so it can be called from any thread; the dialog's only
    	// button is Close, which has no listener and just dismisses it.
    	this.runOnUiThread(new Runnable() {
 			public void run() {
 				AlertDialog.Builder alert = new AlertDialog.Builder(ScreenOn.this);
 				alert.setTitle(getString(R.string.app_name)); 
 				alert.setIcon(R.drawable.icon);
 				alert.setMessage("This application will keep the screen on, when an application of those you have selected in the list is running. " +
 						"It periodically checks to find if the application is running and locks the screen not to sleep. " +
 						"When the application stops, the lock goes off.\n\n" +
 						"To remove the notification icon, simple press the menu key and uncheck the show notification box.\n\n" +
 						"If you have any question, found a bug or you have any kind of feedback, do not hesitate to send an email to support@screenon.example");
 				alert.setNegativeButton("Close", null); 
 				alert.show();
 			}
        	});
    }
    
    @Override
    public void onResume() {
      super.onResume();
      // The field is true while the activity is in the foreground and is set back to false in
      // onPause.
      running = true;
      localyticsSession.open();
      dataBase.open();
    }

    @Override
	public void onPause() {
		localyticsSession.close();
		running = false;
		// The database is closed here and opened again in onResume.
		dataBase.close();
		super.onPause();
	}
    
    /**
     * Shows a progress dialog and collects the installed apps on a new thread. It then returns to
     * the UI thread to build the rows: two fixed entries first, then one row per app. Finally it
     * attaches the adapter and dismisses the dialog.
     */
    private void loadApplicationsList() { 
	        	this.runOnUiThread(new Runnable() {
	    			public void run() {
	    				waitingDialog = ProgressDialog.show(ScreenOn.this, getString(R.string.app_name), "Please wait while loading application list..." );
	    			}});
	    		
	    		new Thread() {
			        public void run() {
			        	installedApps = ApplicationInfo.getInstalledApps(ScreenOn.this);
			        	
			        		final ArrayList <PInfo> apps = installedApps;
			        	
			        	ScreenOn.this.runOnUiThread(new Runnable() {
			    			public void run() {
			    				
			    				// The two fixed rows use their label as the database key.
			    				// ScreenOnService compares the saved names against these exact
			    				// strings to detect a call or charging.
			    				TestList1Item item1 = new TestList1Item();
			    				item1.setText1("An Active Call");
			    				item1.setText2("An Active Call");  
			    				item1.setIconLeft(ScreenOn.this.getResources().getDrawable(android.R.drawable.sym_call_incoming));
			    				item1.setChecked(isAppNameChecked("An Active Call"));
			    				adapter1.addItem(item1); 
			    				
			    				TestList1Item item2 = new TestList1Item();
			    				item2.setText1("On Charge");
			    				item2.setText2("On Charge");
			    				item2.setIconLeft(ScreenOn.this.getResources().getDrawable(R.drawable.laptopcharge));
			    				item2.setChecked(isAppNameChecked("On Charge"));
			    				adapter1.addItem(item2); 
			    				
			    				// For app rows the checked state is looked up by package name,
			    				// which is also stored as text2. Relabelling a row, as is done for
			    				// Camera, does not change which saved entry it matches.
			    				for (PInfo app: apps) { 
			    						TestList1Item item = new TestList1Item();
			    						item.setText1(app.getAppname());  
			    						if (app.getAppname().equals("Camera")) {
			    							item.setText1("Camera - Gallery");
			    						} 
			    						item.setText2(app.getPname());
			    						item.setIconLeft(app.getIcon());
			    						item.setChecked(isAppNameChecked(app.getPname()));
			    						adapter1.addItem(item);  
			    					}
			    					
			    					// The adapter is attached only after every row has been added,
			    					// so the list is drawn complete in a single pass.
			    					getListView().setAdapter(adapter1);
			    					
			    					try {
			    						// Dismissal is wrapped so that a failure there does not
			    						// stop installedApps from being cleared below.
			    						if (waitingDialog != null) {waitingDialog.dismiss();}
			    					} catch (Exception e) {
			    						e.printStackTrace();
			    					}
			    					installedApps = null;
			    				}});
			           }}.start();
    	}
    
    /**
     * True when DatabaseScreenOn has an entry for this key; the keys are package names for apps
     * and labels for the two fixed rows.
     */
    private boolean isAppNameChecked(String appName) {
    	return dataBase.getSpecificApplicationsName(appName);
    }
    
    /**
     * Marks the service as shown even when the preference hides the notification; only the
     * preference decides whether anything is posted. Tapping the notification reopens this
     * activity, and the NotificationManager is fetched lazily on first use.
     */
    public void notificationShow() {
    	showNotification = true;
        if (showNotificationPreference) {
        	if (nm == null) {nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);}
			Notification notif = new Notification(R.drawable.icon, "ScreenOn is Active", System.currentTimeMillis());
			Intent notifyIntent =new Intent(ScreenOn.this, ScreenOn.class);
			PendingIntent launchIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);
			notif.setLatestEventInfo(getApplicationContext(), "ScreenOn" , "Click here to edit the applications!",launchIntent);
			nm.notify(notificationRef, notif);
        }
    }

    /**
     * Cancels unconditionally; the preference gates only the showing side.
     */
    public void notificationHide() {
    	showNotification = false;
    	if (nm == null) {nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);}
    	nm.cancel(notificationRef);
    }

    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
    	super.onCreateOptionsMenu(menu);
        UncheckItem = menu.add(0, UncheckAll, 0, "Uncheck All");
        ShowNotItem = menu.add(0, SHOWNOTMENU, 0, "Show Notification");
        helpItem = menu.add(0, HELP, 0, "Help");
        donateItem = menu.add(0, DONATE, 0, "App Auto Settings");
        ExitItem = menu.add(0, EXIT, 0, "Exit");
 
        UncheckItem.setIcon(android.R.drawable.button_onoff_indicator_off);
        // When the menu is first built, the toggle's icon reflects the saved preference;
        // onOptionsItemSelected swaps the icon afterwards.
        if (showNotificationPreference) {
        	ShowNotItem.setIcon(android.R.drawable.button_onoff_indicator_on);
        } else {
        	ShowNotItem.setIcon(android.R.drawable.button_onoff_indicator_off);
        }
         helpItem.setIcon(android.R.drawable.ic_menu_info_details);
        donateItem.setIcon(R.drawable.appaaicon);
        ExitItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
        return true;
    } 
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
    	super.onOptionsItemSelected(item);
        boolean retbool = true;
        switch (item.getItemId()) {
            // Clears the checks both in the rows and in the database, where deleteALLTitles
            // removes every saved name. The adapter is then reattached and notified so the
            // checkboxes redraw.
            case UncheckAll: 
            	for (int i=0; i<adapter1.getCount(); i++) {
            		adapter1.getItemRef(i).setChecked(false);
            	}
            	dataBase.deleteALLTitles();
            	this.getListView().setAdapter(adapter1);
            	adapter1.notifyDataSetChanged();
                break; 
            case SHOWNOTMENU:
            	
            	// Flips the saved preference, updates the icon and commits before showing or
            	// hiding. For example, with the preference true, the icon turns off, false is
            	// saved and the notification is cancelled.
            	if (showNotificationPreference) {
            		ShowNotItem.setIcon(android.R.drawable.button_onoff_indicator_off);
            		showNotificationPreference = false;
            		editor.putBoolean(SHOWNOTIF, false).commit();
            		notificationHide();
            	} else {
            		ShowNotItem.setIcon(android.R.drawable.button_onoff_indicator_on);
            		showNotificationPreference = true;
            		editor.putBoolean(SHOWNOTIF, true).commit();
            		notificationShow();
            	}
            	
                break; 
            case HELP:
            	showHelpDialog();
            	break;
            case DONATE:
				customDialog(getString(R.string.appautosettings), "App Auto Settings");
				break;
            // After finish() returns, control falls through into default, so selecting this item
            // makes the method return false.
            case EXIT:
            	finish();
            default: retbool = false; 
        } 
        return retbool; 
    }
    
    @Override
    public void onDestroy() {
		// Sends the recorded analytics events on destroy; the session itself is closed in onPause.
		localyticsSession.upload();
		super.onDestroy();
	}
    
    /**
     * Builds a dialog with a centred 20dip title and one neutral button that opens a store page
     * through ACTION_VIEW. Any exception while starting that activity is ignored.
     */
    public void customDialog(final String message, final String titleText) {
     	this.runOnUiThread(new Runnable() {
 			public void run() {
 				try {
 					TextView title = new TextView(ScreenOn.this);
 	               	title.setGravity(Gravity.CENTER_HORIZONTAL);
 	               	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
 	               	title.setText(titleText);
 	               	
 	               	AlertDialog.Builder builder = new AlertDialog.Builder(ScreenOn.this);
 	               	builder.setIcon(R.drawable.appaaicon)
 	               	.setMessage(message)
 				       .setCustomTitle(title)
 				       .setCancelable(false)
 				       .setNeutralButton("App Auto Settings", new DialogInterface.OnClickListener() {
 				           public void onClick(DialogInterface dialog, int id) {
 				        	  try {
 				        		 Intent browserIntent = 
						        		 new Intent(Intent.ACTION_VIEW, 
						        		 Uri.parse("https://market.android.com/details?id=com.pinapps.AppAutoSettings"));
						        		 startActivity(browserIntent);
 				        	  } catch (Exception e) {}
 				           }
 				       });
 			       
 				       AlertDialog alert = builder.create();
 				       // This is applied to the created dialog after builder.setCancelable(false),
 				       // so this later setting is the one in effect and Back can close the dialog.
 				       alert.setCancelable(true);
 				       alert.show();

 				 } catch (Exception e) {
 					 e.printStackTrace();
 				 }
 			}
      	});
     }
}
