package id.caltelin.mangatime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Fragments.ChapterFragment;
import id.caltelin.mangatime.Fragments.DetailFragment;
import id.caltelin.mangatime.Fragments.DiscoveryFragment;
import id.caltelin.mangatime.Fragments.HomeFragment;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Recent;

import id.caltelin.mangatime.Tools.Constant;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInSite;

/**
 * Starts the stand-in site once and gives every test a fresh EventBus and Constant lists (statics of the
 * process, which Robolectric keeps from one test to the next), its own AsyncTask thread and screens that close
 * with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SITE = "https://mangaindo.net/";
    public static final String PEDANG = SITE + "manga/pedang-senja/";
    private static ActivityController<MainActivity> main;
    private static boolean mainPaused;
    private static final List<ActivityController<?>> shown = new ArrayList<>();
    private static ExecutorService background;

    @Before
    public void resetApp() throws Exception {
        main = null;
        mainPaused = false;
        shown.clear();
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        StandInSite.start();
        System.clearProperty("site.down");
        System.clearProperty("site.stall");
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Constant.dataForbidden.clear();
        Constant.randomManga = null;
        // The user has seen the store's version already, so the launch prompt stays out of the way.
        prefs().edit().putString("version", "1.1").commit();
    }

    /** Screens close and the app's background work stops with the test, or it would spill into the next one. */
    @After
    public void stopApp() throws InterruptedException {
        for (int i = shown.size() - 1; i >= 0; i--) {
            shown.get(i).close();
        }
        background.shutdownNow();
        background.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Builds an activity and shows it, as the system does for an intent that starts it. */
    public static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller;
    }

    /** Runs the main looper, 20 ms of its clock at a time, until the condition holds (30 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds and shows the activity of that type that `from` starts, once it has started it. */
    public static <T extends Activity> T launched(Activity from, Class<T> type) {
        Intent intent = started(from, type);
        if (main != null && from == main.get()) {
            pauseMain();
        }
        return show(type, intent).get();
    }

    /** The intent with which `from` starts an activity of that type, waited for; others started meanwhile are skipped. */
    public static Intent started(final Activity from, final Class<?> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The row view at that position, once the list has laid it out. */
    public static View row(final RecyclerView list, final int position) {
        waitFor("row " + position, () -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view id in every row of a list, bound off screen so that the list does not scroll. */
    @SuppressWarnings("unchecked")
    public static List<String> texts(RecyclerView list, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(text(holder.itemView, id));
        }
        return texts;
    }

    public static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** A list of the Discovery tab's Home page. */
    public static RecyclerView homeList(MainActivity main, int id) {
        DiscoveryFragment discovery = fragment(main.getSupportFragmentManager(), DiscoveryFragment.class);
        return fragment(discovery.getChildFragmentManager(), HomeFragment.class).getView().findViewById(id);
    }

    public static <F extends Fragment> F fragment(FragmentManager manager, Class<F> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static MainActivity startMain() {
        main = show(MainActivity.class, null);
        return main.get();
    }

    /** As on a device, the main screen pauses while another screen is over it, and its fragments stop listening. */
    public static void pauseMain() {
        if (main != null && !mainPaused) {
            main.pause();
            mainPaused = true;
        }
    }

    public static void resumeMain() {
        main.resume();
        mainPaused = false;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constant.DB_PREF, 0);
    }

    /** Clicks the item of that title in the popup menu on screen: the support PopupMenu has no shadow. */
    public static void clickMenuItem(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int w = names.length - 1; w >= 0; w--) {
            ListView list = listIn(windows.getRootView(names[w]));
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("no menu item " + title);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The title of the dialog shown last, framework or support AlertDialog. */
    public static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            return String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle());
        }
        return text(dialog.getWindow().getDecorView(), R.id.alertTitle);
    }

    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<DetailMangaActivity> detail(Intent intent) {
        pauseMain();
        ActivityController<DetailMangaActivity> controller = show(DetailMangaActivity.class, intent);
        final View page = detailPage(controller.get());
        waitFor("the detail", () -> page.findViewById(R.id.page_detail).getVisibility() == View.VISIBLE);
        return controller;
    }

    public static DetailMangaActivity detail(String url) {
        return detail(new Intent().putExtra(Constant.MANGA_DETAIL, url)).get();
    }

    /** A detail opened from a Manga, the way the Download tab opens one. */
    public static DetailMangaActivity detail(String title, Chapter... chapters) {
        Manga manga = new Manga(title, null, SITE + "img/cover/x.png", "Ongoing", null, null, null, null, null, null,
                new ArrayList<>(asList(chapters)), new ArrayList<>());
        return detail(new Intent().putExtra(Constant.MANGA_DETAIL, manga)).get();
    }

    public static View detailPage(DetailMangaActivity detail) {
        return fragment(detail.getSupportFragmentManager(), DetailFragment.class).getView();
    }

    public static RecyclerView chapters(DetailMangaActivity detail) {
        return fragment(detail.getSupportFragmentManager(), ChapterFragment.class).getView().findViewById(R.id.list_chapters);
    }

    public static Chapter chapter(String title, String url) {
        return new Chapter(url, title, false, false, null);
    }

    public static Recent[] history() {
        return new Gson().fromJson(prefs().getString(Constant.MANGA_RECENT, "[]"), Recent[].class);
    }

    /** The horizontal viewer that shows after `before`, once it is on screen. */
    public static Dialog viewerAfter(final Dialog before) {
        waitFor("the viewer", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    public static ViewPager pager(Dialog viewer) {
        ViewGroup content = viewer.findViewById(android.R.id.content);
        return (ViewPager) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void assertText(String expected, View root, int id) {
        assertEquals(expected, text(root, id));
    }
}
