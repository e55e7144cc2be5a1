/*
 * Builds the shared navigation drawer for screens that extend this activity. onCreate themes the
 * activity, inflates the drawer layout and wires each menu row to an action: another activity, CSV
 * export or import, a backup or restore dialog, settings or help. It then inserts the subclass's
 * content layout under the drawer. Storage operations check the write permission first; when it is
 * missing they record a PendingPermissionAction and request it, and onRequestPermissionsResult
 * replays that action once it is granted. Backup and restore report their outcome by sending
 * action intents through localBroadcastManager to the private receiver registered in onCreate,
 * which shows a toast and, after a restore, restarts the app.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base Drawer Fragment Class
 * 
 */
public class BaseDrawerFragmentActivity extends BaseFragmentActivity {
		
	// Toast
	protected Toast toast;
	
	/**
	 * Stays null whenever drawerEnabled was false at onCreate, which is why every drawer helper
	 * below checks it before use.
	 */
	private DrawerLayout drawerLayout;
	/**
	 * The panel passed to openDrawer in OpenDrawable; it is assigned only in the drawer-enabled branch of
	 * onCreate.
	 */
	private LinearLayout drawerContentLayout;
	/**
	 * Exposed to subclasses and assigned in onCreate, so these stay null before then or when the
	 * drawer is disabled.
	 */
	protected LinearLayout connectionInfoLayout, wifiScanLayout, networkToolsLayout;
	
	/**
	 * Layout resource inflated at the end of onCreate and placed as the drawer layout's first
	 * child; a subclass must call setContentLayoutId before this class's onCreate runs, or the
	 * default 0 is what gets inflated.
	 */
	private int contentLayoutId;		
	
	// Busy flag
	protected boolean busy = false;
    
    /**
     * Used for every storage permission request; as a final field with a constant initializer it
     * is a compile-time constant, which lets onRequestPermissionsResult use it as a case label. It
     * shares the value 1 with the import request code, but the two arrive through different
     * callbacks.
     */
    private final int permissionRequestCode = 1;

    /**
     * Records which storage operation was blocked by a missing permission, so
     * onRequestPermissionsResult knows what to run after the user answers.
     */
    enum PendingPermissionAction {
        None,
        Import,
        Export,
        Backup,
        Restore
    }

    /**
     * Written just before each permission request, replacing any earlier value, so only the most
     * recently blocked action is replayed.
     */
    private PendingPermissionAction pendingAction = PendingPermissionAction.None;
	
    // Backup / Restore Broadcast Receiver
    public static LocalBroadcastManager localBroadcastManager;	
    private BaseDrawerFragmentReceiver receiver;
    /**
     * These four action strings are both sent by the backup and restore paths and listed in the
     * receiver's filter in onCreate; changing one in only one place would mean its toast never
     * appears.
     */
    private final String backupSuccessAction  = "com.tools.netgel.netx.ACTION_BACKUP_SUCCESS";
    private final String backupFailAction     = "com.tools.netgel.netx.ACTION_BACKUP_FAIL";
    private final String restoreSuccessAction = "com.tools.netgel.netx.ACTION_RESTORE_SUCCESS";
    private final String restoreFailAction    = "com.tools.netgel.netx.ACTION_RESTORE_FAIL";
    /**
     * Public and static so other code can send it; the receiver answers it by calling restartApp.
     */
    public static String restartAction = "com.tools.netgel.netx.ACTION_RESTART";
    	
    /**
     * Read once in onCreate; a subclass that wants no drawer must set it false before calling
     * super.onCreate, after which the drawer fields stay null.
     */
    protected boolean drawerEnabled = true;
	    
