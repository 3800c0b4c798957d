/*
 * Lists the APKs in /system/app as a multiple-choice list and uses a root shell to freeze, defrost
 * or delete the apps the user checks. Loading runs showApps on a background task and then sets the
 * adapter; each tap on a row adds the app's file name and package name to two lists. Each button
 * builds a list of shell lines in the shared Commands field and records the action in Command, and
 * areYouSure then runs them on doCmdTask. Below API 14 freezing uses the pm copied into dataPath;
 * from API 14 up it renames the .apk to .frz. After a delete the user is offered a cache wipe and
 * a reboot.
 */
package com.torletra.system.app.debloater;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SystemAppDebloaterActivity extends ListActivity {
	/**
	 * Refers to this activity, so that dialogs and toasts built inside anonymous listeners can use
	 * it as their context.
	 */
	public SystemAppDebloaterActivity activity = this;
	public static String path = "/system/app";
	/**
	 * Holds the pm and reboot files that copyFiles unpacks from raw resources; every command that
	 * runs them uses this full path.
	 */
	public static String dataPath = "/data/data/com.torletra.system.app.debloater/files";
	private File file;
	/**
	 * Display strings for the list adapter: a file name without its extension, with " (F)" added
	 * when the app is frozen.
	 */
	private List<String> myList;
	/**
	 * File names without extension for the checked rows; delete reads this list and pNames by the
	 * same index, so the two are filled and emptied in pairs.
	 */
	private List<String> Apps;
	private List<String> pNames;
	/**
	 * Names of the apps that pm reports as disabled; filled only below API 14.
	 */
	private List<String> frozen;
	private PackageManager pm;
	/**
	 * Shell lines for the next doCmdTask; the button listeners, onListItemClick and rebootD each
	 * replace it before using it.
	 */
	private List<String> Commands;
	/**
	 * Picks the confirmation text, the progress text and the follow-up in doCmdTask; any value
	 * other than delete or freeze is treated as defrost.
	 */
	private String Command;
	private Button delete;
	private Button clear;
	private Button freeze;
	private Button defrost;
	private LinearLayout bttns;
	/**
	 * Set when the user accepts the reboot, so that the task running the reboot lines does not
	 * open the reboot prompt again when it ends.
	 */
	private Boolean reboot = false;
	/**
	 * Chooses how freezing works: pm disable/enable below API 14, renaming .apk to .frz from API
	 * 14 up.
	 */
	private Boolean ICS = false;
	
	/** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
	    setContentView(R.layout.debloat_main);
        bttns = (LinearLayout)findViewById(R.id.linear_buttons_debloat);
        delete = (Button)findViewById(R.id.button_deb_delete);
        clear = (Button)findViewById(R.id.button_deb_clear);
        freeze = (Button)findViewById(R.id.button_deb_freeze);
	    defrost = (Button)findViewById(R.id.button_deb_defrost);
	    
	    // Check for Android API 14 (ICS) or higher
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	ICS = true;
	    } 

	    // Starts the list load as well, unless root is missing.
	    checkRoot();
	    
	    clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The buttons reappear once a row is checked.
            	bttns.setVisibility(View.GONE);
            	// Reloading rebuilds Apps and pNames empty in showApps, so no selection remains
            	// afterwards.
            	new loadList().execute("");
        }}); 
          
	    // Listener for button "Freeze"
	    freeze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	Command = "freeze";
            	Commands = new ArrayList<String>();
            	// Every command list opens /system for writing first and, except for delete's
            	// /data remount, restores it to read-only at the end.
            	Commands.add("busybox mount -o remount,rw /system");
            	if (!ICS) {
            		for(int i = 0; i < pNames.size(); i++){
                		String pak = pNames.get(i);
                		// Works on package names, because pm disable takes a package, not a file.
                		Commands.add(dataPath + "/" + "pm disable " + pak);
                	}
            	} else {
            		for(int i = 0; i < Apps.size(); i++){ // For Android API 14 (ICS) and above
                    	String app = Apps.get(i);
                    	// Works on file names: the APK is renamed, so showApps marks it frozen by
                    	// its .frz extension.
                    	Commands.add("busybox mv -f " + path + "/" + app + ".apk " + path + "/" + app + ".frz");
                	}
            	}
            	Commands.add("busybox mount -o remount,ro /system");
            	areYouSure();
        }});
	    
	    // Listener for button "Defrost"
		defrost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	            	
            	Command = "defrost";
            	Commands = new ArrayList<String>();
            	Commands.add("busybox mount -o remount,rw /system");
            	if (!ICS) {
            		for(int i = 0; i < pNames.size(); i++){
                		String pak = pNames.get(i);
                		// Undoes the freeze above for the same package.
                		Commands.add(dataPath + "/" + "pm enable " + pak);
                	}
            	} else {
            		for(int i = 0; i < Apps.size(); i++){  // For Android API 14 (ICS) and above
                    	String app = Apps.get(i);
                    	// Moves the renamed file back to its .apk name.
                    	Commands.add("busybox mv -f " + path + "/" + app + ".frz " + path + "/" + app + ".apk");
                	} 
            	}
            	Commands.add("busybox mount -o remount,ro /system");
            	areYouSure();   
            }
		});

		// Listener for button "Delete"
	    delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Command = "delete";
            	Commands = new ArrayList<String>();
            	Commands.add("busybox mount -o remount,rw /system");
            	Commands.add("busybox mount -o remount,rw /data");
            	for(int i = 0; i < Apps.size(); i++){
                	String app = Apps.get(i);
                	String pak = pNames.get(i);
                	// Clears the package's data through pm before its data folder is removed by
                	// hand.
                	Commands.add(dataPath + "/" + "pm clear " + pak);
                	Commands.add("busybox rm -r /data/data/" + pak);
                	// Removes both the .apk and the .frz name, so the app goes whether or not it
                	// was frozen.
                	Commands.add("busybox rm -f " + path + "/" + app + ".apk " + path + "/" + app + ".frz");
                	File file = new File(path, app + ".odex");
            	    // Checked in the app's own process while the list is built, so an .odex line
            	    // is only added when the file is present now.
            	    if (file.exists()) {
                    	Commands.add("busybox rm -f " + path + "/" + app + ".odex");
            	    }
                }
            	Commands.add("busybox mount -o remount,ro /system");
            	areYouSure();
        }});
	}
	
	// Make array list of apps to display	
	private void showApps() {
		// Runs on loadList's background thread. For an entry such as
		// "package:/system/app/Foo.apk=com.foo", the steps below strip the folder, the extension
		// and everything after "=", which leaves "Foo".
		if (!ICS) {
		    String getIt = "";
		    // Without su the output stays empty, split returns one empty piece, and frozen stays
		    // empty.
		    if (ShellInterface.isSuAvailable()) {
		    	getIt = ShellInterface.getProcessOutput(dataPath + "/" + "pm list packages -d -f");
		    }
		    frozen = new ArrayList<String>();
		    String[] tmp = getIt.split("package:");
		
		    // Starts at 1 because piece 0 is the text before the first "package:".
		    for(int i = 1; i < tmp.length; i++){
		    	tmp[i] = tmp[i].replace(path + "/", "").replace(".apk", "").split("=")[0];
		        frozen.add(tmp[i]);
		    }
	    }
	    
	    myList = new ArrayList<String>();
	    Apps = new ArrayList<String>();
	    pNames = new ArrayList<String>();
	    file = new File(path);
	    File [] list = file.listFiles();
	    for(int i = 0; i < list.length; i++){	  // Leave out .odex files
		    String temp = list[i].getName();
		    if (!temp.contains(".odex")) {
		    	// "Bar.apk" becomes "Bar"; a frozen "Bar.frz" keeps its name here and is handled
		    	// in the branch for API 14 and above.
		    	String extRem = temp.replace(".apk", "");
		    	String frozeT = "";
			    if (!ICS) {
				    // An app is marked when its name matches a disabled entry exactly.
				    for(int x = 0; x < frozen.size(); x++){
				    	String app = frozen.get(x);
				    	if(extRem.equals(app)){ // Mark disabled apps with (F)
				    		frozeT = " (F)";
				    	}	
				    }
			    } else {  							// For Android API 14 (ICS) and above
			        if (temp.contains(".frz")) {    // Mark renamed .frz apps with (F)
			        	extRem = temp.replace(".frz", "");
				    	frozeT = " (F)";
			        }
			    }
			    myList.add(extRem + frozeT);
		    }
	    }
	    // Sorts without regard to case, so "camera" and "Browser" order as B, c.
	    Collections.sort(myList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
			return s1.compareToIgnoreCase(s2);
			}	
	    });
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    // The row text, which can carry the " (F)" mark.
	    String item = (String) getListAdapter().getItem(position);
	    String aName = item;
	    
	    // A frozen file exists only as .frz, so it is renamed back to .apk for a moment so that
	    // the archive can be read below.
	    if ((ICS) && (aName.contains(" (F)"))) { // For Android API 14 (ICS) and above
	    	String temp = aName.replace(" (F)", "");
        	Commands = new ArrayList<String>();
        	Commands.add("busybox mount -o remount,rw /system");
        	Commands.add("busybox mv -f " + path + "/" + temp + ".frz " + path + "/" + temp + ".apk");
	    	try {doCmds(Commands);} catch (Exception e) { e.printStackTrace(); }
	    }
        item = item.replace(" (F)","");
		pm = this.getPackageManager();
		// Returns null when the file can't be parsed as a package; the package name is taken from
		// here.
		PackageInfo info = pm.getPackageArchiveInfo(path + "/" + item + ".apk", PackageManager.GET_ACTIVITIES);
	    // Puts the frozen file back under its .frz name once the archive has been read.
	    if ((ICS) && (aName.contains(" (F)"))) { // For Android API 14 (ICS) and above
	    	String temp = aName.replace(" (F)", "");
        	Commands = new ArrayList<String>();
        	Commands.add("busybox mount -o remount,rw /system");
        	Commands.add("busybox mv -f " + path + "/" + temp + ".apk " + path + "/" + temp + ".frz");
	    	try {doCmds(Commands);} catch (Exception e) { e.printStackTrace(); }
	    }
	    if (info == null) { // The archive can't be read, so the row keeps the mark it had
	    	getListView().setItemChecked(position, Apps.contains(item));
	    	toast("Failed");
	    	return;
	    }
	    // The list (multiple choice) has already toggled the mark of the clicked position.
	    if (getListView().isItemChecked(position)) {
	    	Apps.add(item);
	    	pNames.add(info.packageName);
	    	bttns.setVisibility(View.VISIBLE);
	    } else {
	    	// Removes the first equal entry from each list, which keeps Apps and pNames paired.
	    	Apps.remove(item);
	    	pNames.remove(info.packageName);
	    }
	    // Hides the buttons when the last checked row is unchecked.
	    if (Apps.isEmpty()) {
	    	bttns.setVisibility(View.GONE);
	    }
	}
	
	private void checkRoot() {// Start checks
		// Busybox is searched for in /system/xbin and then in /system/bin; the warning appears
		// only when neither holds it.
		if(ShellInterface.isSuAvailable()){		
		    File file = new File("/system/xbin", "busybox");
		    if(!file.exists()){
		        File file1 = new File("/system/bin", "busybox");
		        if(!file1.exists()){
		        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
					myAlertDialog.setTitle("Busybox not detected!");
					myAlertDialog.setCancelable(false);
					myAlertDialog.setMessage("Busybox is required to run the commands to delete system " +
							"apps. Press Download to get it on the market or press Continue anyway without being able to delete " +
							"system apps.");
					myAlertDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					// Opens a market search for busybox and closes this activity.
					Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=busybox"));
					activity.startActivity(googleIntent);
					activity.finish();
					}});
					myAlertDialog.setNegativeButton("Continue without", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}});
					myAlertDialog.show();
		        }
		    }

        	File dir = new File(dataPath);
    	    // Creating the folder through su and copying pm and reboot happen only when the folder
    	    // is missing, so later starts reuse the files already there.
    	    if(!dir.exists() || !dir.isDirectory()){
    	    	if(ShellInterface.isSuAvailable()){
    	    		ShellInterface.runCommand("mkdir " + dataPath);
    	    		copyFiles("pm", getResources().openRawResource(R.raw.pm));
    	    		copyFiles("reboot", getResources().openRawResource(R.raw.reboot));
    	    	}
    	    }

	        // The list loads whether or not busybox was found, because Continue without closes the
	        // dialog and does nothing else. It loads after the copy: below API 14 it runs the
	        // bundled pm.
	        new loadList().execute("");
		    
		} else {
			// Without root the only choice is Exit, and the list is never loaded.
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
			myAlertDialog.setTitle("No root permission given!");
			myAlertDialog.setCancelable(false);
			myAlertDialog.setMessage("Root permission is required to run this app. If " + 
					"your phone isn't rooted, this app will not work. If your phone is rooted and you accidentally hit deny " +
					"when it asked for permission, open the superuser app and remove System App Debloater from its list. " +
					"Then try opening this app again and accepting root permission.");
			myAlertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}});
			myAlertDialog.show();
		}
	}
	
	// Copies files from resource to data/data directory for reading from later
	private void copyFiles(String file, InputStream myInputs) {
		OutputStream myOutput = null;
		try {
			// The target is the file of the same name under dataPath, overwritten if it exists.
			String outFileName = dataPath + "/" + file;
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns 0 or -1 at the end of the stream.
			while ((length = myInputs.read(buffer))>0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} catch (FileNotFoundException e) { toast(e.toString());
		} catch (IOException e) { toast(e.toString());
		} finally {
			try {
				// Both streams are closed here, including the resource stream the caller opened.
				if (myOutput != null) { myOutput.close(); }
				myInputs.close();
			} catch (IOException e) { toast(e.toString()); }
		}
		
		try {
			// Makes the copied file executable so that command lines can run it by its full path;
			// this runs without su, and waitFor blocks until chmod ends.
			Runtime.getRuntime().exec("chmod 755 " + dataPath + "/" + file).waitFor();
		} catch (Exception e) { toast(e.toString()); }
	}
	
	/**
	 * Runs a single command in a new su shell and blocks until that shell exits.
	 */
	public static void doRegCmd (String command) throws Exception {
		Process process = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		os.writeBytes(command + "\n");
		os.writeBytes("exit\n");
		os.flush();
		os.close();
		process.waitFor();
    }
	
	public static void doCmds (List<String> cmds) throws Exception {
		// Blocks the calling thread until the su shell exits, which is why callers on the main
		// thread wait for the whole command list.
		startCmds(cmds).waitFor();
	}
	
	// Starts a root shell that runs cmds in order, and hands it back without waiting for it.
	public static Process startCmds (List<String> cmds) throws Exception {
		Process process = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		for(String tmpCmd : cmds){
			// Each command goes on its own line, so the shell runs them one after another in list
			// order.
			os.writeBytes(tmpCmd + "\n");
		}
		// The trailing exit and closing stdin let the shell finish after the last command.
		os.writeBytes("exit\n");
		os.flush();
		os.close();
		return process;
	}
	
	public void areYouSure() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
		myAlertDialog.setTitle("Are you sure?");
		myAlertDialog.setCancelable(false);
		// Only the text changes; each action runs the same Commands list when Ok is pressed.
		if ("delete".equals(Command)){	
			myAlertDialog.setMessage("WARNING! Deleting certain system apps can have undesirable " + 
					"consequences! Try freezing an app before deleting it. Make sure you have a recent " + 
					"NAND just in case. Press Ok to continue.");
		} else if ("freeze".equals(Command)){
			myAlertDialog.setMessage("Press Ok to freeze selected app(s)");
		} else {
			myAlertDialog.setMessage("Press Ok to defrost selected app(s)");
		}
		myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			// Runs whatever Commands holds at this moment on a background task.
			new doCmdTask().execute("");
		}});
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			// Cancel keeps the checked rows and the built Commands.
			public void onClick(DialogInterface arg0, int arg1) {
		}});
		myAlertDialog.show();
	}
	
	public void rebootD() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
		myAlertDialog.setTitle("Reboot?");
		myAlertDialog.setCancelable(false);
		// Shown by doCmdTask after a delete that finished without an exception.
		myAlertDialog.setMessage("Selected app(s) have been removed. Delete dalvik-cache and reboot phone?");
		myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			reboot = true;
			Commands = new ArrayList<String>();
			Commands.add("busybox mount -o remount,rw /data");
			// Wipes dalvik-cache, and /cache as well from API 14 up, before the bundled reboot
			// restarts the phone.
			Commands.add("busybox rm -r /data/dalvik-cache/*");
        	if (ICS) {
	        	Commands.add("busybox rm -r /cache/*");
        	}
			Commands.add(dataPath + "/" + "reboot");
			// Command is still "delete" here, so the progress dialog reads "Deleting..." and
			// onPostExecute skips the prompt because reboot is now true.
			new doCmdTask().execute("");
		}});
		myAlertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			reboot = false;
        	bttns.setVisibility(View.GONE);
        	// Declining the reboot hides the buttons and reloads the list so that the deleted apps
        	// disappear.
        	new loadList().execute("");
		}});
		myAlertDialog.show();
	}
	
	public void toast(String message){
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back opens an exit prompt, and the activity closes only on Ok.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
			myAlertDialog.setTitle("Are you sure?");
			myAlertDialog.setCancelable(false);
			myAlertDialog.setMessage("Press Ok to exit the app");
			myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}});
			myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
			}});
			myAlertDialog.show();
		}
		// Returns false for every key, including back.
		return false;
	}
	    
	private class doCmdTask extends AsyncTask<String, Void, Boolean>{
		private final ProgressDialog dialog = new ProgressDialog(SystemAppDebloaterActivity.this);
	    
		// Can use UI thread here
	    protected void onPreExecute() {
	       // The progress text follows Command in the same way as the confirmation text in
	       // areYouSure.
	       if ("delete".equals(Command)){	
	    	   this.dialog.setMessage("Deleting...");
	       } else if ("freeze".equals(Command)){
	    	   this.dialog.setMessage("Freezing...");
	       } else {
	    	   this.dialog.setMessage("Defrosting...");
	       }
	       this.dialog.setCancelable(false);
	       this.dialog.show();
	    }
	    
	    protected Boolean doInBackground(final String... args) {
	    	// Success only means that doCmds threw no exception; the shell's exit value is not
	    	// read.
	    	try {doCmds(Commands);} catch (Exception e) { e.printStackTrace(); return false; }
			return true;
	    }
	    
		// Can use UI thread here
	    protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
	    		this.dialog.dismiss();
	        }
	        if (success) {
        		// Freeze and defrost list the affected names in a toast, one per line, and then
        		// reload, which empties the selection.
        		if (!"delete".equals(Command)){
        			if ("freeze".equals(Command)){
        				StringBuilder list = new StringBuilder();
        				for(int i = 0; i < Apps.size(); i++){
        					String add = Apps.get(i);
            				list.append("\n");
            				list.append(add);
                		}
                		toast("Froze:" + list);
                	}
                	else {
                		StringBuilder list = new StringBuilder();
        				for(int i = 0; i < Apps.size(); i++){
        					String add = Apps.get(i);
            				list.append("\n");
            				list.append(add);
                		}
                		toast("Defrosted:" + list);
                	}
                	bttns.setVisibility(View.GONE);
                	new loadList().execute("");
                } else if ("delete".equals(Command)){
                    // After a delete the reboot prompt appears unless this task was the one that
                    // ran the reboot lines.
                    if (!reboot) {
                    	rebootD();
                	}
                }
	       } else {
	    	  toast("Failed");
	       }
	    }
	}
	
	private class loadList extends AsyncTask<String, Void, Boolean> {
		/**
		 * Keeps the progress dialog up while showApps reads /system/app and, below API 14, runs
		 * pm.
		 */
		private final ProgressDialog dialog = new ProgressDialog(SystemAppDebloaterActivity.this);
	    
		// Can use UI thread here
	    protected void onPreExecute() {
	    	this.dialog.setMessage("Loading...");
	    	this.dialog.setCancelable(false);
	    	this.dialog.show();
	    }
	    
	    protected Boolean doInBackground(final String... args) {
	    	showApps();
	    	// Always returns true, so onPostExecute always sets a new adapter over myList.
	    	return true;
	    }
	    
		// Can use UI thread here
	    protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
	    		this.dialog.dismiss();
	        }
	        if (success) {
	        	// A new adapter is built over the myList that showApps has just replaced.
	        	setListAdapter(new ArrayAdapter<String>(SystemAppDebloaterActivity.this, R.layout.simple_list_item_multiple_choice, myList));
	       } else {
	    	  toast("Failed");
	       }
	    }
	}
}
