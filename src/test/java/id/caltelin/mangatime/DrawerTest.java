/*
 * Tests of the main screen's navigation drawer items: the settings screen, with each switch
 * writing both its preference and its static flag, the orientation choice, and night mode
 * restarting the main screen; the about and web form screens; sharing and rating; and the update
 * check when a newer version exists, when none does, and when the site cannot be reached. navigate
 * invokes a drawer menu item by id as if it were tapped. assertSwitchWrites checks a switch's
 * shown state against the stored value before flipping it. Some tests set system properties that
 * change how the site answers.
 */
package id.caltelin.mangatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Switch;

import id.caltelin.mangatime.Activities.AboutActivity;
import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Activities.ReportActivity;
import id.caltelin.mangatime.Activities.SettingActivity;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.CustomWebClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTestBase {
    /**
     * Address the rate dialog and the update dialog are both expected to open.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=id.caltelin.mangatime&hl=in";

    /**
     * Performs the drawer menu action directly, without opening the drawer and clicking its item.
     */
    static void navigate(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Checks that the switch shows the stored value, flips it, then reads the preference with the
     * old value as default, so the check passes only if the switch really wrote the new value; for
     * example, a stored false reads back true only after a write.
     */
    static void assertSwitchWrites(SettingActivity setting, int id, String key, boolean stored) {
        Switch toggle = setting.findViewById(id);
        assertEquals(stored, toggle.isChecked());
        toggle.setChecked(!stored);
        assertEquals(!stored, prefs().getBoolean(key, stored));
    }

    @Test
    public void settingsShowAndWriteEachPreferenceAndANightModeChangeRestartsTheMainScreenAtNight() {
        // The swipe preference is stored as false before start, so its switch begins unticked.
        prefs().edit().putBoolean(Constant.SWIPE_PREF, false).commit();
        MainActivity main = startMain();
        navigate(main, R.id.setting_nav);
        SettingActivity setting = launched(main, SettingActivity.class);
        assertSwitchWrites(setting, R.id.swipe_switch, Constant.SWIPE_PREF, false);
        // Flipping a switch also updates the matching static flag in Constant, not only the stored
        // preference.
        assertTrue(Constant.isSwipe);
        assertSwitchWrites(setting, R.id.swipe_histori, Constant.HISTORY_PREF, true);
        assertFalse(Constant.isSaveHistory);
        assertSwitchWrites(setting, R.id.swipe_posisi, Constant.PAGE_PREF, true);
        assertFalse(Constant.isSavePage);
        assertSwitchWrites(setting, R.id.swipe_kidal, Constant.KIDAL_PREF, false);
        assertTrue(Constant.isKidal);

        // The orientation summary reads Vertikal while nothing is stored.
        assertText("Vertikal", setting.findViewById(android.R.id.content), R.id.sub_orientation);
        setting.findViewById(R.id.orientation_setting).performClick();
        assertEquals("Pilih Orientasi", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Horizontal", prefs().getString("orientation", null));
        assertText("Horizontal", setting.findViewById(android.R.id.content), R.id.sub_orientation);

        // Night mode is flipped last, because leaving the settings screen after that change
        // restarts the main screen.
        assertSwitchWrites(setting, R.id.night_switch, Constant.NIGHT_PREF, false);
        setting.findViewById(R.id.back_setting).performClick();
        Intent restart = started(setting, MainActivity.class);
        // The restart clears the activities above the main screen instead of stacking another one
        // on top.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The system back button also restarts the main screen; that intent is started to check
        // the night theme.
        setting.onBackPressed();
        MainActivity night = show(MainActivity.class, started(setting, MainActivity.class)).get();
        TypedValue accent = new TypedValue();
        night.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        // Both the theme's accent colour and the drawer background resolve to their night
        // variants.
        assertEquals(night.getResources().getColor(R.color.colorAccentNight), accent.data);
        assertEquals(night.getResources().getColor(R.color.backgroundNight),
                ((ColorDrawable) night.findViewById(R.id.drawer_layout).getBackground()).getColor());
    }

    @Test
    public void aboutOpensAndItsArrowClosesIt() {
        MainActivity main = startMain();
        navigate(main, R.id.nav_tentang);
        AboutActivity about = launched(main, AboutActivity.class);
        about.findViewById(R.id.back_tentang).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void suggestionsAndReportsOpenTheirFormInTheWebView() {
        MainActivity main = startMain();
        navigate(main, R.id.nav_masukkan);
        // The suggestion item passes its form address as the url extra.
        assertEquals("https://forms.example/masukkan", started(main, ReportActivity.class).getStringExtra("url"));
        navigate(main, R.id.nav_saran);
        ReportActivity report = launched(main, ReportActivity.class);
        WebView web = report.findViewById(R.id.webview_report);
        // The report screen loads its url extra in a web view that uses CustomWebClient.
        assertEquals("https://forms.example/saran", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof CustomWebClient);
        report.findViewById(R.id.back_report).performClick();
        assertTrue(report.isFinishing());

        DetailMangaActivity detail = detail(PEDANG);
        // The detail page's options menu has a Laporkan item that opens the same report screen
        // with a separate form address.
        detail.findViewById(R.id.option_chapter_detail).performClick();
        clickMenuItem("Laporkan");
        assertEquals("https://report.example/form", started(detail, ReportActivity.class).getStringExtra("url"));
    }

    @Test
    public void shareSendsTheAppsTextAndRateOpensTheStorePage() {
        MainActivity main = startMain();
        navigate(main, R.id.nav_share);
        // Share wraps an ACTION_SEND intent in a chooser, and the shared text names the app.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Manga Time"));

        navigate(main, R.id.nav_rate);
        // The rate dialog's button opens the store page and closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tombol_rate).performClick();
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theUpdateCheckTellsOfANewVersionOfNoneOrOfANetworkProblem() {
        MainActivity main = startMain();
        navigate(main, R.id.nav_update);
        // With the installed version, the site reports a newer one, and the positive button opens
        // the store page.
        waitFor("the answer", () -> dialogTitle().equals("Update Tersedia"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());

        // Setting the installed version name to 1.1 makes the same check answer that no update is
        // available.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.1";
        navigate(main, R.id.nav_update);
        waitFor("the answer", () -> dialogTitle().equals("Update belum tersedia"));

        // The site.down property makes the next check fail, and the failure shows only a network
        // toast.
        System.setProperty("site.down", "true");
        navigate(main, R.id.nav_update);
        waitFor("the answer", () -> "Masalah Jaringan".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStalledLaunchCheckGivesUpSoTheManualCheckStillAnswers() {
        // site.stall is set before start so the check made at launch hangs; the manual check
        // afterwards must still get its answer.
        System.setProperty("site.stall", "/store/");
        MainActivity main = startMain();
        navigate(main, R.id.nav_update);
        waitFor("the answer", () -> dialogTitle().equals("Update Tersedia"));
    }
}
