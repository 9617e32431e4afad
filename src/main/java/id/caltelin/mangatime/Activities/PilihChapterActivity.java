/*
 * Lets the user pick chapters of one manga, downloads their page images to external storage and
 * records them in shared preferences so they can be read offline. The manga comes in through the
 * intent, and the chosen chapters live in the static dataSelected list, which the select-all
 * toggle and the range picker's result also fill. The download button checks the storage
 * permission, then startDownload sends one posts request per chosen chapter and pulls image URLs
 * from each reply. Once a reply has arrived for every chosen chapter, DownloadImgs saves the
 * images in the background. Its onPostExecute then stores the chapters under the manga title, adds
 * the title to the list under Constant.LIST_DOWNLOAD, and closes the screen.
 */
package id.caltelin.mangatime.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Adapters.PilihChapterAdapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Post.Content;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PilihChapterActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mBackPilihChapter;
    private ImageView mRangeSelection;
    private RelativeLayout mToolbar;
    /**
     * Public and static, so it is reachable without an instance; it points at the view of the most
     * recently created screen.
     */
    public static TextView mJumlahTerpilih;
    private TextView mJumlahChapter;
    private TextView mPilihSemuaChapter;
    private RecyclerView mPilihChapterList;
    private PilihChapterAdapter mPilihChapterAdapter;
    private Button mDownloadButton;

    private AsyncHttpClient klien;

    /**
     * Chapters picked for download. onCreate replaces it with an empty list, and startDownload
     * compares the number of replies against its size.
     */
    public static List<Chapter> dataSelected;
    private List<Chapter> data;
    private String judulManga;
    /**
     * Static so that DownloadImgs, a static nested class, can read the title and details of the
     * manga when it saves.
     */
    public static Manga manga;

    /**
     * Titles that already have saved chapters, loaded in onCreate. onPostExecute adds to it and
     * writes it back as a JSON array.
     */
    public static List<String> listDownload;

    /**
     * Title lists used by onActivityResult to match returned chapters to rows by title rather than
     * by object.
     */
    List<String> judulSelected, judulData;

    /**
     * Static so that the nested DownloadImgs task can read and write the same preferences file.
     * Each onCreate sets them again.
     */
    private static SharedPreferences dbSharedPref;
    private static SharedPreferences.Editor dbEdit;

    public static Gson gson;

    private LinearLayout mProgressbar;

    /**
     * Set to true in doInBackground when a cancel stops a chapter part way.
     */
    private static boolean isTakCancel=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        gson = new GsonBuilder().disableHtmlEscaping().create();
        //Inisialisasi shared preference (untuk local database)
        dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        judulSelected = new ArrayList<>();
        judulData = new ArrayList<>();


        // The stored value is a JSON string array; a missing key leaves listDownload empty.
        String json = dbSharedPref.getString(Constant.LIST_DOWNLOAD,null);
        listDownload = new ArrayList<>();
        if (json != null){
            String[] downloads = gson.fromJson(json, String[].class);
            for (String string : downloads){
                listDownload.add(string);
            }
        }

        // The theme has to be set before super.onCreate and setContentView so the views inflate
        // with it.
        Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);
        if (Constant.isNightMode){
            setTheme(R.style.AppTheme_Night);
        }else {
            setTheme(R.style.AppTheme_Day);
        }


        super.onCreate(savedInstanceState);

        data = new ArrayList<>();
        dataSelected = new ArrayList<>();
        if (Constant.isNightMode){
            setContentView(R.layout.pilih_chapter_activity_night);
        }else {
            setContentView(R.layout.pilih_chapter_activity);
        }
        initView();
        // On API 23 and up, the light status bar flag gives dark status icons for the day theme,
        // and 0 clears the flag for night.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            View v = getWindow().getDecorView();
            if (!Constant.isNightMode){
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else {
                v.setSystemUiVisibility(0);
            }
        }

        // The caller must put the manga under Constant.MANGA_DETAIL. Its chapter list becomes the
        // adapter's rows.
        manga = getIntent().getExtras().getParcelable(Constant.MANGA_DETAIL);
        data.addAll(manga.getChapters());
        mPilihChapterAdapter = new PilihChapterAdapter(this, data);
        mPilihChapterList.setLayoutManager(new LinearLayoutManager(this));
        mPilihChapterList.setAdapter(mPilihChapterAdapter);


        mJumlahChapter.setText(data.size()+" Chapters");

    }

    private void initView() {
        mBackPilihChapter = findViewById(R.id.back_pilih_chapter);
        mBackPilihChapter.setOnClickListener(this);
        mRangeSelection = findViewById(R.id.range_selection);
        mRangeSelection.setOnClickListener(this);
        mJumlahTerpilih = findViewById(R.id.jumlah_terpilih);
        mToolbar = findViewById(R.id.toolbar);
        mJumlahChapter = findViewById(R.id.jumlah_chapter);
        mPilihSemuaChapter = findViewById(R.id.pilih_semua_chapter);
        mPilihSemuaChapter.setOnClickListener(this);
        mPilihChapterList = findViewById(R.id.pilih_chapter_list);
        mDownloadButton = findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(this);
        mProgressbar = findViewById(R.id.progressbar);
    }

    public static String getLastBitFromUrl(final String url){
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Returns group 1 of each match in order, so the regex needs at least one capturing group or
     * m.group(1) throws.
     */
    public ArrayList<String> getElement(String content, String regex) {

        ArrayList<String> result = new ArrayList<>();
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);

        // collect the first group of every match
        while (m.find()) {
            result.add(m.group(1));
        }
        return result;
    }

    /**
     * With nothing selected it only shows a toast. Otherwise it sends one GET per selected
     * chapter, looked up by the slug of the chapter URL. Each successful reply appends that
     * chapter's URL array to downloads and its title to namaChapter together, so index j of both
     * lists describes the same chapter. Chapters land in the order the replies arrive;
     * onPostExecute sorts them later.
     */
    public void startDownload(){



        if (!dataSelected.isEmpty()){
            mProgressbar.setVisibility(View.VISIBLE);
            // One buffer shared by every reply. It is cleared at the start of each reply and
            // copied into a fresh array, so clearing it again does not change arrays already
            // stored.
            final ArrayList<String> download = new ArrayList<>();
            List<String[]> downloads = new ArrayList<>();
            List<String> namaChapter = new ArrayList<>();

            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            klien = new AsyncHttpClient();
            klien.setSSLSocketFactory(sslSocketFactory);
            for (final Chapter cha: dataSelected ){
                String slug = getLastBitFromUrl(cha.getUrl());
                String urls = "https://mangaindo.net/wp-json/wp/v2/posts?slug="+slug;
                klien.get(urls, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failed chapter adds nothing to downloads. The size check below then
                        // stays unequal, and no image download starts for this batch.
                        mProgressbar.setVisibility(View.GONE);
                        Toast.makeText(PilihChapterActivity.this, "Masalah jaringan", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            download.clear();
                            JSONArray array = new JSONArray(responseString);
                            // Only the first matching post is used. An empty array throws
                            // JSONException, which is reported, so nothing is downloaded.
                            JSONObject object = array.getJSONObject(0).getJSONObject("content");

                            Content content = gson.fromJson(object.toString(),Content.class);
                            Document document = Jsoup.parse(content.getRendered());
                            // Captures the quoted value after each src= up to the tag's closing
                            // '>', so any element with a src attribute contributes a URL, not only
                            // images.
                            ArrayList<String> arrayList = getElement(document.html(),"src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                            for (String a: arrayList){
                                // Jsoup writes '&' in attribute values as "&amp;", so removing
                                // "amp;" restores the real query separator.
                                download.add(a.replace("amp;",""));
                            }
                            // The copy is what gets stored, so the next reply's download.clear()
                            // cannot empty it.
                            String[] data = new String[download.size()];
                            for (int i =0; i<download.size(); i++){
                                data[i] = download.get(i);
                            }
                            downloads.add(data);
                            namaChapter.add(cha.getJudul());
                            Log.d("index",dataSelected.indexOf(cha)+"");
                            // The image download starts once every selected chapter has answered,
                            // in whatever order the answers came.
                            if (downloads.size() == dataSelected.size()){
                                // The two paired lists go to the task. cha is whichever chapter's
                                // reply came last.
                                new DownloadImgs(PilihChapterActivity.this, namaChapter, downloads, judulManga,cha)
                                        .execute();
                                mProgressbar.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mProgressbar.setVisibility(View.GONE);
                            Toast.makeText(PilihChapterActivity.this, "Konten tidak tersedia", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }else {
            Toast.makeText(this, "Pilih chapter dulu", Toast.LENGTH_SHORT).show();
        }



    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 223 is acted on. The returned intent carries the chosen chapters as a
        // JSON array under "ranged". Each one is marked checked and added to dataSelected, which
        // the range button cleared before launching the picker. Rows of this.data whose title
        // appears among the returned titles are then checked as well.
        if (resultCode==223){
            if (this.data!=null){
                PilihChapterAdapter.isClicked = true;
                judulSelected.clear();
                judulData.clear();
                Bundle extras = data.getExtras();
                String json = extras.getString("ranged");
                Chapter[] hasil = gson.fromJson(json,Chapter[].class);
                for (Chapter chapter : hasil){
                    chapter.setChecked(true);
                    dataSelected.add(chapter);
                    judulSelected.add(chapter.getJudul());
                }

                for(Chapter cha: this.data){
                    judulData.add(cha.getJudul());
                }
                for (int pos = 0; pos<this.data.size(); pos++){
                    if (judulSelected.contains(judulData.get(pos))){
                        this.data.get(pos).setChecked(true);
                        mPilihChapterAdapter.notifyItemChanged(pos);
                    }
                }
                // The full refresh redraws every row after the per-row notifies.
                mPilihChapterAdapter.notifyDataSetChanged();
                mJumlahTerpilih.setText(dataSelected.size()+" Terpilih");
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_pilih_chapter:
                finish();
                break;

            // Clears the selection and resets the toggle label before opening the range picker, so
            // its result alone forms the new selection.
            case R.id.range_selection:
                dataSelected.clear();
                mJumlahTerpilih.setText(dataSelected.size()+" Terpilih");
                mPilihSemuaChapter.setText("PILIH SEMUA");
                for (Chapter chapter: data){
                    chapter.setChecked(false);
                }
                mPilihChapterAdapter.notifyDataSetChanged();
                Intent intent = new Intent(this,PilihRangeChapter.class);
                intent.putExtra(Constant.MANGA_DETAIL,manga);
                startActivityForResult(intent,0);
                break;

            case R.id.pilih_semua_chapter:
                PilihChapterAdapter.isClicked = false;
                // The label doubles as the toggle state. "PILIH SEMUA" means the next tap selects
                // every chapter, and any other text means the next tap clears.
                if (mPilihSemuaChapter.getText().equals("PILIH SEMUA")){
                    // Cleared first so selecting all does not add chapters that were already
                    // picked twice.
                    dataSelected.clear();
                    mPilihSemuaChapter.setText("JANGAN PILIH SEMUA");
                    for (Chapter chapter: data){
                        chapter.setChecked(true);
                        dataSelected.add(chapter);
                    }
                    mPilihChapterAdapter.notifyDataSetChanged();
                }else {
                    dataSelected.clear();
                    mPilihSemuaChapter.setText("PILIH SEMUA");
                    for (Chapter chapter: data){
                        chapter.setChecked(false);
                    }
                    mPilihChapterAdapter.notifyDataSetChanged();
                }
                mJumlahTerpilih.setText(dataSelected.size()+" Terpilih");
                break;

            case R.id.download_button:
                // Above API 22, writing to external storage is a runtime permission. Request code
                // 1 ties the request to onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED){

                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);

                    }else {
                        startDownload();
                    }
                }else {
                    startDownload();
                }

                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 1:
                // An empty grantResults means the request was interrupted; only a grant starts the
                // download.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startDownload();
                }else {
                    Toast.makeText(this, "Hmm, that sucks", Toast.LENGTH_SHORT).show();
                }
                return;
        }


    }

    /**
     * Saves each chapter's images in the background, one chapter after another, while a horizontal
     * progress dialog shows the progress. download and namaChapter are parallel lists, where entry
     * j of each gives one chapter's URL array and title. dataImg collects the saved file paths of
     * the current chapter, and each finished chapter becomes an offline Chapter in dataChapter. On
     * success, onPostExecute stores the chapters in shared preferences and closes the activity.
     */
    public static class DownloadImgs extends AsyncTask<String[],String,Void> implements DialogInterface.OnDismissListener{

        Context konteks;
        String judul,namChap;
        Chapter chapter;
        ProgressDialog mProgressDialog ;
        List<String> namaChapter;
        /**
         * Page number of the next image in the current chapter. It sets both the file name and the
         * progress value.
         */
        int index=1;
        List<String[]> download;
        public DownloadImgs(Context konteks, List<String> namaChapter, List<String[]> download, String judul, Chapter chapter) {
            this.judul = judul;
            this.namChap="";
            this.konteks = konteks;
            this.namaChapter = namaChapter;
            this.download = download;
            this.chapter = chapter;

        }

        @Override
        protected Void doInBackground(String[]... voids) {

            for (int j =0; j< download.size(); j++){
                // A cancel stops the chapters not yet started too.
                if (isCancelled()){
                    break;
                }
                // Reset per chapter, so each chapter's first file is "00.jpg".
                index=0;
                namChap = namaChapter.get(j);
                for (String a: download.get(j)){
                    try{
                        getdownloadedFiles(a, manga.getJudul(), getLastBitFromUrl(a), download.get(j).length,namChap);
                    }catch (IOException e){
                        e.printStackTrace();
                        dataImg.clear();
                        gagal = true;
                        break;
                    }
                    // Cancellation is checked after each image.
                    if (isCancelled()){
                        isTakCancel = true;
                        break;
                    }

                }
                // Every chapter, even one cut short, becomes an offline Chapter holding the paths
                // saved so far. dataImg is replaced rather than cleared because the finished
                // chapter keeps a reference to the old list.
                chapOff = new Chapter();
                chapOff.setDataOfline(dataImg);
                chapOff.setJudul(namaChapter.get(j));
                chapOff.setOffline(true);
                dataChapter.add(chapOff);
                dataImg = new ArrayList<>();

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(konteks);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle("Unduh "+namChap);
            mProgressDialog.setMessage("");
            mProgressDialog.setOnDismissListener(this);

            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);

            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Batal", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            // A dialog shown for a finishing activity has no valid window, so showing it is
            // skipped then.
            if (!((Activity)konteks).isFinishing())
            {
                //show dialog
                mProgressDialog.show();
            }


        }

        // update the progress
        @Override
        protected void onProgressUpdate(String... values) {
            // The title is refreshed on each update because namChap moves to the next chapter in
            // the background.
            mProgressDialog.setTitle("Unduh "+namChap);
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        private Chapter chapOff = new Chapter();

        List<String> dataImg = new ArrayList<>();
        List<Chapter> dataChapter = new ArrayList<>();


        /**
         * Keeps digits and the dots between digits, so "Chapter 12.5" gives 12.5 and "Ch. 12.5"
         * gives 12.5 too. A name with no digits gives 0.
         */
        public float extractNumber(String name)
        {
            String res = "";

            if (name.length() > 0)
            {
                // Three alternatives are removed: any character that is neither a digit nor a dot,
                // a dot with no digit before it, and a dot with no digit after it.
                String tempName = name.replaceAll("[^\\d.]|(?<!\\d)\\.|\\.(?!\\d)", "");
                res = tempName;
            }

            if (res.length() > 0)
            {
                return Float.parseFloat(res);
            }
            return 0;
        }

        private boolean gagal=false;


        @Override
        protected void onPostExecute(Void aVoid) {
            // After a failure nothing is recorded, so a retry from this screen stores afresh.
            if (!isCancelled() && !gagal){
                Collections.sort(dataChapter, new Comparator<Chapter>() {
                    @Override
                    public int compare(Chapter x, Chapter y)
                    {
                        // The arguments are swapped, so the order is highest number first:
                        // "Chapter 12.5" comes before "Chapter 3".
                        return Float.compare(extractNumber(y.getJudul()), extractNumber(x.getJudul()));
                    }
                });

                // A fresh Manga copies the details field by field, so the stored entry holds the
                // offline chapters instead of the online chapter list.
                Manga manga1 = new Manga();
                manga1.setUrl(manga.getUrl());
                manga1.setCover(manga.getCover());
                manga1.setAuthor(manga.getAuthor());
                manga1.setJudul(manga.getJudul());
                manga1.setStatus(manga.getStatus());
                manga1.setGenres(manga.getGenres());
                manga1.setYear(manga.getYear());
                manga1.setDeskripsi(manga.getDeskripsi());
                manga1.setAlternative(manga.getAlternative());
                manga1.setScore(manga.getScore());
                manga1.setSerialization(manga.getSerialization());

                manga1.setChapters(dataChapter);

                // The title list decides between writing a new entry and appending to a stored
                // one.
                if (!listDownload.contains(manga.getJudul())){
                    listDownload.add(manga.getJudul());

                    dbEdit.putString(manga.getJudul(),gson.toJson(manga1));
                    dbEdit.putString(Constant.LIST_DOWNLOAD,gson.toJson(listDownload));
                }else {
                    // Stored chapters come first, followed by this batch. The combined list is not
                    // sorted again.
                    String json = dbSharedPref.getString(manga.getJudul(),null);
                    List<Chapter> dataImages = new ArrayList<>();
                    // If the title is listed but its entry is missing, nothing is written for it.
                    if (json !=null){
                        Manga mang = gson.fromJson(json,Manga.class);
                        dataImages.addAll(mang.getChapters());
                        dataImages.addAll(dataChapter);

                        mang.setUrl(manga.getUrl());
                        mang.setCover(manga.getCover());
                        mang.setAuthor(manga.getAuthor());
                        mang.setJudul(manga.getJudul());
                        mang.setStatus(manga.getStatus());
                        mang.setGenres(manga.getGenres());
                        mang.setYear(manga.getYear());
                        mang.setDeskripsi(manga.getDeskripsi());
                        mang.setAlternative(manga.getAlternative());
                        mang.setScore(manga.getScore());
                        mang.setSerialization(manga.getSerialization());
                        mang.setChapters(dataImages);
                        dbEdit.putString(manga.getJudul(),gson.toJson(mang));
                    }

                }

                Toast.makeText(konteks, "Tersimpan", Toast.LENGTH_SHORT).show();

            }
            mProgressDialog.dismiss();
            // After a failure, nothing is written and the screen stays open. Otherwise both keys
            // are committed together and the picker closes.
            if (gagal){
                Toast.makeText(konteks, "Konten tidak tersedia", Toast.LENGTH_SHORT).show();
            }else {
                dbEdit.apply();
                ((Activity)konteks).finish();
            }



        }

        // create the target directory and download the image into it
        public void getdownloadedFiles(String url, String judul,String name, int x, String namChap) throws IOException,SocketTimeoutException {
            try {
                // timeout(0) means no time limit. ignoreContentType lets the image body through,
                // and maxBodySize(0) lets a large one through whole.
                Connection.Response r = Jsoup.connect(url).timeout(0).maxBodySize(0).ignoreContentType(true).execute();
                File baseDir = new File(Environment.getExternalStorageDirectory()+File.separator+".Mangatime");
                File SDCardRoot = new File(Environment.getExternalStorageDirectory()+File.separator+".Mangatime"+File.separator+judul+File.separator+namChap+File.separator);
                // Canonical paths resolve ".." in the title or chapter name, so a name that climbs
                // out of .Mangatime throws IOException instead of writing elsewhere.
                if (!isInsideDir(baseDir, SDCardRoot)) {
                    throw new IOException("Invalid download location: " + SDCardRoot.getPath());
                }
                // Make sure the path directory exists.
                if (!SDCardRoot.exists()) {

                    // Make it, if it doesn't exist
                    SDCardRoot.mkdirs();

                }

                String fileName = "0"+index+".jpg";
                // try-with-resources closes the stream even if the write throws.
                try (FileOutputStream fos = new FileOutputStream(SDCardRoot.getAbsolutePath()+File.separator+fileName)) {
                    fos.write(r.bodyAsBytes());
                }
                dataImg.add(SDCardRoot.getAbsolutePath()+File.separator+fileName);

                publishProgress("" + ((index * 100) / x));

                index++;

            }catch (Error e){
                // An image too large for memory fails the download like any other lost image.
                Log.d("error",String.valueOf(e.getLocalizedMessage()));
                throw new IOException(e);
            }

        }

        /**
         * Adding the separator to both paths stops a sibling such as ".Mangatime2" from passing
         * the prefix test. The base directory itself passes.
         */
        private boolean isInsideDir(File baseDir, File target) throws IOException {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            String targetPath = target.getCanonicalPath() + File.separator;
            return targetPath.startsWith(basePath);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            cancel(true);
        }
    }

}
