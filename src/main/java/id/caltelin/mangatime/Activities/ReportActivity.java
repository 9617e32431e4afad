/*
 * Shows the page named by the Intent's "url" extra in a WebView, on a day or night screen with a
 * back button that closes it. onCreate reads the night flag into Constant.isNightMode, picks theme
 * and layout from it, binds the views, then sets up the WebView with a CustomWebClient that is
 * handed the progress bar and the no-internet overlay.
 */
package id.caltelin.mangatime.Activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.CustomWebClient;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener {
  private RelativeLayout mToolbar;
  private ImageView mBackReport;
  private TextView mTitleBar;
  private WebView mWebviewReport;
  private LinearLayout mProgressbar;
  private LinearLayout mOverlayNoInternet;
  private SharedPreferences dbSharedPref;
  private SharedPreferences.Editor dbEdit;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Get shared pref
    dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
    dbEdit = dbSharedPref.edit();
    // The flag is read again from "db_pref" on every create, so a value stored by the settings
    // screen applies the next time this screen opens.
    Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);

    // Change theme
    if (Constant.isNightMode) setTheme(R.style.AppTheme_Night);
    else setTheme(R.style.AppTheme_Day);
    // setTheme runs before super.onCreate and setContentView so the inflated layout takes the
    // chosen theme's attributes.
    super.onCreate(savedInstanceState);

    // Layout activity
    if (Constant.isNightMode) {
      setContentView(R.layout.report_activity_night);
    } else {
      setContentView(R.layout.report_activity);
    }

    // Dark status bar icons in day mode
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decor = getWindow().getDecorView();
      if (!Constant.isNightMode) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR draws dark status bar icons for the light day theme and
        // exists only from API 23 (M), hence the check; night mode clears every flag with 0.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
        decor.setSystemUiVisibility(0);
      }
    }

    // Init view
    initView();

    // Load webview
    String url = getIntent().getExtras().getString("url");
    // The page view starts fully transparent, and this class never raises the alpha again.
    mWebviewReport.setAlpha(0);
    mWebviewReport.loadUrl(url);
    mWebviewReport.setWebViewClient(new CustomWebClient(this, mProgressbar, mWebviewReport, mOverlayNoInternet));
    mWebviewReport.getSettings().setJavaScriptEnabled(true);
    mWebviewReport.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    // The scale is a percentage, so 50 opens the page at half size, matching the zoomed-out FAR
    // density and the wide viewport set next.
    mWebviewReport.setInitialScale(50);
    mWebviewReport.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    mWebviewReport.getSettings().setUseWideViewPort(true);
  }

  // Init view
  private void initView() {
    mBackReport = findViewById(R.id.back_report);
    mBackReport.setOnClickListener(this);
    mTitleBar = findViewById(R.id.title_bar);
    mToolbar = findViewById(R.id.toolbar);
    mWebviewReport = findViewById(R.id.webview_report);
    mProgressbar = findViewById(R.id.progressbar);
    mOverlayNoInternet = findViewById(R.id.overlay_no_internet);
  }

  // Handle click
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_report:
        finish();
        break;
    }
  }
}
