/*
 * Lists a manga's chapters through PilihRangeAdapter so the user can choose a range of them. The
 * manga arrives in the intent under Constant.MANGA_DETAIL, and its chapters fill the static data
 * list. Each time the screen opens, onCreate replaces the static data and dataSelected lists with
 * new empty ones. Theme and layout follow the night preference read from the same "db_pref" file
 * the chapter picker uses.
 */
package id.caltelin.mangatime.Activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.PilihRangeAdapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.ArrayList;

public class PilihRangeChapter extends AppCompatActivity implements View.OnClickListener {

    private ImageView mBackRangeChapter;
    private RelativeLayout mToolbar;
    private RecyclerView mDownloadRange;

    /**
     * Static so it is reachable without an instance. Each onCreate replaces it before filling it.
     */
    public static ArrayList<Chapter> data;
    private PilihRangeAdapter mPilihRangeChapter;
    private Manga manga;

    /**
     * Holds Object rather than Chapter. It is reset to empty in onCreate.
     */
    public static ArrayList<Object> dataSelected;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;

    public static Gson gson;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {


        gson = new GsonBuilder().disableHtmlEscaping().create();
        dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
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
            setContentView(R.layout.pilih_range_chapiter_night);
        }else {
            setContentView(R.layout.pilih_range_chapter);
        }
        initView();
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            View v = getWindow().getDecorView();
            if (!Constant.isNightMode){
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else {
                v.setSystemUiVisibility(0);
            }
        }

        // The caller must supply the manga; its chapter list becomes the adapter's rows.
        manga = getIntent().getExtras().getParcelable(Constant.MANGA_DETAIL);
        data.addAll(manga.getChapters());


        mPilihRangeChapter = new PilihRangeAdapter(this, data);
        mDownloadRange.setLayoutManager(new LinearLayoutManager(this));
        mDownloadRange.setAdapter(mPilihRangeChapter);

    }

    private void initView() {
        mBackRangeChapter = findViewById(R.id.back_range_chapter);
        mBackRangeChapter.setOnClickListener(this);
        mToolbar = findViewById(R.id.toolbar);
        mDownloadRange = findViewById(R.id.download_range);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Finishing without setResult returns RESULT_CANCELED, which the chapter picker's
            // onActivityResult ignores because it acts only on code 223.
            case R.id.back_range_chapter:
                finish();
                break;
        }
    }


}
