package id.caltelin.mangatime.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.SemuaMangaAdapter;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.TopEdgeDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GenreMangaActivity extends AppCompatActivity implements View.OnClickListener
{
	private Genre dataGenre;
	private Gson gson;
	
	private ImageView mMenu;
	private TextView mTitleBar;
	private RelativeLayout mToolbar;
	private RecyclerView mListMangaByGenre;
	private SemuaMangaAdapter mSemuaMangaAdapter;
	private ProgressBar mProgressbar;
	
	private GridLayoutManager linMan;
	private List<Manga> data;
	private int page = 1;
	private boolean isLoading = false;
	private boolean isEnd = false;
	private LinearLayout mOverlayNoInternet;
	private LinearLayout mProgressLoadmore;
	
	private SharedPreferences dbSharedPref;
	private SharedPreferences.Editor dbEdit;

	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Theme must be set before super.onCreate and setContentView, or it is not applied.
		gson = new GsonBuilder().disableHtmlEscaping().create();
		
		dbSharedPref = getSharedPreferences(
			"db_pref",
			Context.MODE_PRIVATE);
		dbEdit = dbSharedPref.edit();
		
		Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);
		
		if (Constant.isNightMode)
		{
			setTheme(R.style.AppTheme_Night);
		}
		
		else
		{
			setTheme(R.style.AppTheme_Day);
		}
		
		
		
		//Super onCreate
		super.onCreate(savedInstanceState);
		
		//Setting Layout di Night Mode
		if (Constant.isNightMode)
		{
			setContentView(R.layout.genre_activity_night);
		}
		
		else
		{
			setContentView(R.layout.genre_activity);
		}
		
		initView();
		
		
		if (!Constant.isNetworkConnected(this))
		{
			mOverlayNoInternet.setVisibility(View.VISIBLE);
		}

		// The launching intent must carry a Genre extra under Constant.GENRE.
		dataGenre = getIntent().getExtras().getParcelable(Constant.GENRE);
		mTitleBar.setText(dataGenre.getJudul());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			View decor = getWindow().getDecorView();
			if (!Constant.isNightMode)
			{
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			
			else
			{
				decor.setSystemUiVisibility(0);
			}
		}

		
		
		data = new ArrayList<Manga>();
		// Runs before the adapter exists; this works because onPostExecute is delivered on the
		// main thread only after onCreate returns. isLoading keeps the first layout's scroll
		// callback from fetching page 1 a second time.
		new MyTask().execute();
		isLoading = true;
		mSemuaMangaAdapter = new SemuaMangaAdapter(GenreMangaActivity.this, data);
		// Three columns per row in the grid.
		linMan = new GridLayoutManager(GenreMangaActivity.this, 3);
		mListMangaByGenre.setLayoutManager(linMan);
		mListMangaByGenre.addItemDecoration(new TopEdgeDecorator(30));
		mListMangaByGenre.setAdapter(mSemuaMangaAdapter);
		mListMangaByGenre.addOnScrollListener(new RecyclerView.OnScrollListener()
		{

			public int visibleThreshold = 3;
			public int lastVisibleItem = 6, totalItemCount = 0;


			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);


				//Kalkulasinya
				totalItemCount = linMan.getItemCount();
				// Loadmore fires when the last visible item is within 3 of the end, e.g. 30 items
				// and last visible position 27 gives 30 <= 30.
				lastVisibleItem = linMan.findLastVisibleItemPosition();

				// Mengecek isLoading sebelum melakukan loadmore (mencegah agar loadmore tidak
				// dilakukan sebelumnya, dan kalkulasi dari sisi Utama bukan dari constant)
				if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && !isEnd)
				{
					//Memanggil Methode MyTask Sebagai Loadmore
					new MyTask().execute();

					//Set isLoding ke "true" agar saat recyclerview mencapai posisi bawah tidak akan
					//melakukan loadmore lagi dikarenakan isLoading bernilai "true"
					isLoading = true;
					mProgressLoadmore.setVisibility(View.VISIBLE);
				}

			}
		});
		
		
		
	}
	
	private void initView()
	{
		mMenu = findViewById(R.id.menu);
		mMenu.setOnClickListener(this);
		
		mTitleBar = findViewById(R.id.title_bar);
		mToolbar = findViewById(R.id.toolbar);
		mListMangaByGenre = findViewById(R.id.list_manga_by_genre);
		mProgressbar = findViewById(R.id.progressbar);
		mOverlayNoInternet = findViewById(R.id.overlay_no_internet);
		mProgressLoadmore = findViewById(R.id.progress_loadmore);
		
	}
	
	/**
	 * Collects capture group 1 of every match, in order; an empty list when nothing matches.
	 */
	public ArrayList<String> getElement(String text, String pattern)
	{
		ArrayList<String> hasil = new ArrayList<String>();
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(text);
		while (m.find())
		{
			hasil.add(m.group(1));
		}
		return hasil;
	}
	
	
	public void getMangaList(Document docs)
	{
		List<Manga> mangas = new ArrayList<Manga>();
		try
		{
			// Page advances before parsing so the next fetch targets the following page; the outer
			// catch rolls it back, e.g. page 2 cannot be read and stays 2 so it is fetched again.
			page++;
			Elements temp = docs.select(".allgreen.genrelst").select("li");
			for (Element temps : temp)
			{
				try
				{
					Manga manga = new Manga();
					List<Genre> genres = new ArrayList<Genre>();

					for (Element genre : temps.select(".info").select(".g").select("a"))
					{
						String url = genre.absUrl("href");
						String judul = genre.text();
						genres.add(new Genre(url, judul));
					}
					Elements left = temps.select(".left");
					Elements thumb = temps.select(".anipost").select(".thumb");
					String info = temps.select(".info").html();
					// get(0) throws when the pattern finds nothing, which lands in the catch below.
					manga.setUrl(getElement(left.html(), "<a href=\"(.*?)\" title").get(0));
					manga.setJudul(left.select("h2").text());
					manga.setStatus(getElement(info, "<b>Status</b>: (.*?)</span>").get(0));
					manga.setGenres(genres);
					manga.setCover(getElement(thumb.html(), "<img src=\"(.*?)\">").get(0));

					//Lewati manga yang judulnya ada di daftar terlarang
					if (!Constant.dataForbidden.contains(manga.getJudul())) mangas.add(manga);
				}
				catch (Exception e)
				{
					// An item that does not parse, such as one missing a regex match, is left
					// out; the rest of the page is kept.
				}
			}
			data.addAll(mangas);
		}
		catch (Exception e)
		{
			// A page that cannot be read at all keeps its number, so it is fetched again.
			page--;
		}
	}
	
	public Document getDocument()
	{
		Document docs = null;
		try
		{
			// Appends "page/N" directly, so the genre URL must end with a slash. maxBodySize(0)
			// lifts jsoup's body size limit.
			Connection conn = Jsoup.connect(dataGenre.getUrl() + "page/" + page).maxBodySize(0);
			conn.userAgent("Mozilla/5.0");

			/*A stalled answer fails after 20 s
			*/
			docs = conn.timeout(20000).get();
		}
		catch (IOException e)
		{
			// Jsoup also throws an IOException for error HTTP status, so running past the last
			// page ends loadmore for good through isEnd.
			isEnd = true;
			e.printStackTrace();
		}
		
		return docs;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.menu)
		{
			GenreMangaActivity.this.finish();
		}

	}
	
	
	
	class MyTask extends AsyncTask<Void, Void, Document>
	{
		@Override
		protected Document doInBackground(Void... voids)
		{

			return getDocument();
		}
		
		@Override
		protected void onPostExecute(Document docs)
		{
			// Hidden first so the loadmore spinner disappears whether or not the fetch succeeded.
			mProgressLoadmore.setVisibility(View.GONE);
			// A null document means getDocument caught an IOException and set isEnd, so loading
			// ends there.
			if (docs != null)
			{
				//Tahap assign data ke listManga
				getMangaList(docs);

				//Notify ke Adapter terjadi perubahan Data, agar Recyclerview Melakukan Update
				mSemuaMangaAdapter.notifyDataSetChanged();

				mOverlayNoInternet.setVisibility(View.GONE);
			}
			//Jika data masih null (masalah koneksi), loading juga berakhir di sini

			//Set isLoading false, agar isLoading false, dan pada proses loadmore selanjutnya,
			//proses loadmore berjalan lancar dan tidak condong ke error
			isLoading = false;
			mListMangaByGenre.setVisibility(View.VISIBLE);

			mProgressbar.setVisibility(View.GONE);
		}


	}
}
