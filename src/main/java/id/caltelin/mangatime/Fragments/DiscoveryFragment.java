/*
 * Hosts a four-page tab pager and, once its view is built, fetches a JSON list whose manga go into
 * the shared Constant.dataForbidden and whose whole parsed object is posted on the EventBus.
 * onCreateView registers with the default EventBus, builds the Gson and HTTP client, inflates the
 * day or night layout, links the ViewPager and TabLayout, then calls getForbidden; onDestroyView
 * unregisters. The three getDocument methods fetch HTML pages with jsoup and block, so they belong
 * on a background thread, as in MyTask. When one of them throws, it starts a new MyTask that
 * fetches all three pages again and posts each as its own event.
 */
package id.caltelin.mangatime.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Models.Forbidden.Forbidden;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.DocumentGenre;
import id.caltelin.mangatime.Tools.DocumentHomeEvent;
import id.caltelin.mangatime.Tools.DocumentSemua;
import id.caltelin.mangatime.Tools.ForbiddenEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DiscoveryFragment extends Fragment {
    private View view;
    private TabLayout mTabLayout;
    private DiscoveryTab mDiscoverTab;
    private ViewPager mDiscoveryContainer;
    private Gson gson;

    /**
     * One client serves every getForbidden call, retries included; it is created in onCreateView,
     * so getForbidden depends on that having run first.
     */
    private AsyncHttpClient klien;

    public DiscoveryFragment(){}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        gson = new GsonBuilder().disableHtmlEscaping().create();
        SSLSocketFactory sslSocetFactory = SSLSocketFactory.getSocketFactory();
        sslSocetFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        klien= new AsyncHttpClient();
        klien.setSSLSocketFactory(sslSocetFactory);
        // This placeholder is replaced by one of the two inflated layouts just below.
        View view = new View(getActivity());

        if (Constant.isNightMode){
            view = inflater.inflate(R.layout.discovery_fragment_night,container,false);
        }else {view = inflater.inflate(R.layout.discovery_fragment,container,false);}
        // initView fills mDiscoveryContainer and mTabLayout, which the pager setup below uses, so
        // it must come first.
        initView(view);

        mDiscoverTab = new DiscoveryTab(getChildFragmentManager());
        mDiscoveryContainer.setAdapter(mDiscoverTab);
        // The two listeners keep the pager and the tab strip in step: swiping selects the matching
        // tab, and tapping a tab moves the pager.
        mDiscoveryContainer.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mDiscoveryContainer));
        // A limit of 4 pages on each side, with only four pages in all, means every tab page is
        // created alongside the first and kept while this view lives.
        mDiscoveryContainer.setOffscreenPageLimit(4);
        // The request is asynchronous; its outcome arrives later through the handler methods
        // below.
        getForbidden();
        return view;
    }

    @Override
    public void onDestroyView() {
        // This balances the register in onCreateView; registering the same object again on a new
        // view while still registered makes EventBus throw.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    public void getForbidden(){
        // 20000 ms, that is 20 s, set on the client before each request, retries included.
        klien.setTimeout(20000);
        klien.get("http://mangaindo.net/forbidden.php", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // A failure starts the same request again straight away, so attempts repeat until
                // one succeeds.
                getForbidden();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // The body is parsed twice, once for the shared list and once for the event.
                // Each successful response replaces what earlier ones stored.
                Constant.dataForbidden.clear();
                Constant.dataForbidden.addAll(gson.fromJson(s,Forbidden.class).getManga());
                // GenreFragment, while registered, answers this event by starting its own genre
                // download.
                EventBus.getDefault().post(new ForbiddenEvent(gson.fromJson(s,Forbidden.class)));
            }
        });
    }
    public Document getDocumentSemua(){
        Document a=null;
        try {
            Connection connection = Jsoup.connect("https://mangaindo.net/manga/page/1");
            connection.userAgent("Mozilla/5.0");
            // A timeout of 0 removes jsoup's time limit, so this call waits until the server
            // answers or the connection fails.
            a=connection.timeout(0).get();
        } catch (IOException e) {
            // The new task fetches all three pages again, while this method still returns null to
            // its own caller.
            new MyTask().execute();
            e.printStackTrace();
        }
        return a;
    }
    public Document getDocumentHome(){
        Document a=null;
        try {
            Connection connection = Jsoup.connect("https://mangaindo.net/page/1");
            connection.userAgent("Mozilla/5.0");
            a=connection.timeout(0).get();
        } catch (IOException e) {
            new MyTask().execute();
            e.printStackTrace();
        }
        return a;
    }
    public Document getDocumentAllgenre(){
        Document a=null;
        try {
            Connection connection = Jsoup.connect("https://mangaindo.net/manga-lists/");
            connection.userAgent("Mozilla/5.0");
            a=connection.timeout(0).get();
        } catch (IOException e) {
            new MyTask().execute();
            e.printStackTrace();
        }
        return a;
    }
    /**
     * Fetches the home, all-manga and genre-list pages one after another on a background thread,
     * keeping them in fields; the task result itself is always null.
     */
    class MyTask extends AsyncTask<Void,Void, Document> {
        private Document documentHome;
        private Document documentSemua;
        private Document documentAllGenre;

        @Override
        protected Document doInBackground(Void... voids) {
            documentHome=getDocumentHome();
            documentSemua=getDocumentSemua();
            documentAllGenre = getDocumentAllgenre();
            return null;
        }

        @Override
        protected void onPostExecute(Document document) {
            // Runs on the main thread; each page, null if its fetch failed, is posted as a
            // separate event, and GenreFragment retries its own download when the genre page is
            // null.
            EventBus.getDefault().post(new DocumentHomeEvent(documentHome));
            EventBus.getDefault().post(new DocumentSemua(documentSemua));
            EventBus.getDefault().post(new DocumentGenre(documentAllGenre));
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ForbiddenEvent event) {
        Forbidden message = event.getMessage();
    }
    private void initView(View view) {
        mDiscoveryContainer = view.findViewById(R.id.discovery_container);
        mTabLayout = view.findViewById(R.id.tab_layout);
    }
    /**
     * Supplies the four tab pages by position; getCount and the branches of getItem must change
     * together.
     */
    public class DiscoveryTab extends FragmentPagerAdapter {
        private Fragment choosed;
        public DiscoveryTab(FragmentManager fm){
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // This default is what a position outside 0 to 3 would get; with getCount at 4 the
            // pager asks only for 0 to 3.
            choosed = new HomeFragment();
            if (position == 0){
                choosed = new HomeFragment();
            }else if (position == 1){
                choosed = new SemuaFragment();
            }else if (position == 2){
                choosed = new TerbaruFragment();
            }else if (position == 3){
                choosed = new GenreFragment();
            }
            return choosed;
        }
        @Override
        public int getCount() {
            return 4;
        }
    }
}
