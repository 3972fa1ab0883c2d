/*
 * Reads and writes string values in a private SharedPreferences file. DEFAULT_VALUE stands for a
 * preference that is unset or can't be reached.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.content.Context;

/**
 * Methods to get and set a preference using a default value.
 */
public class PreferenceHelper {
	
	   /**
     * Get a preference 
     * @param context
     * @param name
     * @return
     */
    public static String getPreference(Context context,String name) {
        android.content.SharedPreferences preferences = null;
        String s = null;
        // A null context yields DEFAULT_VALUE, so callers treat it the same as an unset
        // preference.
        if (context == null) {
        	MLog.error("Could not get preference on null context! " + name);
        	s = DEFAULT_VALUE;
        } else {
	        //Get Preference
	        preferences = context.getSharedPreferences("sublimesettings", Context.MODE_PRIVATE);
	        s = preferences.getString(name, DEFAULT_VALUE);
        }
        return s;
    }
    
    /**
     * Sentinel returned for absent names. setPreference stores it in place of null, so a stored
     * null reads back as unset.
     */
    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
    
    
    
    /**
     * Set a preference 
     * @param context
     * @param name
     * @param value
     */
    public static void setPreference(Context context,String name, String value) {
        android.content.SharedPreferences preferences = null;
        MLog.info("Seting pref " + name + " to "+ value);
        if (context == null) {
        	MLog.error("Could not set preference on null context! " + name);
        } else {
	        //Set Preference
	        preferences = context.getSharedPreferences("sublimesettings", Context.MODE_PRIVATE);
	        if (value == null) value = DEFAULT_VALUE;
	        android.content.SharedPreferences.Editor prefsPrivateEditor = preferences.edit();  
	        prefsPrivateEditor.putString(name, value);  
	        // commit writes synchronously before returning.
	        prefsPrivateEditor.commit();
        }
    }


    /**
     * Formats a flag for display as On or Off.
     */
    public static String onOff(boolean state) {
        return state ? "On" : "Off";
    }

}
