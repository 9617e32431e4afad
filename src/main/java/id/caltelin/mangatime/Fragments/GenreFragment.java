/*
 * Shows a list of genres, each a name and an absolute link scraped from an HTML genre-list page.
 * The page arrives either as a DocumentGenre event or from this fragment's own MyTask, which a
 * ForbiddenEvent or a null DocumentGenre starts. Both paths go through getAllGenre, which refills
 * data, and then notify the adapter. The fragment stays registered on the EventBus from
 * onCreateView to onDestroyView, and the progress bar and no-internet overlay show the load state.
 */
package id.caltelin.mangatime.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.AdapterAllGenre;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.DocumentGenre;
import id.caltelin.mangatime.Tools.ForbiddenEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GenreFragment extends Fragment implements View.OnClickListener {
    private View view;
    private RecyclerView mListGenreManga;
    private ProgressBar mProgressbar;
    private AdapterAllGenre mAllgenre;
    private List<Genre> data;
    private Gson gson;
    private LinearLayout mOverlayNoInternet;
    public GenreFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registration lasts as long as the view, not just while resumed, so a pager page that is
        // off screen still receives and loads genres.
        EventBus.getDefault().register(this);

        View view = new View(getActivity());
        if (Constant.isNightMode){
            view = inflater.inflate(R.layout.genre_fragment_night, container, false);
        }else {view = inflater.inflate(R.layout.genre_fragment, container, false);}
        initView(view);
        gson = new GsonBuilder().disableHtmlEscaping().create();
        // The overlay is shown up front when offline; a later successful load hides it.
        if (!Constant.isNetworkConnected(getActivity())) {
            mOverlayNoInternet.setVisibility(View.VISIBLE);
        }
        // The adapter keeps this list object; each load changes its contents in place instead of
        // replacing it.
        data = new ArrayList<>();
        mAllgenre = new AdapterAllGenre(getActivity(),data);
        mListGenreManga.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListGenreManga.setAdapter(mAllgenre);
        return view;
    }
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Subscribe
    public void onEvent(DocumentGenre event) {
        Document message = event.getMessage();
        // A null document means the earlier fetch failed, so this fragment runs its own download.
        if (message != null) {
            getAllGenre(message);
            mAllgenre.notifyDataSetChanged();
            isLoading = false;
            mOverlayNoInternet.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.GONE);
        } else {
            new MyTask().execute();
        }
    }
    private void initView(View view) {
        mListGenreManga = view.findViewById(R.id.list_genre_manga);
        mProgressbar = view.findViewById(R.id.progressbar);
        mOverlayNoInternet = view.findViewById(R.id.overlay_no_internet);
        mOverlayNoInternet.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        view.getId();
    }
    /**
     * Each li under .genres must contain an anchor, because first() gives null when there is none.
     * The results replace the list, so a later load shows each genre once.
     */
    public void getAllGenre(Document res){
        ArrayList<Genre> temp = new ArrayList<>();
        // Two li elements under .genres, each with one anchor, give two Genre entries; absUrl
        // turns a relative href into a full link using the document's base address.
        Elements all = res.select(".genres");
        Elements a = all.select("li");
        for (Element element : a){
            Elements b = element.select("a");
            String url = b.first().absUrl("href");
            String judul = b.first().text();
            temp.add(new Genre(url,judul));
        }
        data.clear();
        data.addAll(temp);
        new GsonBuilder()
                .create();
    }

    /**
     * Blocking call that gives up on a stalled answer after 20 s. It returns null on IOException.
     */
    public Document getDocument(){
        Document a = null;
        try {
            Connection connection = Jsoup.connect("https://mangaindo.net/manga-lists/");
            connection.userAgent("Mozilla/5.0");
            a = connection.timeout(20000).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return a;
    }
    /**
     * A null result ends the loading and shows the no-internet overlay.
     */
    class MyTask extends AsyncTask<Void,Void, Document> {
        @Override
        protected Document doInBackground(Void... voids) {
            // Runs the blocking fetch on a background thread, since Android rejects network calls
            // on the main thread.
            return getDocument();
        }
        @Override
        protected void onPostExecute(Document document) {
            // onPostExecute runs on the main thread, so the adapter and views can be updated here.
            if(document!=null){
                getAllGenre(document);
                mAllgenre.notifyDataSetChanged();
                isLoading = false;
                mOverlayNoInternet.setVisibility(View.GONE);
                mProgressbar.setVisibility(View.GONE);
            }else {
                isLoading = false;
                mProgressbar.setVisibility(View.GONE);
                mOverlayNoInternet.setVisibility(View.VISIBLE);
            }
        }
    }
    @Subscribe
    public void onEvent(ForbiddenEvent event) {
        event.getMessage();
        // Each such event starts a fresh download, whatever DocumentGenre may already have been
        // received.
        new MyTask().execute();
    }
    /**
     * Collects capture group 1 of each match in order; for example, the regex id=(\d+) on "id=3
     * id=7" gives ["3","7"]. The regex needs at least one group, or group(1) throws.
     */
    public ArrayList<String> getElement(String res,String regex){
        ArrayList<String> data = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(res);
        while (matcher.find()){
            data.add(matcher.group(1));
        }
        return data;
    }
    private boolean isLoading = false;
}
