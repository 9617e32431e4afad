package id.caltelin.mangatime;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Fragments.DiscoveryFragment;

import org.junit.Test;

/**
 * The README's start command (mvn -B test -Dtest=MainScreen): starts the stand-in site and MainActivity the way
 * Robolectric hosts it, waits for the Home lists and prints what the main screen shows. Not part of the test run.
 */
public class MainScreen extends AppTestBase {

    static String tabs(TabLayout tabs) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == tabs.getSelectedTabPosition() ? "[" + tabs.getTabAt(i).getText() + "]" : tabs.getTabAt(i).getText()).append("  ");
        }
        return names.toString().trim();
    }

    @Test
    public void show() {
        MainActivity main = startMain();
        final RecyclerView update = homeList(main, R.id.list_manga_update);
        final RecyclerView newest = homeList(main, R.id.list_manga_terbaru);
        final RecyclerView popular = homeList(main, R.id.list_manga_populer);
        waitFor("the Home lists", () -> count(update) > 0 && count(newest) > 0 && count(popular) > 0);

        System.out.println("\n== " + main.getString(R.string.app_name) + " (MainActivity) ==");
        System.out.println("Discovery tabs: " + tabs(fragment(main.getSupportFragmentManager(), DiscoveryFragment.class)
                .getView().findViewById(R.id.tab_layout)));
        System.out.println("Update:  " + String.join(" | ", texts(update, R.id.judul_manga)));
        System.out.println("Terbaru: " + String.join(" | ", texts(newest, R.id.judul_manga)));
        System.out.println("Populer: " + String.join(" | ", texts(popular, R.id.judul_manga)));
        System.out.println("Bottom tabs: " + tabs(main.findViewById(R.id.bottom_tab)) + "\n");
    }
}