    /**
     *  Show app rater dialog
     */  
    private void showRaterDialog(final Context context, final SharedPreferences.Editor editor, ThemeColors themeColors) {
        // Builds a fresh untitled dialog on every call; each of the three text rows ends by
        // dismissing it, and only No writes a preference.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_rater);
        
		// Main background layout
	    LinearLayout mainLinearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
	    mainLinearLayout.setBackgroundColor(themeColors.backgroundColor);
		   
	    // Title layout
	    LinearLayout titleLinearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
	    titleLinearLayout.setBackgroundColor(themeColors.colorSelected);
	    	    
	    // Description
	    TextView descriptionTextView = (TextView) dialog.findViewById(R.id.textViewDescription);
	    descriptionTextView.setTextColor(themeColors.textColorMuted);
	    
	    // Rate
        TextView rateTextView = (TextView) dialog.findViewById(R.id.textViewRate);
        rateTextView.setTextColor(themeColors.textColor);
        rateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts an ACTION_VIEW intent on a market URI, then closes the prompt without
                // marking it done, so it can appear again on a later qualifying launch.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tools.netgel.netx")));
                dialog.dismiss();
            }
        });	    
        
	    // No
        TextView noTextView = (TextView) dialog.findViewById(R.id.textViewNo);
        noTextView.setTextColor(themeColors.textColor);
        noTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editor is the one opened in rateAppIfNeeded; commit writes dontshowagain
                // synchronously, so the next launch skips the whole rating check.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });	    
        
	    // Reminder
        TextView remindTextView = (TextView) dialog.findViewById(R.id.textViewReminder);
        remindTextView.setTextColor(themeColors.textColor);
        remindTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Reminder only dismisses, leaving launch_count and the first-launch date
            	// untouched, so the prompt returns on the very next launch.
            	dialog.dismiss();
            }
        });
        
        dialog.show();                
    }
    
    /**
     *  App rater
     */
    private void rateAppIfNeeded(Context context, ThemeColors themeColors) {
    	// All rating state lives in the apprater preference file: dontshowagain, launch_count and
    	// date_firstlaunch.
    	SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (!prefs.getBoolean("dontshowagain", false)) { 
        	SharedPreferences.Editor editor = prefs.edit();
            
            // Increment launch counter
            long launchCount = prefs.getLong("launch_count", 0) + 1;
            // The count rises on every launch until No is chosen; once both thresholds are met,
            // the dialog shows on each later launch.
            editor.putLong("launch_count", launchCount);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // Zero means no date was recorded, so the first launch stamps the current time and
            // later launches reuse it.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }
            
            long daysUntilPrompt = 3;
            long launchesUntilPrompt = 3;

            // Wait at least n days before opening
            if (launchCount >= launchesUntilPrompt) {
                // Both limits are long, so the product is computed in long: 3 × 24 × 60 × 60 ×
                // 1000 = 259,200,000 ms, or three days. Example: with the first launch at time T,
                // a third launch at T plus two days fails this check, and a fourth launch at T
                // plus three days passes and shows the dialog.
                if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                	showRaterDialog(context, editor, themeColors);
                }
            }
            // apply runs after the dialog is shown but before any button is pressed, since show
            // does not block; a later No click then commits its own change on the same editor.
            editor.apply();                
        }
    }      
    
    /**
     * Show backup dialog
     */
    private void showBackupDialog(final View view) {
    	// Any failure while building or showing the dialog is caught and logged here; the backup
    	// itself runs later on its own thread with a separate catch.
    	try {		    		    	
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);	
		    
		    // Set title manually so font color can be themed
		    TextView titleTextView = new TextView(this);
		    titleTextView.setText(R.string.database_backup_message);

		    titleTextView.setTextSize(14);
		    titleTextView.setTextColor(themeColors.textColorMuted);
		    titleTextView.setPadding(70, 70, 70, 0);
		    titleTextView.setGravity(Gravity.FILL);		           
		    alertDialogBuilder.setCustomTitle(titleTextView);
		    	    
		    // Do not set message as we are providing title in custom format above
		    
		    alertDialogBuilder.setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
		        // The work is handed to a new thread and the dialog is dismissed at once, so the
		        // result is only reported later through a broadcast.
		        public void onClick(DialogInterface dialog, int id) {
		        	// Run backup in a background thread
		        	new Thread() {
		        		public void run() {		
		    		    	try {
		    		    		// Check for storage permission
		    		    		if (hasStoragePermission() == true) {	    		    		
		    			        	// backupDatabase returns a boolean outcome. Either way an
		    			        	// intent with the matching action goes to
		    			        	// localBroadcastManager, and the receiver registered in
		    			        	// onCreate turns it into a toast.
		    			        	if (databaseHelper.backupDatabase(view.getContext())) {
		    			        		Intent intent = new Intent(backupSuccessAction);
		    			        	    localBroadcastManager.sendBroadcast(intent);    	    	        		
		    			        	} else {
		    			        		Intent intent = new Intent(backupFailAction);
		    			        	    localBroadcastManager.sendBroadcast(intent);    	    	        		
		    			        	}
		    		    		} else {
		    		    			// The action is remembered before asking, so
		    		    			// onRequestPermissionsResult can run the backup once the
		    		    			// permission is granted.
		    		    			pendingAction = PendingPermissionAction.Backup;
		    		                // Request the Storage permission
		    		                requestStoragePermission();
		    		    		}
		    		    	} catch (Exception e) {
		    		    		e.printStackTrace();
		    		    	}
		        		}
		        	}.start();		            			            	
		            dialog.dismiss();
		        }
		    });		    
		    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {	
		            dialog.dismiss();
		        }
		    });		    
		    // The window background and button colours are applied to the built dialog; the
		    // buttons are fetched after show and null-checked before their text colour is set.
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    if (alertDialog.getWindow() != null) {    	    	
		    	alertDialog.getWindow().setBackgroundDrawableResource(themeColors.dialogBackgroundResource);
		    }   
		    alertDialog.show();  
			
			Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setTextColor(themeColors.textColor);		    				
			}						
			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setTextColor(themeColors.textColor);		    				
			}	    	
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.log("BaseDrawerFragmentActivity.showAlertDialogDatabaseBackupToSD", e.getMessage());
		}
    }
    
    /**
     * Show restore dialog
     */
    private void showRestoreDialog(final View view) {
    	// Mirrors showBackupDialog, with restoreDatabase and the restore actions in place of the
    	// backup ones.
    	try {		    		    	
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);	
		    // Set title manually so font color can be themed
		    TextView titleTextView = new TextView(this);
		    titleTextView.setText(R.string.database_restore_message);

		    titleTextView.setTextSize(14);
		    titleTextView.setTextColor(themeColors.textColorMuted);
		    titleTextView.setPadding(70, 70, 70, 0);
		    titleTextView.setGravity(Gravity.FILL);		           
		    alertDialogBuilder.setCustomTitle(titleTextView);		    	    
		    // Do not set message as we are providing title in custom format above
		    alertDialogBuilder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	// As with backup, the thread does the work and the dialog closes without
		        	// waiting for it.
		        	new Thread() {
		        		public void run() {		
		    		    	try {
		    		    		// Check for storage permission
		    		    		if (hasStoragePermission() == true) {	    		    		
		    			        	// A successful restore is broadcast with restoreSuccessAction,
		    			        	// whose receiver branch also calls restartApp.
		    			        	if (databaseHelper.restoreDatabase(view.getContext())) {
		    			        		Intent intent = new Intent(restoreSuccessAction);
		    			        	    localBroadcastManager.sendBroadcast(intent);
		    			        	} else {
		    			        		Intent intent = new Intent(restoreFailAction);
		    			        	    localBroadcastManager.sendBroadcast(intent);    	    	        		
		    			        	}	
		    		    		} else {
	    		    				// Records Restore so the permission callback repeats the
	    		    				// restore once access is granted.
	    		    				pendingAction = PendingPermissionAction.Restore;
	    		    				// Request the Storage permission
	    		    				requestStoragePermission();		    		
		    		    		}
		    		    	} catch (Exception e) {
		    		    		e.printStackTrace();
		    		    	}
		        		}
		        	}.start();		            
		            dialog.dismiss();
		        }
		    });		    
		    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {	
		            dialog.dismiss();
		        }
		    });		    
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    if (alertDialog.getWindow() != null) {    	    	
		    	alertDialog.getWindow().setBackgroundDrawableResource(themeColors.dialogBackgroundResource);
		    }    	    
		    alertDialog.show();  
			
			Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setTextColor(themeColors.textColor);		    				
			}						
			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setTextColor(themeColors.textColor);		    				
			}	    	
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.log("BaseDrawerFragmentActivity.showAlertDialogDatabaseRestoreFromSD", e.getMessage());
		}
    }
    
    /** 
     * Check for storage permission
     */
    private boolean hasStoragePermission() {
        // Checks only WRITE_EXTERNAL_STORAGE; every export, import, backup and restore path goes
        // through this test.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     *  Ask for storage permission
     */
    private void requestStoragePermission() {
        // The answer arrives asynchronously in onRequestPermissionsResult, tagged with
        // permissionRequestCode.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestCode);
    }
	
	/**
	 * Button click handler to open drawer
	 */
	public void OpenDrawable(View view) {
		// Add a delay and then open the drawer		  
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Null-checked because drawerLayout is never set when drawerEnabled was false.
				if (drawerLayout != null) {
					drawerLayout.openDrawer(drawerContentLayout);
				}	
				
				try {
					// The soft keyboard is hidden only when some view holds focus, since that
					// view's window token is needed for the call.
					InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
						if (getCurrentFocus() != null)
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FileLogger.log("BaseDrawerFragmentActivity.OpenDrawable.run", e.getMessage());
				}					
			}
		};
		// The Handler is created on the thread that calls this click handler, so the runnable runs
		// there about 200 ms later.
		new Handler().postDelayed(runnable, 200);		
	}	
	
	/**
	 * Setup drawer toggle
	 */
	protected void setupDrawerToggle(final CustomSpinnerWithClick spinner) {
		// Does nothing when drawerLayout is null, which includes any call made before onCreate has
		// set it up. The listener's onDrawerOpened disables the spinner and its onDrawerClosed re-enables it.
		if (drawerLayout != null) {				
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.network_description, R.string.network_description) {											
				@Override
				public void onDrawerOpened(View view) {
					spinner.setEnabled(false);		
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					spinner.setEnabled(true);
				}	
			};		

			// Set the drawer toggle as the DrawerListener
			drawerLayout.addDrawerListener(toggle);
		} 
	}
	
	/**
	 * Set content layout id
	 */
	protected void setContentLayoutId(int value) {
		// Set content layout id
		contentLayoutId = value;
	}
	
	/**
	 * Unlock drawer
	 */
	protected void unlockDrawer() {
		// LOCK_MODE_UNLOCKED lets the drawer be opened again after lockDrawer.
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);	
		}	
	}
	
	/**
	 * Lock drawer
	 */
	protected void lockDrawer() {
		// LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops the user opening it until
		// unlockDrawer is called.
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	
	/**
	 * Close drawer
	 */
	protected void closeDrawer() {
		// This is the same closeDrawers call that the menu rows make before leaving the screen.
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();	
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Only request code 1, the import started through the file explorer, is handled; other
		// codes are left to the superclass call above.
		switch (requestCode) { 
		case 1: // Import CSV
			if (resultCode == Activity.RESULT_OK) {
				// path and fileName are the extras the file explorer returns; both go unchanged to
				// importFromCSV.
				String path = data.getStringExtra("path");
				String fileName = data.getStringExtra("fileName");
				try {
					if (databaseHelper.importFromCSV(path, fileName) == true) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.importCSV_success), Toast.LENGTH_SHORT).show();
						// A successful import restarts the app, matching what a successful restore
						// does through the receiver.
						restartApp();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.importCSV_failed), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					FileLogger.log("BaseDrawerFragmentActivity.onActivityResult", e.getMessage());
				}
			}		
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Initialise the database
		databaseHelper = NetXDatabaseHelper.getInstance(this);	
		
		// Get the single instance of NetX application
    	netXApp = NetXApp.getInstance(this);
    	
		// Get theme colors
    	themeColors = netXApp.getThemeColors();
    	
    	// Get the locale language tag
    	String languageTag = netXApp.getLanguageTag();
    	
    	// The database helper, app instance, theme colours and language tag must be read first,
    	// because everything below colours its views from themeColors.
    	applyThemeAndLanguage(themeColors, languageTag);
    	
		// When false, this method sets no content view and every drawer field stays null, leaving
		// the subclass to build its own screen.
		if (drawerEnabled == true) {		
		
			// Set content view
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature has to come before setContentView, or the platform throws.
			setContentView(R.layout.activity_base);
			
			// Show app rater if needed
			rateAppIfNeeded(this, themeColors);
	
			// Drawer layout
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	
			// Unlock left navigation drawer
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	
			// Drawer layout
			drawerContentLayout = (LinearLayout) findViewById(R.id.drawerLinearLayout);		
			
			// Drawer image
			ImageView drawerImageView = (ImageView) findViewById(R.id.drawerImageView);
			drawerImageView.setBackgroundResource(R.drawable.netx_drawer);
			
			// Set title linear layout background		
			LinearLayout titleLinearLayout = (LinearLayout) findViewById(R.id.titleLinearLayout);
			titleLinearLayout.setBackgroundColor(themeColors.colorMenu);	
			
			// Set scrollview background
			ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
			scrollView.setBackgroundColor(themeColors.backgroundColor);		
			
			/**
			 * Backup / restore broadcast receiver
			 */
			// Register for broadcasts on Backup / restore actions
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(backupSuccessAction);
	        filter.addAction(backupFailAction);
	        filter.addAction(restoreSuccessAction);
	        filter.addAction(restoreFailAction);
	        filter.addAction(restartAction);
	        
	        // Assigns the static field, so the backup and restore threads send through the value
	        // set by the most recent drawer-enabled activity.
	        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	        // A new receiver is registered on each onCreate, using the filter built above, and
	        // unregistered in onDestroy.
	        receiver = new BaseDrawerFragmentReceiver();
	        localBroadcastManager.registerReceiver(receiver,filter);			
			
			// Set view background color
			View oneView = findViewById(R.id.oneView);			
			oneView.setBackgroundColor(themeColors.rowDividerColor);
			View twoView = findViewById(R.id.twoView);			
			twoView.setBackgroundColor(themeColors.rowDividerColor);
			View threeView = findViewById(R.id.threeView);			
			threeView.setBackgroundColor(themeColors.rowDividerColor);
			View fourView = findViewById(R.id.fourView);			
			fourView.setBackgroundColor(themeColors.rowDividerColor);
			
			// Connection info
			ImageView connectionInfoImageView = (ImageView) findViewById(R.id.connectionInfoImageView);
			connectionInfoImageView.setColorFilter(themeColors.iconTint);
			
			TextView connectionInfoTextView = (TextView) findViewById(R.id.connectionInfoTextView);
			connectionInfoTextView.setText(getResources().getString(R.string.networkInfo));
			connectionInfoTextView.setTextColor(themeColors.textColorMuted);
	
			connectionInfoLayout = (LinearLayout) findViewById(R.id.connectionInfoLinearLayout);
			connectionInfoLayout.setBackgroundResource(themeColors.backgroundResource);
			// Each navigation row calls closeDrawers on the drawer layout, when one exists, before starting
			// its target activity.
			connectionInfoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();
					}
					Intent intent = new Intent(getBaseContext(), NetworkInfoActivity.class);
					startActivity(intent);								 			
				}
			});			
			
			// Wifi Scan
			ImageView wifiScanImageView = (ImageView) findViewById(R.id.wifiScanImageView);
			wifiScanImageView.setColorFilter(themeColors.iconTint);
			
			TextView wifiScanTextView = (TextView) findViewById(R.id.wifiScanTextView);
			wifiScanTextView.setText(getResources().getString(R.string.wifiScan));
			wifiScanTextView.setTextColor(themeColors.textColorMuted);		
	
			wifiScanLayout = (LinearLayout) findViewById(R.id.wifiScanLinearLayout);
			wifiScanLayout.setBackgroundResource(themeColors.backgroundResource);
			wifiScanLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();
					}
					Intent intent = new Intent(getBaseContext(), WifiNetworksActivity.class);
					startActivity(intent);								 			
				}
			});					
			
			// Network Tools
			ImageView networkToolsImageView = (ImageView) findViewById(R.id.networkToolsImageView);
			networkToolsImageView.setColorFilter(themeColors.iconTint);
			
			TextView networkToolsTextView = (TextView) findViewById(R.id.networkToolsTextView);
			networkToolsTextView.setText(getResources().getString(R.string.network_tools));
			networkToolsTextView.setTextColor(themeColors.textColorMuted);		
	
			networkToolsLayout = (LinearLayout) findViewById(R.id.networkToolsLinearLayout);
			networkToolsLayout.setBackgroundResource(themeColors.backgroundResource);
			networkToolsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {		
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();	
					}
					Intent intent = new Intent(getBaseContext(), NetworkTools.class);
					startActivity(intent);								 			
				}
			});					
			
			// Export
			ImageView exportCSVImageView = (ImageView) findViewById(R.id.exportCSVImageView);
			exportCSVImageView.setColorFilter(themeColors.iconTint);
			
			TextView exportCSVTextView = (TextView) findViewById(R.id.exportCSVTextView);
			exportCSVTextView.setText(getResources().getString(R.string.exportCSV));
			exportCSVTextView.setTextColor(themeColors.textColorMuted);		
	
			LinearLayout exportCSVLinearLayout = (LinearLayout) findViewById(R.id.exportCSVLinearLayout);
			exportCSVLinearLayout.setBackgroundResource(themeColors.backgroundResource);
			exportCSVLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();	
					}
					// Check for storage permission
					if (hasStoragePermission() == true) {	    
						// Export runs directly on the click thread, unlike backup and restore, and
						// reports through a toast rather than a broadcast.
						try {
							if (databaseHelper.exportAllNetworks() == true) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportCSV_success),Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportCSV_failed),Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							FileLogger.log("BaseDrawerFragmentActivity.onCreate.exportCSVLinearLayout.onClick", e.getMessage());
						}
					} else {
						// Without permission the row only asks for it; the export itself then runs
						// from onRequestPermissionsResult.
						pendingAction = PendingPermissionAction.Export;
						// Request the Storage permission
						requestStoragePermission();
					}
				}
			});					
			
			// Import
			ImageView importCSVImageView = (ImageView) findViewById(R.id.importCSVImageView);
			importCSVImageView.setColorFilter(themeColors.iconTint);
			
			TextView importCSVTextView = (TextView) findViewById(R.id.importCSVTextView);
			importCSVTextView.setText(getResources().getString(R.string.importCSV));
			importCSVTextView.setTextColor(themeColors.textColorMuted);		
	
			LinearLayout importCSVLinearLayout = (LinearLayout) findViewById(R.id.importCSVLinearLayout);
			importCSVLinearLayout.setBackgroundResource(themeColors.backgroundResource);
			importCSVLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();	
					}
					// Check for storage permission
					if (hasStoragePermission() == true) {	    
						// Import
						try {
							// Show a file explorer
							Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
							// Request code 1 routes the chosen file back to the matching case in
							// onActivityResult.
							startActivityForResult(intent, 1);
						} catch (Exception e) {
							e.printStackTrace();
							FileLogger.log("BaseDrawerFragmentActivity.onCreate.importCSVLinearLayout.onClick", e.getMessage());
						}
					} else {
						pendingAction = PendingPermissionAction.Import;
						// Request the Storage permission
						requestStoragePermission();						
					}
				}
			});							
			
			// Backup
			ImageView backupImageView = (ImageView) findViewById(R.id.backupImageView);
			backupImageView.setColorFilter(themeColors.iconTint);
			
			TextView backupTextView = (TextView) findViewById(R.id.backupTextView);
			backupTextView.setText(getResources().getString(R.string.backupDatabase));
			backupTextView.setTextColor(themeColors.textColorMuted);		
	
			LinearLayout backupLinearLayout = (LinearLayout) findViewById(R.id.backupLinearLayout);
			backupLinearLayout.setBackgroundResource(themeColors.backgroundResource);
			backupLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();	
					}
					// The row's view is passed on so the background thread can take its context
					// for backupDatabase.
					showBackupDialog(view);
				}
			});					
			
			// Restore
			ImageView restoreImageView = (ImageView) findViewById(R.id.restoreImageView);
			restoreImageView.setColorFilter(themeColors.iconTint);
			
			TextView restoreTextView = (TextView) findViewById(R.id.restoreTextView);
			restoreTextView.setText(getResources().getString(R.string.restoreDatabase));
			restoreTextView.setTextColor(themeColors.textColorMuted);		
	
			LinearLayout restoreLinearLayout = (LinearLayout) findViewById(R.id.restoreLinearLayout);
			restoreLinearLayout.setBackgroundResource(themeColors.backgroundResource);
			restoreLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();	
					}
					showRestoreDialog(view);		
				}
			});								
			
			// Settings
			ImageView settingsImageView = (ImageView) findViewById(R.id.settingsImageView);
			settingsImageView.setColorFilter(themeColors.iconTint);
			
			TextView settingsTextView = (TextView) findViewById(R.id.settingsTextView);
			settingsTextView.setText(getResources().getString(R.string.settings));
			settingsTextView.setTextColor(themeColors.textColorMuted);		
	
			LinearLayout settingsLinearLayout = (LinearLayout) findViewById(R.id.settingsLinearLayout);
			settingsLinearLayout.setBackgroundResource(themeColors.backgroundResource);
			settingsLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();
					}
					Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
					startActivity(intent);								 			
				}
			});							
			
			// Help
			ImageView helpImageView = (ImageView) findViewById(R.id.helpImageView);
			helpImageView.setColorFilter(themeColors.iconTint);
			
			TextView helpTextView = (TextView) findViewById(R.id.helpTextView);
			helpTextView.setText(getResources().getString(R.string.help));
			helpTextView.setTextColor(themeColors.textColorMuted);		
	
			LinearLayout helpLinearLayout = (LinearLayout) findViewById(R.id.helpLinearLayout);
			helpLinearLayout.setBackgroundResource(themeColors.backgroundResource);
			helpLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout != null) {
						drawerLayout.closeDrawers();	
					}
					WebActivity.startUrl = "https://sites.google.com/site/netxhelponline/";
					// WebActivity.startUrl is set first and also handed to the task. OpenUrlTask
					// is an inner class of BaseFragmentActivity, so it must be created through
					// this activity instance.
					OpenUrlTask webTask = new OpenUrlTask(WebActivity.startUrl, true); 
					// Run the task on its own thread pool
					LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(80);
					// Each click builds a new pool with 60 core threads, at most 80 threads, a
					// 10-second keep-alive and a queue holding 80 tasks, runs the single task
					// on it and shuts it down, so its thread ends with the task.
					ThreadPoolExecutor pool = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
					webTask.executeOnExecutor(pool);
					pool.shutdown();					
				}
			});										
	
			// Add the content view to the drawer layout
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (layoutInflater != null) {
				// With a null root and attachToRoot false, the inflated view gets no layout
				// parameters from a parent here; addView then supplies default ones.
				View view = layoutInflater.inflate(contentLayoutId, null, false);
				if (drawerLayout != null) {
					// Index 0 makes the screen content the first child, ahead of the drawer panel,
					// which is the order DrawerLayout expects for its main content.
					drawerLayout.addView(view, 0);				
				}
			}	
		}
	}
	
	/**
	 * Permission request callback
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case permissionRequestCode: {
                // Granted only when no result was denied
                boolean granted = true;
                // A single denial fails the whole request; an empty grantResults array leaves
                // granted true.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    
                	// The pending action is matched by four separate checks, and only the one
                	// equal to pendingAction runs.
                	if (pendingAction == PendingPermissionAction.Export) {
	                	// Permission was granted                                                
	                    try {
							if (databaseHelper.exportAllNetworks() == true) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportCSV_success),Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportCSV_failed),Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							FileLogger.log("BaseDrawerFragmentActivity.onRequestPermissionsResult", e.getMessage());
						}                                
                	}
                	
                	// Starts the file explorer with request code 1, continuing the import exactly
                	// as the row would have.
                	if (pendingAction == PendingPermissionAction.Import) {
                		try {
                			// Show a file explorer
                	    	Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
                	    	startActivityForResult(intent, 1);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	FileLogger.log("BaseDrawerFragmentActivity.onRequestPermissionsResult", e.getMessage());
                    }	                
                	}
                	
                	// This restore runs on a new thread, as on the dialog path, and reports
                	// through the same broadcast actions.
                	if (pendingAction == PendingPermissionAction.Restore) {
                		new Thread() {
                			public void run() {
    		    		if (databaseHelper.restoreDatabase(BaseDrawerFragmentActivity.this)) {
    		        		Intent intent = new Intent(restoreSuccessAction);
    		    	        localBroadcastManager.sendBroadcast(intent);    
    		    		} else {
    		        		Intent intent = new Intent(restoreFailAction);
    		    	        localBroadcastManager.sendBroadcast(intent);    				    			    			
    		    		}                    	
                			}
                		}.start();
                	}

                	// Sends the same success or fail actions from a new thread, as the dialog
                	// does, so the receiver shows the same toast.
                	if (pendingAction == PendingPermissionAction.Backup) {
                		new Thread() {
                			public void run() {
                		if (databaseHelper.backupDatabase(BaseDrawerFragmentActivity.this)) {
    			        	Intent intent = new Intent(backupSuccessAction);
    			            localBroadcastManager.sendBroadcast(intent);      	    	        		
    			        } else {
    			        	Intent intent = new Intent(backupFailAction);
    			            localBroadcastManager.sendBroadcast(intent);      	    	        			        	
    			        }                		
                			}
                		}.start();
                	}                	
                } else {
	                // On any denial a fixed text is shown and the pending action is not run.
	                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }	
	
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	// Broadcast Receiver
    private class BaseDrawerFragmentReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// Each action is tested separately and an intent carries a single action, so at most
    		// one branch fires; anything thrown while logging, toasting or restarting is caught
    		// and logged.
    		try {
	    		if (backupSuccessAction.equals(intent.getAction())) {
    				FileLogger.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_BACKUP_SUCCESS");
	    			Toast.makeText(context, getResources().getString(R.string.database_backup_success), Toast.LENGTH_SHORT).show();
		    	}
		    	if (backupFailAction.equals(intent.getAction())) {
    				FileLogger.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_BACKUP_FAIL");		    		
    				Toast.makeText(context, getResources().getString(R.string.database_backup_failed), Toast.LENGTH_SHORT).show();
		    	}		    	
		    	if (restoreSuccessAction.equals(intent.getAction())) {
    				FileLogger.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_RESTORE_SUCCESS");		    		
    				Toast.makeText(context, getResources().getString(R.string.database_restore_success), Toast.LENGTH_SHORT).show();
    				// A successful restore restarts the app right after the toast is posted.
    				restartApp();
		    	}
		    	if (restoreFailAction.equals(intent.getAction())) {
    				FileLogger.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_RESTORE_FAIL");		    		
    				Toast.makeText(context, getResources().getString(R.string.database_restore_failed), Toast.LENGTH_SHORT).show();
		    	}
		    	// This branch is also reached when other code sends the public restartAction.
		    	if (restartAction.equals(intent.getAction())) {
    				FileLogger.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_RESTART_NETX");	
    				restartApp();
		    	}		    	
		    } catch (Exception e) {
			   	e.printStackTrace();
			   	FileLogger.log("BaseDrawerFragmentReceiver.onReceive", e.getMessage());
		    }

    	}
    }   	    
    
	/**
	 *  Keeps the busy flag set for about four seconds
	 */
	protected class BusyTimer extends Thread {
		/**
		 * Runs as a thread and writes the enclosing activity's busy field.
		 */
		public BusyTimer() {}		
		public void run() {
			try {
				// i runs from 0 to 3, giving four passes of one second each, so busy stays true
				// for about four seconds; an interrupt only cuts the current sleep short, and the
				// loop carries on.
				for (int i=0; i <= 3; i++) {
					busy = true;
					
					try {
						Thread.sleep(1000);	
					} catch (InterruptedException e) {		
						e.printStackTrace();
					}
				}
				// busy is cleared only after the loop finishes; if the outer catch is reached,
				// busy keeps whatever value it had.
				busy = false;
			} catch (Exception e) {
				e.printStackTrace();
				FileLogger.log("BaseDrawerFragmentActivity.Back.run", e.getMessage());		
			}
		}
	}		
}
