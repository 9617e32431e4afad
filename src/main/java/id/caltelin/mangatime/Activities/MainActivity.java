/*
 * Runs the app's main screen: a four-page pager driven by a bottom tab bar, a side drawer menu,
 * and a version check against the app's Google Play listing. onCreate loads the saved settings
 * into the static Constant flags and chooses the theme and layout from them. It then links the
 * tabs and pager and adds listeners that recolor tab icons. Selecting tabs 1 to 3 reloads that
 * tab's JSON list from shared preferences and posts it on the EventBus. The preferences fields are
 * shared by the tab listener and the update tasks, which compare the scraped store version with
 * the stored and installed versions.
 */
package id.caltelin.mangatime.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;

import id.caltelin.mangatime.Fragments.DiscoveryFragment;
import id.caltelin.mangatime.Fragments.DownloadFragment;
import id.caltelin.mangatime.Fragments.FavoriteFragment;
import id.caltelin.mangatime.Fragments.RecentFragment;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.FavoriteListEvent;
import id.caltelin.mangatime.Tools.MangaList;
import id.caltelin.mangatime.Tools.RecentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
	/**
	 * Name of the one preferences file that holds the settings, the favorite, recent and download
	 * lists, and the last scraped store version.
	 */
	private static final String DB_PREF = "db_pref";
	private static final String NIGHT_PREF = "night_pref";
	/**
	 * Set on the first back press and cleared by a delayed callback 2 s later; a second press
	 * inside that window exits.
	 */
	boolean isBackPresed = false;
	/**
	 * Shared with the tab listener, which reassigns both, and with UpdateTask, which reads and
	 * writes the stored version through them.
	 */
	private SharedPreferences dbSharedPref;
	private SharedPreferences.Editor dbEdit;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavView;
	private TabLayout mBottomTab;
	private ViewPager mMainFragmentContainer;
	private MainTab mMainTab;
	private AsyncHttpClient klien;
	private Gson gson;
	private ImageView mMenu;
	private ImageView mAdsClick;
	private ImageView mSearch;
	private RelativeLayout mToolbar;
	private ImageView mBookmark;
	private BroadcastReceiver mRegistrationBroadcastReceiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Preferences are read first because the theme and layout choices below depend on the
		// night flag they load.
		dbSharedPref = getSharedPreferences(DB_PREF, MODE_PRIVATE);
		dbEdit = dbSharedPref.edit();

		Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);
		Constant.isSwipe = dbSharedPref.getBoolean("swipe_pref", true);
		Constant.isSaveHistory = dbSharedPref.getBoolean("history_pref", true);
		Constant.isSavePage = dbSharedPref.getBoolean("page_pref", true);
		Constant.isKidal = dbSharedPref.getBoolean("kidal_pref", false);

		// setTheme must run before super.onCreate and setContentView, or the views would be
		// inflated with the manifest theme instead.
		if (Constant.isNightMode) {
			setTheme(R.style.AppTheme_Night);
		} else {
			setTheme(R.style.AppTheme_Day);
		}


		super.onCreate(savedInstanceState);

		if (Constant.isNightMode) {
			setContentView(R.layout.activity_main_night);
		} else {
			setContentView(R.layout.activity_main);
		}
		// initView assigns mBottomTab and the pager, so every tab and pager call below depends on
		// it running here.
		initView();

		// Tab 0 gets the accent tint because it is the page shown at start; the other three get
		// plain white or black, and the listener below keeps that scheme on later changes. Both
		// layouts must define four tabs with icons, or getTabAt or getIcon yields null here.
		if (Constant.isNightMode) {
			int colorFrom = ContextCompat.getColor(this, R.color.colorAccentNight);
			mBottomTab.getTabAt(0).getIcon().setColorFilter(colorFrom, PorterDuff.Mode.SRC_IN);
		} else {
			int colorFrom = ContextCompat.getColor(this, R.color.colorAccentDay);
			mBottomTab.getTabAt(0).getIcon().setColorFilter(colorFrom, PorterDuff.Mode.SRC_IN);
		}

		if (Constant.isNightMode) {
			mBottomTab.getTabAt(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			mBottomTab.getTabAt(2).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			mBottomTab.getTabAt(3).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		} else {
			mBottomTab.getTabAt(1).getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
			mBottomTab.getTabAt(2).getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
			mBottomTab.getTabAt(3).getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
		}

		mBottomTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {

				if (Constant.isNightMode) {
					int colorTo = ContextCompat.getColor(MainActivity.this, R.color.colorAccentNight);
					tab.getIcon().setColorFilter(colorTo, PorterDuff.Mode.SRC_IN);
				} else {
					int colorTo = ContextCompat.getColor(MainActivity.this, R.color.colorAccentDay);
					tab.getIcon().setColorFilter(colorTo, PorterDuff.Mode.SRC_IN);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				if (Constant.isNightMode) {
					tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				} else {
					tab.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// On API 23 and up the light-status-bar flag gives dark status icons for the day theme;
		// passing 0 clears it for night.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			View decor = getWindow().getDecorView();

			if (!Constant.isNightMode) {
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			} else {
				decor.setSystemUiVisibility(0);
			}
		}
		mMainTab = new MainTab(getSupportFragmentManager());
		mMainFragmentContainer.setAdapter(mMainTab);

		// Links both directions: swiping the pager selects the matching tab, and tapping a tab
		// moves the pager.
		mMainFragmentContainer.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mBottomTab));
		mBottomTab.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mMainFragmentContainer));

		// Reloads stored data each time tab 1, 2 or 3 becomes selected and posts it on the
		// EventBus, so subscribers get what is saved right now. Tab 0 posts nothing, and
		// reselecting the current tab does nothing.
		mBottomTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab.getPosition() == 1) {
					dbSharedPref = getSharedPreferences(DB_PREF, MODE_PRIVATE);
					dbEdit = dbSharedPref.edit();
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					final ArrayList<Manga> data = new ArrayList<>();
					// With no saved favorites the key is absent, and an empty list is still
					// posted.
					if (dbSharedPref.getString(Constant.MANGA_FAVORITE, null) != null) {
						Manga[] ar = gson.fromJson(dbSharedPref.getString(Constant.MANGA_FAVORITE, null), Manga[].class);
						for (Manga temp : ar) {
							data.add(temp);
						}
					}
					EventBus.getDefault().post(new FavoriteListEvent(data));
					for (Manga tempp : data) {
						// The topic keeps only ASCII letters and digits of the title, e.g. "One
						// Piece!" becomes "OnePiece", because messaging topic names allow a
						// limited character set.
						String topic = tempp.getJudul().replaceAll("[^a-zA-Z0-9]", "").replaceAll(" ", "");
						Log.d("unik", topic);
						// Runs on every selection of this tab, so the same topics are subscribed
						// again each time.
						FirebaseMessaging.getInstance().subscribeToTopic(topic);
					}
					// Receiver for push notification events
					mRegistrationBroadcastReceiver = new BroadcastReceiver() {

						// The receiver captures this selection's data list, so on
						// "registrationComplete" it subscribes the favorites as they stood when
						// the tab was last selected.
						@Override
						public void onReceive(Context context, Intent intent) {

							// checking for type intent filter
							if (intent.getAction().equals("registrationComplete")) {
								for (Manga tempp : data) {
									String topic = tempp.getJudul().replaceAll("[^a-zA-Z0-9]", "").replaceAll(" ", "");
									Log.d("unik", topic);
									FirebaseMessaging.getInstance().subscribeToTopic(topic);
								}
							} else if (intent.getAction().equals("pushNotification")) {
								// new push notification is received
								String message = intent.getStringExtra("message");
							}
						}
					};
				}

				// Same pattern as tab 1 for the recent list; a missing key posts an empty list.
				if (tab.getPosition() == 2) {
					dbSharedPref = getSharedPreferences(DB_PREF, MODE_PRIVATE);
					dbEdit = dbSharedPref.edit();
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					ArrayList<Recent> data = new ArrayList<>();
					if (dbSharedPref.getString(Constant.MANGA_RECENT, null) != null) {
						Recent[] ar = gson.fromJson(dbSharedPref.getString(Constant.MANGA_RECENT, null), Recent[].class);
						for (Recent temp : ar) {
							data.add(temp);
						}
					}
					EventBus.getDefault().post(new RecentEvent(data));
				}

				// The download entry is a JSON array of keys, each naming another preference that
				// holds one Manga as JSON. E.g. ["A","B"] with only "A" stored posts a one-item
				// list, because missing entries are skipped.
				if (tab.getPosition() == 3) {
					String Json = dbSharedPref.getString(Constant.LIST_DOWNLOAD, null);
					ArrayList<String> namaManga = new ArrayList<>();
					List<Manga> data = new ArrayList<>();
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					if (Json != null) {
						String arData[] = gson.fromJson(Json, String[].class);
						for (String temp : arData) {
							namaManga.add(temp);
						}
						for (String indManga : namaManga) {
							String iManga = dbSharedPref.getString(indManga, null);
							if (iManga != null) {
								Manga tmp = gson.fromJson(iManga, Manga.class);
								data.add(tmp);
							}
						}
					}
					EventBus.getDefault().post(new MangaList(data));
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		// A limit of 4 exceeds the three other pages, so the pager never destroys any of the four
		// fragments once they are created.
		mMainFragmentContainer.setOffscreenPageLimit(4);
		mNavView.setNavigationItemSelectedListener(this);
		// The splash activity is started on top after setup, and the automatic update check starts
		// alongside it.
		startActivity(new Intent(MainActivity.this, SplashScreen.class));
		new UpdateTask().execute();
	}

	@Override
	public void onBackPressed() {
		if (isBackPresed) {
			super.onBackPressed();
			return;
		}
		this.isBackPresed = true;
		Toast.makeText(this, "Tekan lagi untuk keluar", Toast.LENGTH_SHORT).show();
		// The Handler is created on the main thread, so the reset runs there after 2000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isBackPresed = false;
			}
		}, 2000);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();


		if (id == R.id.nav_share) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "Baca 900+ manga jepang online bahasa indonesia di Manga Time");
			startActivity(Intent.createChooser(shareIntent, "Share menggunakan"));
		}

		if (id == R.id.nav_tentang) {
			startActivity(new Intent(MainActivity.this, AboutActivity.class));
		}

		if (id == R.id.nav_update) {
			// Manual check: it scrapes the same way as the automatic one but reports every outcome
			// to the user.
			new CheckUpdateTask().execute();
		}

		if (id == R.id.setting_nav) {
			startActivity(new Intent(MainActivity.this, SettingActivity.class));
		}

		if (id == R.id.nav_masukkan) {
			// ReportActivity receives the form address in the "url" extra; the next branch uses
			// the same activity with another address.
			Intent dialogIntent = new Intent(MainActivity.this, ReportActivity.class);
			dialogIntent.putExtra("url","https://forms.example/masukkan");
			startActivity(dialogIntent);
		}
		if (id == R.id.nav_saran) {
			Intent dialogIntent = new Intent(MainActivity.this, ReportActivity.class);
			dialogIntent.putExtra("url","https://forms.example/saran");
			startActivity(dialogIntent);
		}

		if (id == R.id.nav_rate) {
			// The dialog window gets a transparent background so only the custom layout is drawn.
			// Its button opens the store listing and then dismisses the dialog.
			View v = LayoutInflater.from(this).inflate(R.layout.dialog_rate, null);
			View tombol = v.findViewById(R.id.tombol_rate);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setView(v);
			final AlertDialog alertCreate = alert.create();
			alertCreate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alertCreate.show();
			tombol.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
							+ getPackageName() + "&hl=in")));
					alertCreate.dismiss();
				}
			});
		}

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onClick(View view) {
		// Only the bookmark id is handled; any other view passed here is ignored.
		if (view.getId() == R.id.bookmark) {
			startActivity(new Intent(MainActivity.this, BookmarkActvity.class));
		}
	}

	/**
	 * Fetches and parses a genre list page synchronously with Jsoup, so it must run off the main
	 * thread. An IOException leaves doc null and the method returns. Each li under
	 * ".allgreen.genrelst" becomes a Manga with its genres, title and the first regex match for
	 * url, status and cover. If a pattern finds nothing, get(0) throws IndexOutOfBoundsException.
	 * Each parsed manga is logged as JSON.
	 */
	public void getMangaList(String url) {

		List<Manga> mangas = new ArrayList<>();
		Document doc = null;

		try {
			doc = Jsoup.connect(url).get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (doc == null) {
			return;
		}

		// proses manga
		Elements list = doc.select(".allgreen.genrelst")
				.select("li");

		for (Element element : list) {

			Manga manga = new Manga();
			List<Genre> genres = new ArrayList<>();

			/* mencari arary genre */
			for (Element link : element.select(".info")
					.select(".g")
					.select("a")) {
				String linkGenre = link.absUrl("href");
				String namaGenre = link.text();

				genres.add(new Genre(linkGenre, namaGenre));
			}


			/* mencari object class mangas */
			Elements object = element.select(".left");

			/*mencari gambar*/
			Elements gambar = element.select(".anipost")
					.select(".thumb");

			/*mencari status*/
			String stats = element.select(".info")
					.html();

			/* mencari link */
			manga.setUrl(getElement(object.html(), "<a href=\"(.*?)\" title").get(0));

			/* mencari judul */
			manga.setJudul(object.select("h2").text());

			/*mencari status*/
			manga.setStatus(getElement(stats, "<b>Status</b>: (.*?)</span>").get(0));

			/*mencari array genre*/
			manga.setGenres(genres);

			/* mencari link gambar */
			manga.setCover(getElement(gambar.html(), "<img src=\"(.*?)\">").get(0));

			mangas.add(manga);

			Gson gson = new GsonBuilder().create();
			Log.d("unik", gson.toJson(manga));
		}

	}

	/**
	 * Returns capture group 1 of every non-overlapping match, in order, or an empty list when
	 * nothing matches. The pattern must contain at least one group. E.g. pattern "<a
	 * href=\"(.*?)\" title" on <a href="/m/x" title="X"> gives ["/m/x"].
	 */
	public ArrayList<String> getElement(String html, String start) {
		ArrayList<String> elements = new ArrayList<>();
		Pattern pattern = Pattern.compile(start);
		Matcher matcher = pattern.matcher(html);
		while (matcher.find()) {
			elements.add(matcher.group(1));
		}
		return elements;
	}


	/**
	 * Must run after setContentView; both the day and night layouts need all of these ids, or a
	 * listener call fails on null.
	 */
	private void initView() {
		mMenu = findViewById(R.id.menu);
		mSearch = findViewById(R.id.search);
		mToolbar = findViewById(R.id.toolbar);
		mBottomTab = findViewById(R.id.bottom_tab);
		mMainFragmentContainer = findViewById(R.id.main_fragment_container);
		mNavView = findViewById(R.id.nav_view);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
		mAdsClick = findViewById(R.id.bookmark);
		mAdsClick.setOnClickListener(this);
		mBookmark = findViewById(R.id.bookmark);
		mBookmark.setOnClickListener(this);
	}

	/**
	 * Gives the pager four fixed pages: 0 Discovery, 1 Favorite, 2 Recent, 3 Download. These match
	 * the tab positions the reload listener checks.
	 */
	public class MainTab extends FragmentPagerAdapter {

		private Fragment choosed;

		public MainTab(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only for a position whose fragment it has not yet
		 * created. Any position outside 0 to 3 falls back to the Discovery fragment set first.
		 */
		@Override
		public Fragment getItem(int position) {
			choosed = new DiscoveryFragment();

			if (position == 0) {
				choosed = new DiscoveryFragment();
			} else if (position == 1) {
				choosed = new FavoriteFragment();
			} else if (position == 2) {
				choosed = new RecentFragment();
			} else if (position == 3) {
				choosed = new DownloadFragment();
			}

			return choosed;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}

	/**
	 * Background check run once from onCreate. It reads the own text of the third element matching
	 * the listing selector as the remote version. Any exception, including a failed connection or
	 * fewer than three matches, yields null, which onPostExecute ignores.
	 */
	class UpdateTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... voids) {
			try {
				// A stalled connection fails after 20 s, so the task ends and frees the serial
				// AsyncTask queue for the manual check.
				Document document = Jsoup.connect("https://play.google.com/store/apps/details?id="
						+ getPackageName() + "&hl=in")
						.timeout(20000)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com")
						.get();

				Elements element = document.select(".hAyfc .htlgb .htlgb");
				return element.get(2).ownText();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The prompt depends first on the scraped version differing from the last stored one,
			// and that version is saved before comparing with the installed versionName. E.g.
			// stored "1.2", scraped "1.3", installed "1.2": "1.3" is saved and the dialog shows.
			// On the next launch, "1.3" equals the stored value and no dialog appears, even if the
			// app was not updated.
			String tempVersion = dbSharedPref.getString("version", null);
			if (s != null && (tempVersion == null || !s.equals(tempVersion))) {
				dbEdit.putString("version", s).apply();
				PackageManager pm = getPackageManager();
				String versiName = null;
				try {
					PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
					versiName = pInfo.versionName;
					if (!s.equals(versiName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle("Update Tersedia");
						builder.setMessage("Manga Time versi " + s + " tersedia, Update sekarang?");
						builder.setNegativeButton("Nanti", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
										+ getPackageName() + "&hl=in")));
							}
						});

						builder.show();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Manual counterpart of UpdateTask with no stored-version gate. It shows a progress dialog
	 * during the fetch and reports all three results: a newer version, no update, or a network
	 * problem when the scrape returns null.
	 */
	class CheckUpdateTask extends AsyncTask<Void, String, String> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(MainActivity.this);
			progress.setTitle("Cek Update");
			progress.setMessage("Tunggu Sebentar");
			progress.show();
		}

		@Override
		protected String doInBackground(Void... voids) {
			try {
				Document document = Jsoup
						.connect("https://play.google.com/store/apps/details?id="
								+ getPackageName()
								+ "&hl=in")
						.timeout(20000)
						.userAgent(
								"Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com").get();

				Elements element = document
						.select(".hAyfc .htlgb .htlgb");
				return element.get(2).ownText();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String s) {
			// Dismissed before any branch, so the progress dialog closes whatever the result.
			progress.dismiss();
			if (s != null) {
				PackageManager pm = getPackageManager();
				String versiName = null;
				try {
					PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
					versiName = pInfo.versionName;
					if (!s.equals(versiName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setTitle("Update Tersedia");
						builder.setMessage("Manga Time versi " + s
								+ " tersedia, Update sekarang?");
						builder.setNegativeButton("Nanti",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								});
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id="
														+ getPackageName()
														+ "&hl=in")));
									}
								});

						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setTitle("Update belum tersedia");
						builder.setMessage("Belum ada update terbaru");
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								});

						builder.show();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(MainActivity.this, "Masalah Jaringan",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
