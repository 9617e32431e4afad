/*
 * Shows a static About screen whose look follows a stored night-mode flag. onCreate reads the flag
 * from the "db_pref" preferences into Constant.isNightMode, picks a theme and a layout from it,
 * adjusts the status bar, and then wires the back button, which closes the activity.
 */
package id.caltelin.mangatime.Activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout mToolbar;
    private TextView mTitleBar;
    private ImageView mBackTentang;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        // Refreshes the shared static flag from storage so that this screen matches the latest
        // saved setting; when the key is absent it defaults to day mode.
        Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);

        // The theme has to be chosen before super.onCreate so that it is in place before the
        // window and views are built.
        if (Constant.isNightMode) {
            setTheme(R.style.AppTheme_Night);
        } else {
            setTheme(R.style.AppTheme_Day);
        }
        super.onCreate(savedInstanceState);
        if (Constant.isNightMode) {
            setContentView(R.layout.activity_about_night);
        } else {
            setContentView(R.layout.activity_about);
        }

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older devices skip this
        // block. Day mode asks for dark status-bar icons, and night mode clears every flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            View decor = getWindow().getDecorView();
            if (!Constant.isNightMode) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decor.setSystemUiVisibility(0);
            }

        }
        initView();
    }

    private void initView() {
        mBackTentang = findViewById(R.id.back_tentang);
        mBackTentang.setOnClickListener(this);
        mTitleBar = findViewById(R.id.title_bar);
        mToolbar = findViewById(R.id.toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back button is registered with this listener, so every other id falls
            // through and does nothing.
            case R.id.back_tentang:
                finish();
                break;
        }
    }
}
