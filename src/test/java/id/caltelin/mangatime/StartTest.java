/*
 * Checks how the main screen starts and ends: its theme, bottom tabs and drawer under the splash
 * screen, the store-update prompt that is shown once, the no-internet notice and how it clears,
 * event listeners after a recreate, and leaving with two back presses. Each test first sets any
 * preference, system property or connectivity state it needs, then starts MainActivity through the
 * base class.
 */
package id.caltelin.mangatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Activities.SplashScreen;
import id.caltelin.mangatime.Fragments.DiscoveryFragment;
import id.caltelin.mangatime.Fragments.GenreFragment;
import id.caltelin.mangatime.Fragments.HomeFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void mainActivityStartsOnTheDayThemeUnderTheSplashWithFourTabsAndADrawer() {
        final MainActivity main = startMain();
        TypedValue accent = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        // The resolved colorAccent must equal the day colour, which shows the activity starts on
        // its day theme.
        assertEquals(main.getResources().getColor(R.color.colorAccentDay), accent.data);

        // MainActivity launches SplashScreen over itself, and the splash must finish by the end of
        // the test.
        final SplashScreen splash = launched(main, SplashScreen.class);
        TabLayout tabs = main.findViewById(R.id.bottom_tab);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        final DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.menu).performClick();
        // Robolectric draws no frames, so the drawer's slide is stepped the way a frame would step it.
        waitFor("the drawer to open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        waitFor("the splash to close", splash::isFinishing);
    }

    @Test
    public void atLaunchANewStoreVersionIsOfferedOnceAndRemembered() {
        // With no saved version, the launch check treats the store version as new and prompts.
        prefs().edit().remove("version").commit();
        startMain();
        waitFor("the prompt", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Update Tersedia", dialogTitle());
        // The store version, "1.1", is saved as soon as the prompt shows, before any button is
        // pressed.
        assertEquals("1.1", prefs().getString("version", null));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Dialog prompt = ShadowDialog.getLatestDialog();

        // The launch check runs before the home page's fetch, so a filled home list means it is over.
        MainActivity again = startMain();
        final RecyclerView update = homeList(again, R.id.list_manga_update);
        waitFor("the home list", () -> count(update) > 0);
        // The same dialog is still the latest one, so the second launch showed no prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStartOfflineShowsTheNoInternetNoticeUntilTheConnectionComesBackAndTheListsLoad() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline start has been
        // checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network plus "site.down" make the first fetches of both the genre and home
        // pages fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty("site.down", "true");
        MainActivity main = startMain();
        DiscoveryFragment discovery = fragment(main.getSupportFragmentManager(), DiscoveryFragment.class);
        View genre = fragment(discovery.getChildFragmentManager(), GenreFragment.class).getView();
        View home = fragment(discovery.getChildFragmentManager(), HomeFragment.class).getView();
        assertEquals(View.VISIBLE, genre.findViewById(R.id.overlay_no_internet).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_no_internet).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        System.clearProperty("site.down");
        final RecyclerView genres = genre.findViewById(R.id.list_genre_manga);
        final RecyclerView update = home.findViewById(R.id.list_manga_update);
        // After the network returns and the property is cleared, the lists fill (4 genres and 4
        // updates) without the activity restarting.
        waitFor("the lists", () -> count(genres) == 4 && count(update) == 4);
        assertEquals(View.GONE, genre.findViewById(R.id.overlay_no_internet).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.overlay_no_internet).getVisibility());
    }

    @Test
    public void aRecreatedMainScreenLeavesNoOldTabListening() {
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        DiscoveryFragment discovery = fragment(main.get().getSupportFragmentManager(), DiscoveryFragment.class);
        // The old child fragments and the discovery fragment itself are copied before recreate,
        // because recreate replaces them.
        List<Fragment> old = new ArrayList<>(discovery.getChildFragmentManager().getFragments());
        old.add(discovery);
        main.recreate();
        for (Fragment fragment : old) {
            // A fragment still registered on the default EventBus after recreate would keep
            // receiving events for a screen that is gone.
            assertFalse(fragment + " still listens", EventBus.getDefault().isRegistered(fragment));
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = startMain();
        main.onBackPressed();
        assertEquals("Tekan lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moving the main looper's clock ahead by 2.1 seconds expires the first press. The next
        // press only shows the toast again, and a third press within the window closes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
