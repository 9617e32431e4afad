/*
 * Lets the user toggle night mode, swipe, history saving, page-position saving and kidal mode and
 * choose a reading orientation, storing each choice in the "db_pref" preferences and mirroring the
 * switches in static Constant flags. onCreate reads the stored orientation and night flag and
 * applies the theme, then initView sets each switch from the Constant flags before attaching
 * listeners that write back both the flag and the preference. Only the night switch marks the
 * screen as changed, and leaving after such a change relaunches MainActivity instead of just
 * finishing.
 */
package id.caltelin.mangatime.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
  private RelativeLayout mToolbar;
  private ImageView mBackSetting;
  private TextView mTitleBar, mTittle;
  private Switch mNightSwitch;
  private TextView mTittleVersi, mTittleSwipe, mTittleHistori, mTittlePosisi, mTittleKidal;
  private Switch mSwipeSwitch, mSwipeHistori, mSwipePosisi, mSwipeKidal;
  private RelativeLayout mOrientationSetting;
  private TextView mSubOrientation;
  /**
   * Set only by the night switch; on leaving, it selects relaunching MainActivity over finishing.
   */
  private boolean isSettingChanged = false;
  private SharedPreferences dbSharedPref;
  private SharedPreferences.Editor dbEdit;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Get shared pref
    dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
    dbEdit = dbSharedPref.edit();
    // Defaults to "Vertikal" when nothing is stored; the dialog in onClick writes one of the two
    // values under this same key.
    String orientation = dbSharedPref.getString("orientation", "Vertikal");
    Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);

    // Change theme
    if (Constant.isNightMode) setTheme(R.style.AppTheme_Night);
    else setTheme(R.style.AppTheme_Day);
    super.onCreate(savedInstanceState);

    // Layout activity
    if (Constant.isNightMode) {
      setContentView(R.layout.setting_activity_night);
    } else {
      setContentView(R.layout.setting_activity);
    }

    // Init view
    initView();
    // Needs initView first, since mSubOrientation is only looked up at its end.
    mSubOrientation.setText(orientation);

    // Dark status bar icons in day mode
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decor = getWindow().getDecorView();
      if (!Constant.isNightMode) {
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
        decor.setSystemUiVisibility(0);
      }
    }
  }

  // Init view
  private void initView() {
    mBackSetting = findViewById(R.id.back_setting);
    mBackSetting.setOnClickListener(this);
    mTitleBar = findViewById(R.id.title_bar);
    mToolbar = findViewById(R.id.toolbar);

    // Night switch
    mTittle = findViewById(R.id.tittle);
    mNightSwitch = findViewById(R.id.night_switch);
    mTittleVersi = findViewById(R.id.tittle_versi);

    // Swipe switch
    mTittleSwipe = findViewById(R.id.tittle_swipe);
    mSwipeSwitch = findViewById(R.id.swipe_switch);

    // Save history switch
    mTittleHistori = findViewById(R.id.tittle_histori);
    mSwipeHistori = findViewById(R.id.swipe_histori);

    // Save position switch
    mTittlePosisi = findViewById(R.id.tittle_posisi);
    mSwipePosisi = findViewById(R.id.swipe_posisi);

    // Kidal mode switch
    mTittleKidal = findViewById(R.id.tittle_kidal);
    mSwipeKidal = findViewById(R.id.swipe_kidal);

    // Set checked button
    if (Constant.isNightMode) {
      mNightSwitch.setChecked(true);
    }
    if (Constant.isSwipe) {
      mSwipeSwitch.setChecked(true);
    }
    if (Constant.isSaveHistory) {
      mSwipeHistori.setChecked(true);
    }
    if (Constant.isSavePage) {
      mSwipePosisi.setChecked(true);
    }
    if (Constant.isKidal) {
      mSwipeKidal.setChecked(true);
    }

    // Night mode setting
    mNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Constant.isNightMode changes at once, but this screen keeps the theme it set in
        // onCreate; the new theme shows on screens created later.
        isSettingChanged = true;
        Constant.isNightMode = isChecked;
        dbEdit.putBoolean("night_pref", isChecked);
        // apply() writes to disk in the background, while the orientation dialog below uses
        // commit(), which writes before returning.
        dbEdit.apply();
      }
    });

    // Swipe setting
    mSwipeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unlike the night switch, this and the remaining switches leave isSettingChanged alone,
        // so changing only them lets back finish normally.
        Constant.isSwipe = isChecked;
        dbEdit.putBoolean("swipe_pref", isChecked);
        dbEdit.apply();
      }
    });

    // History setting
    mSwipeHistori.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Constant.isSaveHistory = isChecked;
        dbEdit.putBoolean("history_pref", isChecked);
        dbEdit.apply();
      }
    });

    // Page setting
    mSwipePosisi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Constant.isSavePage = isChecked;
        dbEdit.putBoolean("page_pref", isChecked);
        dbEdit.apply();
      }
    });

    // Kidal setting
    mSwipeKidal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Constant.isKidal = isChecked;
        dbEdit.putBoolean("kidal_pref", isChecked);
        dbEdit.apply();
      }
    });

    // Orientation view setting
    mSubOrientation = findViewById(R.id.sub_orientation);
    mOrientationSetting = findViewById(R.id.orientation_setting);
    mOrientationSetting.setOnClickListener(this);
  }

  @Override
  public void onBackPressed() {
    if (!isSettingChanged) {
      super.onBackPressed();
    } else {
      Intent intent = new Intent(this, MainActivity.class);
      // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity in the
      // task, this one included; unless MainActivity is single-top, that instance is also
      // recreated and so reads the night flag again. If no MainActivity is in the task, a new one
      // starts on top.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  // Handle click
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_setting:
        // Makes the same choice as onBackPressed: finish when the night flag is unchanged,
        // otherwise relaunch MainActivity with CLEAR_TOP.
        if (!isSettingChanged) {
          finish();
        } else {
          Intent intent = new Intent(this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
        break;
      case R.id.orientation_setting:
        final CharSequence[] itemsOrientation = {"Vertikal", "Horizontal"};
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Pilih Orientasi");
        builderSingle.setItems(itemsOrientation, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row's index in itemsOrientation: 0 stores "Vertikal" and 1
            // stores "Horizontal", and the label is updated to match.
            switch (which) {
              case 0:
                dbEdit.putString("orientation", "Vertikal");
                dbEdit.commit();
                mSubOrientation.setText("Vertikal");
                break;
              case 1:
                dbEdit.putString("orientation", "Horizontal");
                dbEdit.commit();
                mSubOrientation.setText("Horizontal");
                break;
            }
          }
        });
        // A setItems dialog closes itself once a row is tapped, so no dismiss call is needed.
        builderSingle.show();
        break;
    }
  }
}
