/*
 * Holds the shared-preferences file name and the preference keys with their defaults (speaking on;
 * unknown-number reading and score lookup off). It also holds the two intent extra keys that
 * Startup uses to pass data to ReadCallService and ShowAlertService.
 */
package com.blogspot.melvarex.phonecontrol;

public class Settings {
    
    public static String SETTINGS_NAME = "com.blogspot.melvarex.phonecontrol_preferences";
    public static String READ_SETTINGS = "read_contact";
    public static String READ_SETTINGS_ANY = "read_contact_any";
    public static String ANALYZE_SETTINGS = "analyze_contact";
    public static String ANALYZE_PHONEBOOK_SETTINGS = "analyze_contact_phonebook";
    public static boolean READ_SETTINGS_DEFAULT = true;
    public static boolean READ_SETTINGS_ANY_DEFAULT = false;
    public static boolean ANALYZE_SETTINGS_DEFAULT = false;
    public static boolean ANALYZE_PHONEBOOK_SETTINGS_DEFAULT = false;
    
    public static String SHOW_ALERT = "show_alert";
    public static String NUMBER = "phone_number";
}
