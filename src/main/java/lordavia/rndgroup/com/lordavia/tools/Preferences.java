/*
 * Reads strings from the private "settings" shared preferences, stored as settings.xml; a missing
 * key returns an empty string.
 */
package lordavia.rndgroup.com.lordavia.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String SETTINGS_FILE = "settings";

    public static synchronized String ReadString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }


}
