package id.caltelin.mangatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;

import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Activities.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void mainActivityStartsOnTheDayThemeUnderTheSplashWithFourTabsAndADrawer() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue accent = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(main.getResources().getColor(R.color.colorAccentDay), accent.data);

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
}
