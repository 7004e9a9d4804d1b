/*
 * Holds global app state in public static fields that other classes read and write directly; e.g.
 * FlashcardAdapter reads isRestricted, isBusy and currentRole. getInstance returns one shared
 * object whose getSetting looks up a private static map and gets null for absent keys.
 */
package app.storage;

import java.util.HashMap;

/**
 * Shared static state.
 */
public class Settings2 {

    private static final Settings2 instance = new Settings2();

    private static final HashMap<String, String> settings = new HashMap<String, String>();

    public static Settings2 getInstance() {
        return instance;
    }

    public String getSetting(String key) {
        return settings.get(key);
    }

    public  static boolean isReady = false;

    public  static boolean isBusy = false;

    public  static boolean isRestricted = false;

    public static boolean isPaid = false;

    public static String userToken = null;

    public static String sessionId = null;

    public static String lastError = null;

    public static String lastMessage = null;

    /**
     * Starts null, so callers must check it before use.
     */
    public static HashMap<String, String[]> cache = null;


    /**
     * These are boxed Booleans, so they can be set to null, unlike the primitive flags above.
     */
    public static Boolean offlineMode = false;

    public static Boolean onlineMode = true;

    public static Boolean trialMode = false;

    public static Boolean testMode = false;

    public static Boolean debugMode = false;


    /**
     * These start empty rather than null, so calls such as currentRole.equals() do not throw.
     */
    public static String sessionKey = "";

    public static String currentRole = "";

    public static String currentBookId = "";

    public static String currentUserId = "";

    public static boolean hasSynced = false;

}
