/*
 * Central store of preference key names, other key strings and app-wide static state, plus a
 * helper that asks the system ConnectivityManager whether any network is active. The static fields
 * are plain mutable globals shared by every class that reads them, so a value set in one place is
 * seen everywhere for the life of the process.
 */
package id.caltelin.mangatime.Tools;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    /**
     * Final keys, unlike the group below, so these names cannot be reassigned at runtime.
     */
    public static final String DB_PREF = "db_pref";
    public static final String NIGHT_PREF = "night_pref";
    public static final String KIDAL_PREF = "kidal_pref";
    public static final String SWIPE_PREF = "swipe_pref";
    public static final String PAGE_PREF = "page_pref";
    public static final String HISTORY_PREF = "history_pref";

    /**
     * Not final: any code can reassign these keys, and later readers see the new value.
     */
    public static String MANGA_RECENT = "manga_recent";
    public static String MANGA_FAVORITE = "manga_favorite";
    public static String MANGA_DETAIL = "manga_detail";
    public static String MANGA_DATA = "manga_data";
    public static String GENRE = "genre";
    public static String JUMLAH_UPDATE = "jumlah_update";
    public static String LIST_DOWNLOAD = "list_download";
    public static String LIST_DOWNLOAD_MANGA = "list_download_manga";
    public static String LIST_CHAPTER = "list_chapter";

    /**
     * One shared list for the whole process; it starts empty and is never synchronized here.
     */
    public static List<String> dataForbidden = new ArrayList<>();

    public static String randomManga = null;

    /**
     * All flags start false and keep that value until some caller sets them.
     */
    public static boolean isNightMode = false;
    public static boolean isKidal = false;
    public static boolean isSwipe = false;
    public static boolean isSavePage = false;
    public static boolean isSaveHistory = false;

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports true whenever the system has an active network entry at all; it does not ask
        // whether that network is actually connected.
        if (conMgr.getActiveNetworkInfo() != null)
            return true;
        else
            return false;
    }
}
