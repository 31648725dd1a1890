/*
 * Builds and runs the settings screen for the account, behaviour, display, backup and support-log
 * options. onCreate inflates one of two preference XML files depending on screen size. It loads
 * the phone number, PIN and nickname from saved state, from the launching intent, or from the
 * mobile table, then removes entries for features that are turned off. It finishes by applying
 * server locks through checkServerSettings, applySettingsUI and getDependentItems. Phone number,
 * PIN and nickname are edited in child activities started for a result. While the screen is
 * resumed, onSharedPreferenceChanged refreshes summaries and sends broadcasts or starts and stops
 * services when certain keys change.
 */
package org.raltalor.collect.android.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NicknameEditActivity;
import com.renvorio.doforms.android.activities.PhoneNumberEditActivity;
import com.renvorio.doforms.android.activities.PinEditActivity;
import com.renvorio.doforms.android.activities.SendSupportLogActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * The three account strings are shared by onCreate, the click listeners, onSaveInstanceState and
 * onActivityResult; every child activity and every relaunch gets its values from these fields.
 */
public class ServerPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Categories of settings that the server side can lock
	 */
	public static final int CAT_DISPLAY = 0;
	/**
	 * Each category value is used as an index into the array from
	 * CommonUtils.MobileSettings.getParentKeys(). checkServerSettings passes its loop index as the
	 * category, so element 1 of that array locks the entries that getDependentItems lists for
	 * CAT_SUPPORT.
	 */
	public static final int CAT_SUPPORT = 1;
	public static final int CAT_BCKUP	= 2;
	public static final int CAT_BEHAVIOR= 3;
	public static final int CAT_SCALING = 4;
	public static final int ACCOUNT_CHANGED = 99;
	
	// Preference keys
	public static String KEY_SERVER = "server";
	public static String KEY_PHONENUMBER = "phonenumber";
	public static String KEY_PIN = "pin";
	public static String KEY_NICKNAME = "nickname";
	public static String KEY_TESTACCOUNT = "testaccount";
	public static String KEY_DISPATCH = "dispatch";
	public static String KEY_TRACKING = "tracking";
	public static String KEY_AUTO_BACKUP = "auto_backup_purge_schedule";
	public static String KEY_BACKUP_SHOW_TAB = "backup_show_tab";
	public static String KEY_AUTO_BACKUP_PURGE_ALL = "auto_backup_purge_all";
	public static String KEY_SEND_COMPLETED_DATA = "sendcompletedata";
	public static String KEY_FORM_LIST_APPEARANCE = "formlistappearance";
	public static String KEY_PORTRAIT_MODE = "portraitmode";
	public static String KEY_AUTOMATIC_APP_VER_CHECKING = "automatic_app_ver_checking";
	public static String KEY_LATEST_MOBILE_APP_VER = "latest_mobile_app_ver";
	public static String KEY_SENDSUPPORTLOG = "sendsupportlog";
	public static String KEY_AUTOSENDSUPPORTLOG = "automaticsendlog";
	public static String KEY_GUARANTEED_DELIVERY_SETTING = "guaranteed_delivery_settings";
	public static String KEY_RETRY_INTERVAl = "guaranteed_delivery_retry_interval";
	/**
	 * Fallback for the retry-interval key in onSharedPreferenceChanged; since any value other than
	 * "0" broadcasts true, an unset key with this default reports retries as on.
	 */
	public static String DEFAULT_RETRY_INTERVAl = "2";
	public static String KEY_APPLY_TRANSPARENCY_QUESTION_VIEW = "aplly_transparency_question_view";
	public static String KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN = "show_question_view_in_small_screen_mode";
    public static String KEY_LANGUAGE = "language";
    public static String KEY_LANGUAGE_CHANGED = "language changed";
    public static String KEY_SKIP_AUTO_UPDATE_ON_STARTUP = "skip_auto_update_on_startup";
    public static String KEY_AUTO_SAVE_INTERVAl = "auto_save_interval";
    
    /**
     * Key of the category that holds the GCM, send-completed, tracking and auto-save entries;
     * onCreate removes those entries through this category when their features are off.
     */
    public static String KEY_BEHAVIOR_SETTING = "behavior_settings";
    
    /**
     * Mutable at run time; while false, onCreate removes the device id entry from the log_settings
     * category after filling in its summary.
     */
    public static boolean KEY_DEVICE_ID_FLAG	= false;	
    public static final String KEY_DEVICE_ID	= "support_device_id";	// Support Log : Mobile Device Id
    public static final String KEY_VERSION_CODE	= "version code";
    
    public static final String KEY_IMAGE_SCALE    = "imagescale";     // Question Image Auto scale setting
    
    public static final String KEY_USE_GCM = "use_gcm";
    /**
     * When false, onCreate removes the whole log_settings category instead of wiring the Send
     * Support Log click.
     */
    public static boolean RUN_SEND_SUPPORT_LOG = true;
    
    /**
     * Empty until onCreate loads them; the Test Account click refuses to start while the phone
     * number or PIN is still empty.
     */
    private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";
	
	/**
	 * Request codes for startActivityForResult. onActivityResult tests TEST_ACCOUNT and
	 * SEND_SUPPORT_LOG before looking at the result code, so those two relaunch the screen even
	 * when the child was cancelled.
	 */
	private static final int PHONENUMBER_EDIT = 1;
	private static final int PIN_EDIT = 2;
	private static final int NICKNAME_EDIT = 3;
	private static final int TEST_ACCOUNT = 4;
	private static final int SEND_SUPPORT_LOG = 5;
	
	private static final String SCREEN_STATE = "screenstate";

	/**
	 * Builds the screen, loads the phone number, PIN and nickname, removes or adjusts the entries
	 * whose features are off for this device or build, then applies the server locks.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		doFormsActivity.setLocalLanguage(this);
		if( CommonUtils.getInstance().isLargeScreen(this) )
		{
			super.onCreate(savedInstanceState);
			CommonUtils.getInstance().setdoFormsContentView(this, R.layout.preferences);
			addPreferencesFromResource(R.xml.server_preferences_large_screen); 
		}
		else
		{
			// On Android, requestWindowFeature must come before the content view is set, which is
			// why this branch calls it ahead of super.onCreate and setContentView.
			requestWindowFeature (Window.FEATURE_CUSTOM_TITLE);
			super.onCreate(savedInstanceState);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
			setContentView(R.layout.preferences);
			addPreferencesFromResource(R.xml.server_preferences);
		}
		
			
		// GCM support depends on service availability
		if(Config.isGCMAvailable() == false) {
			PreferenceCategory adv_settings = (PreferenceCategory)findPreference(KEY_BEHAVIOR_SETTING);
			// Removing the entry from its category takes it off the screen; the dispatch entry
			// then keeps whatever enabled state the XML gives it.
			adv_settings.removePreference(findPreference(KEY_USE_GCM));
		}else {
			CheckBoxPreference use_gcm = (CheckBoxPreference)findPreference(KEY_USE_GCM);
			// Sets the initial state: dispatch can be edited only while GCM is unchecked.
			findPreference(KEY_DISPATCH).setEnabled(!use_gcm.isChecked());
			use_gcm.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference mPreference,Object newValue) { 
					// newValue is the value about to be stored. The listener runs before the
					// preference persists it, so reading use_gcm here would still give the old
					// value.
					boolean val = ((Boolean)newValue).booleanValue();
					if(val)
						GCMUtils.executeRegistering(ServerPreferences.this);
					
					String[] lockKeys = CommonUtils.MobileSettings.getParentKeys();
					// Re-applies the CAT_BEHAVIOR server lock. Without it, unchecking GCM would
					// enable a dispatch entry that checkServerSettings had disabled. A parent-key
					// array of three or fewer entries has no behaviour slot, so it counts as
					// allowed. Example: with four keys and key 3 stored as false, unchecking GCM
					// still leaves dispatch disabled.
					boolean allowed = lockKeys.length <= CAT_BEHAVIOR || PreferenceManager
							.getDefaultSharedPreferences(ServerPreferences.this).getBoolean(lockKeys[CAT_BEHAVIOR], true);
					findPreference(KEY_DISPATCH).setEnabled(!val && allowed);
					// Returning true lets the checkbox store the new value.
					return true;
		        } 
			});
		}

		CommonUtils.getInstance().setdoFormsTitle (this , getString (R.string.server_preferences));

		// Priority order: saved instance state first, then the extras put by the relaunch in
		// onActivityResult, then the database.
		if (savedInstanceState != null) 
		{
			mPhoneNumber = savedInstanceState.getString("phonenumber");
			mPIN = savedInstanceState.getString("pin");
			mNickname = savedInstanceState.getString("nickname");
		} 
		else 
		{
			final Intent intent = getIntent();
			if (intent != null && intent.hasExtra("phonenumber")) 
			{
				mPhoneNumber = intent.getStringExtra("phonenumber");
				mPIN = intent.getStringExtra("pin");
				mNickname = intent.getStringExtra("nickname");
			} 
			else 
			{
				// read the mobile table from the database
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();

				// When the mobile table returns no rows, all three fields keep their empty
				// defaults.
				Cursor c = fda.fetchMobile();             

				if(c.getCount() > 0){
					startManagingCursor(c);
					mPhoneNumber = c.getString(c
							.getColumnIndex("phonenumber"));
					mPIN = c
							.getString(c.getColumnIndex("pin"));
					mNickname = c.getString(c
							.getColumnIndex("nickname"));
					Log.i("ServerPreferences", "onCreate stopManagingCursor");
					stopManagingCursor(c);
				}

				// The cursor is closed on both paths, and only then the adapter. Because it is no
				// longer managed, the activity lifecycle does not try to requery or close it
				// again.
				c.close();
				fda.closeReadOnly();
			}
		}

		// Get custom preferences
		Preference phonenumber = findPreference(KEY_PHONENUMBER);

        // The first display shows the plain stored value; onActivityResult later shows an edited
        // value in gray.
        Spannable summary = new SpannableString(mPhoneNumber);
		phonenumber.setSummary(summary);
		
		phonenumber
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference mPreference) {
						Intent i = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);	
						i.putExtra("phonenumber", mPhoneNumber);
						i.putExtra("mobileupdate", false);
						startActivityForResult(i, PHONENUMBER_EDIT);

						return true;
					}
				});

		Preference pin = findPreference(KEY_PIN);
        Spannable pinSummary = new SpannableString(mPIN);
		pin.setSummary(pinSummary);
		
		pin.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference mPreference) {
				Intent i = new Intent(getApplicationContext(), PinEditActivity.class);
				i.putExtra("pin", mPIN);
				i.putExtra("mobileupdate", false);
				startActivityForResult(i, PIN_EDIT);

				return true;
			}
		});

		Preference nickname = findPreference(KEY_NICKNAME);

		nickname.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference mPreference) {
				Intent i = new Intent(getApplicationContext(), NicknameEditActivity.class);	
				i.putExtra("nickname", mNickname);
				i.putExtra("mobileupdate", false);
				startActivityForResult(i, NICKNAME_EDIT);


				return true; 
			}
		});
		
		// From version 1.3 on, the nickname is not editable here
		if(Config.ACTIVE_VERSION >= 1.3f) {
			PreferenceCategory acct_settings = (PreferenceCategory)findPreference("account_settings");
			acct_settings.removePreference(nickname);
		}
		
		Preference testaccount = findPreference(KEY_TESTACCOUNT);
		
		testaccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference mPreference) {
				
				// Both values are needed to test the account; otherwise only a toast appears and
				// no activity starts.
				if (!mPhoneNumber.equals("") && !mPIN.equals("")) {
					
					Intent i = new Intent(getApplicationContext(), TestAccountActivity.class);
					
					i.putExtra("phonenumber", mPhoneNumber);
					i.putExtra("pin", mPIN);
					i.putExtra("nickname", mNickname);
					i.putExtra("mobileupdate", false);
					// Whatever the result, onActivityResult finishes and relaunches this screen
					// with the three current values.
					startActivityForResult(i, TEST_ACCOUNT);		
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.phonenumber_pin_empty) , Toast.LENGTH_LONG).show();
				}
				return true; 
			}
		});
		
		
		testaccount.setSummary(CommonUtils.getInstance().getMdtAccount(this));
		
		// Auto summary setting for List Preference
		ListPreference dispatch = (ListPreference)findPreference(KEY_DISPATCH);
		// ListPreference.getEntry returns the visible label of the stored value, or null when the
		// value matches no entry, in which case the summary is cleared.
		dispatch.setSummary(dispatch.getEntry());
		
		// Only the large-screen XML path reads this entry here; onSharedPreferenceChanged
		// refreshes it on any screen when its key changes.
		if( CommonUtils.getInstance().isLargeScreen(this) )
		{
			ListPreference formlistappearance = (ListPreference)findPreference(KEY_FORM_LIST_APPEARANCE);
			formlistappearance.setSummary(formlistappearance.getEntry());
		}
		
		ListPreference sendPref  = (ListPreference)findPreference(KEY_SEND_COMPLETED_DATA);
		// The entry may be missing from the inflated XML, so it is only touched when found.
		if(sendPref != null) {
			if(Config.isAutoSendReady() == true) {
				sendPref.setSummary(sendPref.getEntry());
			}else {
				// When deleted the features, hide the menu 
				PreferenceCategory adv_settings = (PreferenceCategory)findPreference(KEY_BEHAVIOR_SETTING);
				adv_settings.removePreference(sendPref);
			}
		}
			
		ListPreference tracking = (ListPreference)findPreference(KEY_TRACKING);
		if(tracking != null) {
			if(Config.isTrackingReady() == true) {
				tracking.setSummary(tracking.getEntry());
			}else {
				// When deleted the features, hide the menu 
				PreferenceCategory adv_settings = (PreferenceCategory)findPreference(KEY_BEHAVIOR_SETTING);
				adv_settings.removePreference(tracking);
			}
		}

		CheckBoxPreference preference1 = (CheckBoxPreference)findPreference(KEY_PORTRAIT_MODE);

		ListPreference autobackup = (ListPreference)findPreference(KEY_AUTO_BACKUP);
		if(autobackup != null) {
			autobackup.setSummary(autobackup.getEntry());
		}
		
		Preference purgeAll = findPreference(KEY_AUTO_BACKUP_PURGE_ALL);
		// Purging is never done directly from the click; it goes through the confirmation dialog
		// in createPurgeConfirmDialog.
		purgeAll.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference mPreference) {
				
				createPurgeConfirmDialog();
				return true; 
			}
		});
		
		// Hide the advanced settings when none of their features is available
		if (Config.isDispatchDataReady() == false &&   Config.isAutoSendReady() == false && Config.isTrackingReady()== false && !CommonUtils.getInstance().isLargeScreen(this)) {
			// The condition excludes large screens, so on those the advanced category stays even
			// when all three features are off.
			PreferenceScreen first_preferencescreen = (PreferenceScreen)findPreference("first_preferencescreen");
			PreferenceCategory adv_settings = (PreferenceCategory)findPreference("advanced_settings");
			first_preferencescreen.removePreference(adv_settings);
		}
		
        // The layout may have no version view, so each use checks for null; checkServerSettings
        // may later replace this text.
        TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
        
        if (txtAppVersion != null) {
        	// version_title is a format string that takes the app version as its argument.
        	String verTitle = String.format(getString(R.string.version_title), CommonUtils.getInstance().getAppVersion(this));
        	
        	txtAppVersion.setTypeface(null, Typeface.BOLD);
        	txtAppVersion.setText(verTitle);
        	txtAppVersion.setFocusable(false);
        	
        	txtAppVersion.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }
        
        if (RUN_SEND_SUPPORT_LOG) {
            //
            // Support Log
            //
            Preference sendErrorLog = findPreference(KEY_SENDSUPPORTLOG);
            
            sendErrorLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference mPreference) {
                    Intent i = new Intent(getApplicationContext(), SendSupportLogActivity.class);
                    // Its result relaunches this screen without extras, so the new instance
                    // reloads the account values from the database.
                    startActivityForResult(i, SEND_SUPPORT_LOG);
                    return true; 
                }
            });
        }
        else {
			// When deleted the features, hide the menu 
			PreferenceScreen first_preferencescreen = (PreferenceScreen)findPreference("first_preferencescreen");
			PreferenceCategory log_settings = (PreferenceCategory)findPreference("log_settings");
			first_preferencescreen.removePreference(log_settings);
        }
        
        // Unlike the other list entries, this lookup has no null check, so both preference XML
        // files must define this key.
        ListPreference retryInterval = (ListPreference)findPreference(KEY_RETRY_INTERVAl);
		retryInterval.setSummary(retryInterval.getEntry());

        ListPreference language = (ListPreference)findPreference(KEY_LANGUAGE);
        if (language != null) {
            language.setSummary(language.getEntry());
        }
        // onSharedPreferenceChanged tests the same flag, because with the flag off the entry is
        // gone and findPreference would return null there.
        if (CommonConsts.RUN_AUTO_SAVE_FORM) {
	        ListPreference autosaveInterval = (ListPreference)findPreference(KEY_AUTO_SAVE_INTERVAl);
			autosaveInterval.setSummary(autosaveInterval.getEntry());
        }
        else
        {
			// When deleted the features, hide the menu 
			PreferenceCategory others_settings = (PreferenceCategory)findPreference(KEY_BEHAVIOR_SETTING);
			ListPreference autosaveInterval = (ListPreference)findPreference(KEY_AUTO_SAVE_INTERVAl);
			others_settings.removePreference(autosaveInterval);
        }

        // Transparent question view is only offered on screens bigger than five inches
        if (!CommonUtils.getInstance().isBiggerThanFiveInches(this)) 
        {
			SharedPreferences.Editor editor;
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			editor = sharedPrefs.edit();
	        PreferenceCategory others_settings = (PreferenceCategory)findPreference("display_settings");
	        Preference need_to_remove_settings = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
	        if (need_to_remove_settings != null) 
	        {
	        	// The stored value is forced to false before the entry is removed, so code that
	        	// reads it sees the feature off instead of a value saved earlier. Each commit
	        	// writes synchronously.
	        	editor.putBoolean(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW, false);
	    		editor.commit();
	        	others_settings.removePreference(need_to_remove_settings); 
	        }

	        need_to_remove_settings = findPreference(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN);
	        if (need_to_remove_settings != null) 
	        {
	        	editor.putBoolean(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
	    		editor.commit();
	        	others_settings.removePreference(need_to_remove_settings);
	        }
        }
        else
        {
	        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	        boolean bSmallScr = sharedPrefs.getBoolean(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
	        Preference applyTransparentPref = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
	        if(applyTransparentPref != null) {
	        	// On larger screens the transparency entry can be edited only while
	        	// show-in-small-screen is on; onSharedPreferenceChanged keeps this pairing in step
	        	// when that key changes.
	        	applyTransparentPref.setEnabled(bSmallScr);
	        }	        
        }
        
		Preference deviceIDPref = findPreference(KEY_DEVICE_ID);
        if(deviceIDPref != null) {
			// Filled in before the possible removal below, so the summary is ready whenever
			// KEY_DEVICE_ID_FLAG is true.
			deviceIDPref.setSummary(CommonUtils.getInstance().getDeviceID(this));
        }
		// Hide the device id unless it is enabled
		if (!KEY_DEVICE_ID_FLAG) {
			PreferenceCategory log_settings = (PreferenceCategory)findPreference("log_settings");
			if(deviceIDPref != null)
				log_settings.removePreference(deviceIDPref);
		}
        
        // Question Image Auto scale setting
        ListPreference scaleTypes  = (ListPreference)findPreference(KEY_IMAGE_SCALE);
        if(scaleTypes  != null) {
        	scaleTypes.setSummary(scaleTypes.getEntry());
        }
        
        if( CommonUtils.getInstance().isBiggerThanFiveInches(this)) {
	        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	        boolean bSmallScr = sharedPrefs.getBoolean(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
	        Preference applyTransparentPref = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
	        // This only changes an entry that is currently enabled, so it can disable it but never
	        // enables one that is already disabled.
	        if(applyTransparentPref != null && applyTransparentPref.isEnabled()) {
	        	applyTransparentPref.setEnabled(bSmallScr);
	        }
        } 

		// Must run after addPreferencesFromResource, because it enables and disables entries
		// through findPreference, and last, so that no later step enables a locked entry again or
		// rewrites the version text.
		checkServerSettings();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// onCreate reads these three keys first, so edits made before a configuration change
		// survive the recreated activity.
		outState.putString("phonenumber", mPhoneNumber);
		outState.putString("pin", mPIN);
		outState.putString("nickname", mNickname);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A relaunch rebuilds the whole screen, including the test-account summary and the lock
		// state. The extras feed the intent branch in onCreate.
		if (requestCode == TEST_ACCOUNT) {
			finish();
			
			Intent i = new Intent(ServerPreferences.this,ServerPreferences.class);
			i.putExtra("phonenumber", mPhoneNumber);
			i.putExtra("pin", mPIN);
			i.putExtra("nickname", mNickname);
			startActivity(i);
		} else if (requestCode == SEND_SUPPORT_LOG) {
			// No extras are passed, so the new instance takes the database branch in onCreate.
			finish();
			
			Intent i = new Intent(ServerPreferences.this,ServerPreferences.class);
			startActivity(i);
		}else if(resultCode == RESULT_CANCELED) {
			// do nothing
		}else {
			// Only results other than RESULT_CANCELED get here, and each case reads its value from
			// the returned intent's extras.
			switch(requestCode)
			{
				case PHONENUMBER_EDIT :
					mPhoneNumber = intent.getStringExtra("phonenumber");
					Preference phonenumber = findPreference(KEY_PHONENUMBER);
					Spannable summary = new SpannableString(mPhoneNumber);
					// The gray span covers the whole new value, from 0 to its length.
					summary.setSpan(new  ForegroundColorSpan(Color.GRAY), 0, summary.length(), 0);
					phonenumber.setSummary(summary);
					break;
					
				case PIN_EDIT :
					mPIN = intent.getStringExtra("pin");
					Preference pin = findPreference(KEY_PIN);
		            Spannable pinSummary = new SpannableString(mPIN);
		            pinSummary.setSpan(new  ForegroundColorSpan(Color.GRAY), 0, pinSummary.length(), 0);
					pin.setSummary(pinSummary);
					break;
					
				case NICKNAME_EDIT:
					// Only the field is updated; no summary is shown for the nickname.
					mNickname = intent.getStringExtra("nickname");
					break;
			}
			// The superclass sees only the results that reached this switch.
			super.onActivityResult(requestCode, resultCode, intent);		
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is registered only while the screen is resumed. Changes made while it is
		// paused do not trigger the summary updates, broadcasts or service calls below.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each key has its own independent if; a change runs only the block whose key matches.
		if (key.equals(KEY_DISPATCH)) {
			ListPreference dispatch = (ListPreference)findPreference(KEY_DISPATCH);
			dispatch.setSummary(dispatch.getEntry());
			
			Intent intentBrcst = new Intent("com.renvorio.doforms.android.services.valueevent");
			// "0" means off; any other list value sends true. Example: a stored value of "0"
			// broadcasts the extra false. The action and the extra name are the same string.
			if (dispatch.getValue().equals("0")) {
				intentBrcst.putExtra("com.renvorio.doforms.android.services.valueevent", false);
			} else {
				intentBrcst.putExtra("com.renvorio.doforms.android.services.valueevent", true);
			}
			sendBroadcast(intentBrcst);
		}
		
		if(key.equals(KEY_SEND_COMPLETED_DATA)) {
			ListPreference sendPref = (ListPreference)findPreference(KEY_SEND_COMPLETED_DATA);
			sendPref.setSummary(sendPref.getEntry());
			
			// The value "0" stops SendCompletedDataService; other values do not start it here.
			if(sendPref.getValue().equals("0")) {
				stopService(new Intent(this,SendCompletedDataService.class));
			}
		}

		if (key.equals(KEY_TRACKING)) {
			ListPreference tracking = (ListPreference)findPreference(KEY_TRACKING);
			tracking.setSummary(tracking.getEntry());
			
			Intent intentBrcst = new Intent("com.renvorio.doforms.android.services.trackingevent");
			if (tracking.getValue().equals("0")) {
				intentBrcst.putExtra("com.renvorio.doforms.android.services.trackingevent", false);
			} else {
				intentBrcst.putExtra("com.renvorio.doforms.android.services.trackingevent", true);
			}
			sendBroadcast(intentBrcst);
		}
		
		if( key.equals(KEY_FORM_LIST_APPEARANCE ))
		{
			ListPreference formlistappearance = (ListPreference)findPreference(KEY_FORM_LIST_APPEARANCE);
			formlistappearance.setSummary(formlistappearance.getEntry());
		}		
		if(key.equals(KEY_PORTRAIT_MODE ))
		{
			// Portrait is forced only on a large screen with portrait mode on and the system's
			// automatic lock off; in every other case the screen follows the sensor.
			if( CommonUtils.getInstance().isLargeScreen(this) && CommonUtils.getInstance().isPortraitMode(this) && 
					!CommonUtils.getInstance().isSystemAutoLockScreen(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		if(key.equals(KEY_AUTOSENDSUPPORTLOG)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			// An unset key counts as on, so the service is started by default.
			boolean autosend = sharedPrefs.getBoolean(ServerPreferences.KEY_AUTOSENDSUPPORTLOG, true);
			Intent i = ((App) getApplication()).getSendLogServiceIntent();

			if (autosend)
			{
				// restart the service so that it picks up the current settings
				stopService(i);
				startService(i);
			}
			else
				stopService(i);
				
		}
		
		if (key.equals(KEY_AUTO_BACKUP)) {
			ListPreference autobackup = (ListPreference)findPreference(KEY_AUTO_BACKUP);
			autobackup.setSummary(autobackup.getEntry());
		}
		
		
		if (key.equals(KEY_RETRY_INTERVAl)) {
			ListPreference retryIntervel = (ListPreference)findPreference(KEY_RETRY_INTERVAl);
			retryIntervel.setSummary(retryIntervel.getEntry());
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Reads the stored string rather than the ListPreference, falling back to
			// DEFAULT_RETRY_INTERVAl; as with dispatch, only "0" broadcasts false.
			String retryIntervalStr = sharedPrefs.getString(KEY_RETRY_INTERVAl, DEFAULT_RETRY_INTERVAl);
			Intent intentBrcst1 = new Intent("com.renvorio.doforms.android.services.pendingvalueevent");
			if (retryIntervalStr.equals("0")) {
				intentBrcst1.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", false);
			} else {
				intentBrcst1.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", true);
			}
			sendBroadcast(intentBrcst1);
		}

        if(key.equals(KEY_LANGUAGE)) {
            ListPreference language = (ListPreference)findPreference(KEY_LANGUAGE);
            language.setSummary(language.getEntry());
            
            // The new language is not applied to this screen; only the summary changes and a toast
            // tells the user it takes effect after a restart.
            Toast.makeText(this, getResources().getString(R.string.language_effect_after_restart), Toast.LENGTH_LONG).show();
        }

        if (CommonConsts.RUN_AUTO_SAVE_FORM) {
	        if (key.equals(KEY_AUTO_SAVE_INTERVAl)) {
		        ListPreference autosaveInterval = (ListPreference)findPreference(KEY_AUTO_SAVE_INTERVAl);
				autosaveInterval.setSummary(autosaveInterval.getEntry());
	        }
        }

        if (key.equals(KEY_RETRY_INTERVAl)) {
        }

        if (key.equals(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Uses the same default of false as onCreate, so an unset key leaves the transparency
            // entry disabled.
            boolean bSmallScr = sharedPrefs.getBoolean(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
            Preference applyTransparentPref = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
            if(applyTransparentPref != null) {
            	applyTransparentPref.setEnabled(bSmallScr);
            }	        
        }
        
        // Question Image Auto scale setting
        if(key.equals(KEY_IMAGE_SCALE)) {
        	// The key is known to be KEY_IMAGE_SCALE, so it is passed straight to findPreference.
        	ListPreference pref = (ListPreference)findPreference(key);  
        	pref.setSummary(pref.getEntry());  
        }
	}

	/**
	 * A parent key that is not stored counts as allowed, because the default is true. Example:
	 * with four keys and only key 2 stored as false, applySettingsUI(2, false) disables the
	 * auto-backup and show-tab entries, and the version text gains a second line.
	 */
	private void checkServerSettings() {
		boolean bDisabled = false;
		String[] allowUserChanges = (CommonUtils.MobileSettings.getParentKeys());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Enable or disable settings according to the server side setting
		for(int i = 0 ; i < allowUserChanges.length ; i++) {
			boolean allowed = prefs.getBoolean(allowUserChanges[i], true);
			applySettingsUI(i, allowed);
			
			if (!allowed)
				bDisabled = true;
		}
		
		TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
		
		if (txtAppVersion != null && bDisabled) {
			String verTitle = String.format(getString(R.string.version_title), CommonUtils.getInstance().getAppVersion(this));
			// The admin notice is added below the same version line that onCreate set, replacing
			// that text.
			verTitle += "\n" + getString(R.string.pref_alert_disabled_by_admin);
        	
        	txtAppVersion.setText(verTitle);
		}
	}
	
	/**
	 * allowed && isEnabled can only disable. An entry that onCreate or the GCM switch already
	 * disabled stays disabled even when the server allows its category. Keys whose entries were
	 * removed earlier come back null and are skipped. Categories with no list, such as
	 * CAT_SCALING, do nothing.
	 */
	private void applySettingsUI(int category, boolean allowed) {	
		String[] catInDependencies = getDependentItems(category, this);
		
		if(catInDependencies != null) {		
			for(String cat :  catInDependencies) {
				Preference pref = findPreference(cat);
				if(pref != null) {
					pref.setEnabled(allowed && pref.isEnabled());
				}
			}
		}
	}
	
	/**
	 * Create the confirmation dialog for backup purge
	 */
    protected void createPurgeConfirmDialog() {
		// The dialog cannot be dismissed with Back, so the user must choose Yes or No.
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.auto_backup_purge_all));
		mAlertDialog.setMessage(getString(R.string.auto_backup_purge_all_confirm));
		DialogInterface.OnClickListener dialogYesNoListener =
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					// Only the first (positive) button purges; No simply closes the dialog.
					// purgeBackupData returns the number of backups deleted, which is shown in the
					// toast.
					case DialogInterface.BUTTON1:
						int count = CommonUtils.getInstance().purgeBackupData(ServerPreferences.this, true);
						Toast.makeText(getApplicationContext(), 
								getString(R.string.auto_backup_backup_deleted, count), Toast.LENGTH_LONG).show();
						break;
					}
				}
			};
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);

		mAlertDialog.show(); 
    }
    
	/**
	 * Get items needed to be en/dis-abled when category value is changed
	 */
	public static String[] getDependentItems(int category, Context ctx) {
		String[] catInDependencies = null;
		
		switch(category) {
		case CAT_DISPLAY:
			if( CommonUtils.getInstance().isBiggerThanFiveInches(ctx) == false) {
				catInDependencies = new String[] {
					KEY_FORM_LIST_APPEARANCE,
					KEY_PORTRAIT_MODE
				};
			}else{
				catInDependencies = new String[] {
					KEY_FORM_LIST_APPEARANCE,
					KEY_PORTRAIT_MODE,
					KEY_APPLY_TRANSPARENCY_QUESTION_VIEW,
					KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN
				};
			}
			break;
		case CAT_SUPPORT: {
			catInDependencies = new String[] {
				KEY_AUTOSENDSUPPORTLOG
			};
			break;
		}
		case CAT_BCKUP: {
			catInDependencies = new String[] {
				KEY_AUTO_BACKUP,
				KEY_BACKUP_SHOW_TAB
			};
			break;			
		}
		case CAT_BEHAVIOR:				
			catInDependencies = new String[] {
				KEY_AUTOMATIC_APP_VER_CHECKING,
				KEY_SKIP_AUTO_UPDATE_ON_STARTUP,
				KEY_AUTO_SAVE_INTERVAl,
				KEY_RETRY_INTERVAl,
				KEY_DISPATCH,
				KEY_TRACKING,
				KEY_IMAGE_SCALE
			};
			break;
		}
		
		return catInDependencies;
	}
}
