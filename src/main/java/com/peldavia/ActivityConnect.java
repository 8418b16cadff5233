/*
 * Shows a connection settings screen with server address, port, user and password fields, a
 * language picker and a connect/logout button. onCreate wires the listeners, applies the stored
 * language through changeLanguage, enables the fields only while not connected, then fills them
 * from CoreFactory.Prefs(). Connecting, logging out or choosing a language writes values back
 * through saveSettings or clearSettings, which update the preferences and rewrite private files
 * whose fields are joined by "#~#". Connect and logout both call logout on CoreFactory.Funcs(),
 * start SplashActivity and finish this screen; Back goes to MainActivity instead.
 */
package com.peldavia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.tasks.LoadingTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ActivityConnect extends CoreActivity implements LoadingTask.LoadingTaskFinishedListener {	
	//Globals
	public Context mContext;	
	public static final String PREFS_NAME = "MyPrefsFile";
	private EditText serverAddress, serverPort, user, password;
	private Button Connect; 
	public String[] lang_list = null;
	/**
	 * lang_1 and lang_2 are two quick language choices whose tags hold an index into lang_list;
	 * lang_3 opens a dialog listing every language.
	 */
	private TextView appVersion, description, lang_1,lang_2,lang_3;
	
	private int constantLanguage;
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle onsavedInstanceState) {	
		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/segoeuisl.ttf");		
		// The position of each entry in this array is the language index that is passed to
		// changeLanguage and getLanguageFromIndex. refreshTextLang reads lang_list[2], so the
		// array needs at least three entries.
		lang_list = getResources().getStringArray(R.array.languages_array);
		super.onCreate(onsavedInstanceState);
		setContentView(R.layout.activity_connect);		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getString(R.string.title_activity_settings));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
	
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				startActivity(browserIntent);
			}
		});		

		description = (TextView)findViewById(R.id.textview);
		lang_1 = (TextView)findViewById(R.id.lang_1);
		lang_2 = (TextView)findViewById(R.id.lang_2);
		lang_3 = (TextView)findViewById(R.id.lang_3);
		lang_1.setTypeface(typeFace);		
		lang_2.setTypeface(typeFace);
		lang_3.setTypeface(typeFace);	

		lang_3.setTextColor(getResources().getColor(R.color.blue_peldavia));
		lang_3.setLinksClickable(true);
		appVersion=(TextView)findViewById(R.id.textview_app_version);
		appVersion.setText("v "+BuildConfig.VERSION_NAME);
		Connect = (Button)findViewById(R.id.button_connect);
		serverAddress=(EditText)findViewById(R.id.edit_text_server);
		serverAddress.setTypeface(typeFace);
		serverPort=(EditText)findViewById(R.id.edit_text_port);
		serverPort.setTypeface(typeFace);
		user = (EditText)findViewById(R.id.edit_text_username);
		user.setTypeface(typeFace);
		password = (EditText)findViewById(R.id.edit_text_password);
		password.setTypeface(typeFace);
		password.setImeActionLabel(getResources().getString(R.string.connect), EditorInfo.IME_ACTION_GO);
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key-down or the keyboard's Go action submits the form the same
				// way the Connect button does, but without checking the button label. The listener
				// always returns false.
				if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))|| (actionId == EditorInfo.IME_ACTION_GO)) {
				    // If the port is not a number, nothing is saved, there is no logout and the
				    // screen stays open.
				    if (!saveSettings())
				    	return false;
			        CoreFactory.Funcs().logout();
					final Intent intent = new Intent(ActivityConnect.this, SplashActivity.class);
			        startActivity(intent);
			        ActivityConnect.this.finish();
	            }
	            return false;
			}
		});	
		
		// Passing null applies the stored language and refreshes the language labels without
		// saving. It must run after Connect and description are assigned, because refreshTextLang
		// sets their texts.
		changeLanguage(null);
		
		lang_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// The tag is the Integer set in refreshTextLang, so toString gives an index such
		    	// as "1".
		    	changeLanguage(lang_1.getTag().toString());
			}
		});
		
		lang_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	changeLanguage(lang_2.getTag().toString());
			}
		});
		
		lang_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(ActivityConnect.this);
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityConnect.this,
						android.R.layout.select_dialog_singlechoice);
				for (int i=0; i < lang_list.length;i++)
				{
					arrayAdapter.add(lang_list[i]);
				}
				
				
				builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    		@Override
		            public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
		            }
				});	
				
				builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// which is the clicked row's position, so it matches the lang_list index
		            	// that was added at that row.
		            	changeLanguage(""+which);
		            }
		        });				
				builderSingle.show();
			}
		});

		// Fields are disabled unless not connected
		serverAddress.setEnabled(false);
		serverPort.setEnabled(false);
		user.setEnabled(false);
		password.setEnabled(false);

		mContext = getApplicationContext();
		// This check runs after changeLanguage(null), which has already labelled the button
		// "connect", so a connected session relabels it "logout" here.
		if (!CoreFactory.Funcs().isConnected())
		{
			//Enable fields to allow user to enter data
			serverAddress.setEnabled(true);
			serverPort.setEnabled(true);
			user.setEnabled(true);
			password.setEnabled(true);
		}
		else
		{
			Connect.setText(R.string.logout);
		}
		Connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The branch is chosen by comparing the button text with the string resources in
				// the current language. This works because every language change resets the label
				// from those same resources.
				if(Connect.getText().toString().equals(getResources().getString(R.string.logout)) )
				{
					// The stored settings are cleared before logging out, so SplashActivity starts
					// with empty credentials and the default port.
					clearSettings();
			        CoreFactory.Funcs().logout();
					final Intent intent = new Intent(ActivityConnect.this, SplashActivity.class);
			        startActivity(intent);
			        ActivityConnect.this.finish();
				}
				else if(Connect.getText().toString().equals(getResources().getString(R.string.connect)) && saveSettings())
				{
			        CoreFactory.Funcs().logout();
					final Intent intent = new Intent(ActivityConnect.this, SplashActivity.class);
			        startActivity(intent);
			        ActivityConnect.this.finish();
				}
			}
		});

		String message = "SettingsDialog >> Create settings";
		Log.d(BuildConfig.TAG, message);

		// The fields are filled last, after the listeners exist. changeLanguage(null) does not
		// save, so the fields being empty earlier does no harm.
		serverAddress.setText(CoreFactory.Prefs().getServer_address().toString(),TextView.BufferType.EDITABLE);
		serverPort.setText(CoreFactory.Prefs().getPort()+"",TextView.BufferType.EDITABLE);
		user.setText(CoreFactory.Prefs().getUser(),TextView.BufferType.EDITABLE);
		password.setText(CoreFactory.Prefs().getPassword());	

	}

	@Override
	public void onTaskFinished() {
		
	}
	
	/**
	 * Saves the fields into the preferences and the settings file. False when the port is not a
	 * number; the settings file then stays as it was.
	 */
	public boolean saveSettings()
	{
		String message = "ActivityConnect >> Saving settings";
		Log.d(BuildConfig.TAG, message);
		try
		{
			// When serverAddress is null, nothing is stored and the method still returns true.
			if (serverAddress != null)
			{
				CoreFactory.Prefs().setServer_address(this.serverAddress.getText().toString());
				// A port that is not a number, such as "" or "80a", throws here and reaches the
				// outer catch, which returns false. The server address set on the line above stays
				// stored in the preferences.
				CoreFactory.Prefs().setPort(Integer.parseInt(this.serverPort.getText().toString()));
				CoreFactory.Prefs().setUser(this.user.getText().toString());
				CoreFactory.Prefs().setPassword(this.password.getText().toString());
				// Create File
				try
				{
					message = "ActivityConnect >> Create File Settings";
					Log.d(BuildConfig.TAG, message);
					// The old file in the app's files directory is deleted, and openFileOutput
					// then writes a new one under the same name in that directory.
					File file = new File(getApplicationContext().getFilesDir(), BuildConfig.APP_NAME+".device.settings"); 
					if (file.exists())
						file.delete();
					
					String line = "";
					// A selected file is written as the sixth field only when one is set and there
					// is no connection. Otherwise the line ends with an empty sixth field, for
					// example "srv#~#1987#~#u#~#p#~#1#~#".
					if (!CoreFactory.Prefs().getSelectedFile().equals("") && !CoreFactory.Funcs().isConnected())
						line = this.serverAddress.getText().toString()+"#~#"+this.serverPort.getText().toString()+"#~#"+this.user.getText().toString()+"#~#"+
								this.password.getText().toString()+"#~#"+CoreFactory.Prefs().getLanguage()+"#~#"+CoreFactory.Prefs().getSelectedFile().toString();
					else
						line = this.serverAddress.getText().toString()+"#~#"+this.serverPort.getText().toString()+"#~#"+this.user.getText().toString()+"#~#"+
						this.password.getText().toString()+"#~#"+CoreFactory.Prefs().getLanguage()+"#~#";
					
				    FileOutputStream fos = openFileOutput(BuildConfig.APP_NAME+".device.settings", Context.MODE_PRIVATE);
			        fos.write(line.getBytes());
			        fos.close();		  	
			        message = "ActivityConnect >> Create File Settings SUCCESS";
					Log.d(BuildConfig.TAG, message);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					message = "ActivityConnect >> Create File Settings FAIL";
					Log.d(BuildConfig.TAG, message);
					// A failed file write is only reported in a toast; the method still returns
					// true because the preferences were already updated.
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			message = "ActivityConnect >> Saving settings FAILED";
			Log.d("Error", message);
			return false;
		}
		return true;
	}

	/**
	 * Resets the fields, the connection preferences and the advanced options. It then rewrites
	 * both the settings file and the preference file so they match the reset values.
	 */
	public void clearSettings()
	{
		String message = "ActivityConnect >> Clear settings";
		Log.d(BuildConfig.TAG, message);
		serverAddress.setText("",TextView.BufferType.EDITABLE);
		// The port is reset to 1987 in both the field and the preferences. The settings file
		// written below therefore holds "#~##~#1987#~##~##~#" followed by the language and
		// selected file from the preferences.
		serverPort.setText(1987+"",TextView.BufferType.EDITABLE);
		user.setText("",TextView.BufferType.EDITABLE);
		this.password.setText("",TextView.BufferType.EDITABLE);

		try
		{
			CoreFactory.Prefs().setServer_address("");
			CoreFactory.Prefs().setPort(1987);
			CoreFactory.Prefs().setUser("");
			CoreFactory.Prefs().setPassword("");
			CoreFactory.Prefs().setSelectedFile("");

			// Create File
			try
			{
				message = "ActivityConnect >> Create File Settings";
				Log.d(BuildConfig.TAG, message);
				File file = new File(getApplicationContext().getFilesDir(), BuildConfig.APP_NAME+".device.settings"); 
				if (file.exists())
					file.delete();
				
				// This uses the same six-field layout as saveSettings. The selected file is always
				// included here because it was just set to "".
				String line = this.serverAddress.getText().toString()+"#~#"+this.serverPort.getText().toString()+"#~#"+this.user.getText().toString()+"#~#"+
						this.password.getText().toString()+"#~#"+CoreFactory.Prefs().getLanguage()+"#~#"+CoreFactory.Prefs().getSelectedFile().toString();
			    FileOutputStream fos = openFileOutput(BuildConfig.APP_NAME+".device.settings", Context.MODE_PRIVATE);
		        fos.write(line.getBytes());
		        fos.close();
				message = "ActivityConnect >> Create File Settings SUCCESS";
				Log.d(BuildConfig.TAG, message);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				message = "ActivityConnect >> Create File Settings FAIL";
				Log.d(BuildConfig.TAG, message);
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			//Remove Default Folder
			CoreFactory.Prefs().setDefaulFolder("");
			
			//Clear Advanced Settings -  Preferences
			CoreFactory.Prefs().setDeleteFileProcess(-1);
			CoreFactory.Prefs().setAllowFolderBrowse(-1);
			
			Configuration.SPARAM_KEEPORIGINAL = 1;
			Configuration.SPARAM_ALLOWFOLDERBROWSE = 1;
			Configuration.SPARAM_ALLOWREPOSITORY = 1;
			Configuration.SPARAM_ALLOWVERIFICATION = 1;
			
			// Create File
			try
			{
				message = "ActivityConnect >> Create File Preferences";
				Log.d(BuildConfig.TAG, message);
				File file = new File(getApplicationContext().getFilesDir(), BuildConfig.APP_NAME+".device.preference"); 
				if (file.exists())
					file.delete();
				
				// This line has three fields: default folder, delete-file setting and
				// folder-browse setting. If the getters return what was just set, it reads
				// "#~#-1#~#-1".
				String line = CoreFactory.Prefs().getDefaultFolder()+"#~#"+CoreFactory.Prefs().getDeleteFileProcess()+"#~#"+CoreFactory.Prefs().getAllowFolderBrowse();
				
			    FileOutputStream fos = openFileOutput(BuildConfig.APP_NAME+".device.preference", Context.MODE_PRIVATE);
			    fos.write(line.getBytes());
			    fos.close();
			    
				message = "ActivityConnect >> Create File Preferences SUCCESS";
				Log.d(BuildConfig.TAG, message);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				message = "ActivityConnect >> Create File Settings FAIL";
				Log.d(BuildConfig.TAG, message);
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			message = "ActivityConnect >> Saving settings FAILED";
			Log.d("Error", message);
		}
	}

	/**
	 * sel_lang is a lang_list index as a string, or null to re-apply the stored language. Only a
	 * real selection changes the stored language and saves the settings.
	 */
	public void changeLanguage(String sel_lang)
	{
		//Change language
		String message = "ActivityConnect >> Start change language";
		Log.d(BuildConfig.TAG, message);
		if (sel_lang != null)
			CoreFactory.Prefs().setLanguage(""+CoreFactory.Prefs().getLanguageFromIndex(sel_lang));
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();	

		// Prefs changes the configuration object, and updateConfiguration then applies it to this
		// activity's resources. Only after that do getString calls return text in the new
		// language.
		CoreFactory.Prefs().changeLanguage(conf);
		
		res.updateConfiguration(conf, dm);
		
		//realiza cambios en el fichero
		if (sel_lang != null)
			saveSettings();
		//Refresh app texts
		refreshTextLang(sel_lang);
	}
	
	public void refreshTextLang(String first_case)
	{
		// When a language is stored, lang_1 shows entry 1 if the current language is not 0, and
		// entry 0 if it is. lang_2 shows the first entry that is not the current language, not
		// English and not lang_1's text. If no entry matches, lang_2 keeps its previous text and
		// tag.
		if(CoreFactory.Prefs().getLanguage() != null)
		{
			if(Integer.parseInt(CoreFactory.Prefs().getLanguage())!=0)
			{
				lang_1.setText(lang_list[1]);
				lang_1.setTag(1);
			}else{
				lang_1.setText(lang_list[0]);
				lang_1.setTag(0);
			}
			
			for(int i=0;i<lang_list.length;i++)
			{
				//Neither the current language, English, nor the first option
				if(Integer.parseInt(CoreFactory.Prefs().getLanguage())!=CoreFactory.Prefs().getLanguageFromIndex(""+i) && 
						(!lang_list[i].toLowerCase().equals("english") && !lang_list[i].equals(lang_1.getText()))){
					lang_2.setText(lang_list[i]);
					lang_2.setTag(i);
					break;
				}
			}
		}else{
			//organizes the first time the app language
			String local_language = Locale.getDefault().getDisplayLanguage().toLowerCase();
			lang_1.setTag(0);
			
			if(local_language.equals("english"))
			{	//se queda en ingles
				lang_1.setText(lang_list[0]);
				lang_2.setText(lang_list[2]);
				lang_2.setTag(2);
			}else{
				lang_1.setText(lang_list[0]);
				lang_2.setText(lang_list[1]);
				lang_2.setTag(1);
			}
		}
		
		lang_3.setText(R.string.more);
				
		// This always resets the button to "connect". On a user selection, the block below
		// corrects it to "logout" when connected, and onCreate does the same after its own call.
		if(Connect!=null && description!=null){
			Connect.setText(getResources().getString(R.string.connect));  
			description.setText(getResources().getString(R.string.connectstart));
		}
		
		// Hints and the toolbar title are reloaded only for a user selection. On the onCreate call
		// they come from the layout inflated just before.
		if(first_case!=null)
		{
			TextInputLayout tserver = (TextInputLayout)findViewById(R.id.text_input_server);
			TextInputLayout tport = (TextInputLayout)findViewById(R.id.text_input_port);
			TextInputLayout tuser = (TextInputLayout)findViewById(R.id.text_input_user);
			TextInputLayout tpass = (TextInputLayout)findViewById(R.id.text_input_pass);
			Button tconnect = (Button)findViewById(R.id.button_connect);
			
			tserver.setHint(getResources().getString(R.string.server_address));
			tport.setHint(getResources().getString(R.string.port));
			tuser.setHint(getResources().getString(R.string.username));
			tpass.setHint(getResources().getString(R.string.password));
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setTitle(getResources().getString(R.string.title_activity_settings));
			
			if(!CoreFactory.Funcs().isConnected())
				tconnect.setText(R.string.connect);  
			else
				tconnect.setText(R.string.logout);
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event){ 
		// A touch that no view handled hides the soft keyboard from the focused field, and the
		// touch is always reported as consumed.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		View focused = getCurrentFocus();
		if (focused != null)
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);      
    	return true; 
	}
	
	@Override
    public void onBackPressed() {
		Intent intent = new Intent(ActivityConnect.this, MainActivity.class);
		// MainActivity receives the extra "calling-activity" with value 1, and this screen is
		// finished instead of being kept on the back stack.
		intent.putExtra("calling-activity", 1);
		startActivity(intent);
		finish();
	}
}
