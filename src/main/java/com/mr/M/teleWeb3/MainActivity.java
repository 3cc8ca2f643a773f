/*
 * Wraps a web page in a WebView hidden behind a cover layout that is removed only after the user
 * passes a PIN dialog from the applock library, while also showing banner and interstitial ads and
 * polling a remote JSON config. onCreate sets up the ads, the WebView and the intro hint, but it
 * loads no page. Two quick Volume Down presses open lock creation or unlock, and a successful
 * result calls openRealApp, which hides the cover and loads URLToOpen. Two quick Volume Up presses
 * bring the cover back. Utils must receive the application context in onCreate before any of its
 * preference or toast helpers run.
 */
package com.mr.M.teleWeb3;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.guardanis.applock.dialogs.LockCreationDialogBuilder;
import com.guardanis.applock.dialogs.UnlockDialogBuilder;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_CREATE_LOCK = 234;
    private static final int REQUEST_CODE_UNLOCK = 235;
    /**
     * Boolean keys in the Utils preference file: keyForLock turns true once a lock has been
     * created, and keyForIntro turns true after the first matched Volume Down pair, after which
     * onCreate stops showing the hint.
     */
    private static final String keyForLock = "lock";
    private static final String keyForIntro = "intro";
    /**
     * It is static, so it outlives this activity instance for the life of the process; once true,
     * onPostResume no longer fetches the config or schedules ads.
     */
    static Boolean haveIShown = false;
    /**
     * Cover view over the WebView; openRealApp sets it GONE and a double Volume Up press sets it
     * VISIBLE again.
     */
    RelativeLayout illusion;
    TextView introLabel;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    ProgressBar mProgress;
    TextView status;
    WebView webview;
    private String TAG = MainActivity.class.getSimpleName();
    int REQUEST_PERMISSION = 1;
    /**
     * Loaded only by openRealApp, so nothing is fetched before the lock is passed.
     */
    String URLToOpen = "https://web.telegram.org/";
    /**
     * Time in ms of the last unmatched press of each volume key; starting at 0 means the first
     * press is measured against the epoch and never matches.
     */
    long volumeDownPressedTime = 0;
    long volumeUpPressedTime = 0;
    /**
     * Created on first use in getFromMarketAPI and reused by later requests.
     */
    RequestQueue queue;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before the preference read in the intro check below, since every Utils
        // helper uses this context.
        Utils.context = getApplicationContext();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequestIntro = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestIntro);
        // After each show, showInterstitial loads a fresh ad, so every later load also reaches
        // onAdLoaded and schedules another display.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });


        CookieSyncManager.createInstance(getBaseContext());


        webview = findViewById(R.id.webview);
        status = findViewById(R.id.status);
        introLabel = findViewById(R.id.introLabel);
        illusion = findViewById(R.id.illusion);
        mProgress = findViewById(R.id.mProgress);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        // Sends a fixed desktop browser user-agent to the site instead of WebView's default one.
        webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36");
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Setting a client keeps link navigation inside the WebView; the only override hides the
        // spinner that openRealApp shows.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
            }


        });

        // The cast holds because getSharedPrefValue returns a Boolean, false when unset, so the
        // hint shows until the first matched Volume Down pair.
        if (!(Boolean) Utils.getSharedPrefValue(keyForIntro)) {
            introLabel.setText("Click Volume Down Button 2 times \n " +
                    "Click Volume up 2 times to lock again");
            Utils.showToast("Click volume down button 2 times");
        }
    }

    private void showInterstitial() {
        // The delay is nextInt(2000) + 5000, so it falls between 5000 and 6999 ms; a draw of 1234
        // gives 6234 ms.
        Random random = new Random();
        // When no ad is loaded yet, nothing is scheduled; onAdLoaded calls this method again
        // later.
        if (mInterstitialAd.isLoaded()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The flag is set only when the runnable runs, so a resume during the delay
                    // still fetches the config and schedules another show.
                    haveIShown = true;
                    mInterstitialAd.show();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                }
            }, random.nextInt(2000) + 5000);

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume until an interstitial has been shown, so the config request repeats
        // on each of these resumes too.
        if (!haveIShown) {
            getFromMarketAPI(this);
            showInterstitial();
        }
    }

    public void getFromMarketAPI(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        String url = "https://config.example/marketing_api.json";
        // Volley delivers both callbacks on the main thread, so they can start activities and show
        // toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {

                JSONObject jsonRootObject = new JSONObject(response);
                // getString throws JSONException when the key is absent; the catch below only
                // prints it, and nothing is opened.
                String youtube_link = jsonRootObject.getString("youtubeLinkShare");
                // The first run only records that the app has run; later runs open a changed link
                if (Utils.getSharedPrefString("firstTIme") != null) {
                    if (youtube_link.length() > 0) {

                        // A stored value of null never equals the link, so the first non-empty
                        // link after the first run is opened; the same link is never opened twice.
                        if (!youtube_link.equals(Utils.getSharedPrefString(Utils.keyForYoutubeLink))) {
                            youtubeNotification(youtube_link);
                        }
                    }
                } else {
                    Utils.setSharedPrefString("firstTIme", "1");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> Utils.showToast("Some Error occurred"));
        // The request runs asynchronously, so this method returns before either callback fires.
        queue.add(stringRequest);
    }

    /**
     * The link is "videoId,extra"; only the video id is used. It is stored before opening, so the
     * same value is not opened again.
     */
    void youtubeNotification(String youtube_link) {
        // The whole string is stored, including the part after the comma, because that is what
        // getFromMarketAPI compares against.
        Utils.setSharedPrefString(Utils.keyForYoutubeLink, youtube_link);
        // For "abc123,x", ylinks[0] is "abc123"; a string with no comma yields the whole string as
        // ylinks[0].
        String ylinks[] = youtube_link.split(",");
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + ylinks[0]));
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + ylinks[0]));
        // The app scheme is tried first; if no activity handles vnd.youtube, startActivity throws
        // ActivityNotFoundException and the web URL is opened instead.
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(webIntent);
        }

    }

    void updateAPK_Ask() {
        // Both buttons dismiss the dialog, but only the positive button opens the update link.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();

                    Utils.showToast("Downloading started, you can install after it");
                    openLink("https://link.example/update");
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    Utils.showToast("Update app!!!, as this version will be discontinued soon");
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Update available, want to update?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();


    }

    private void openLink(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(i);


    }

    /**
     * A created lock is recorded and unlocks the page at once; cancelling only shows a toast and
     * leaves the cover in place.
     */
    void createLock() {
        new LockCreationDialogBuilder(MainActivity.this)
                .onCanceled(() -> showIndicatorMessage("You canceled..."))
                .onLockCreated(() -> {
                    Utils.setSharedPrefValue(keyForLock);
                    openRealApp();
                })
                .show();
    }

    /**
     * Cancelling the PIN finishes the activity instead of leaving the cover on screen.
     */
    void openLock() {
        new UnlockDialogBuilder(MainActivity.this)
                .onUnlocked(this::openRealApp)
                .onCanceled(() -> finish())
                .show();
    }

    /**
     * The spinner shown here stays visible until the WebViewClient's onPageFinished hides it.
     */
    void openRealApp() {
        illusion.setVisibility(View.GONE);
        webview.loadUrl(URLToOpen);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void showIndicatorMessage(String msg) {
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, pMenu);
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        switch (pItem.getItemId()) {
            // The PIN can be changed only after unlocking: success opens createLock, and a
            // successful creation then calls openRealApp; cancelling closes the activity.
            case R.id.item_pinchange:
                new UnlockDialogBuilder(MainActivity.this)
                        .onUnlocked(this::createLock)
                        .onCanceled(() -> finish())
                        .show();
                return true;

            case R.id.item_share:
                // Shares the store page of this app's own package as plain text through the system
                // chooser of ACTION_SEND handlers.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                final String appStoreLink = "http://play.google.com/store/apps/details?id="
                        + getPackageName();
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share app link");
                intent.putExtra(Intent.EXTRA_TEXT, appStoreLink);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(pItem);
        }
    }


    public void takeFeedBack(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/feedback?view_as" +
                "=subscriber")));

    }

    public void goToFacebookPage(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/page")));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the Menu key so that the default handling never sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            long currentTime = System.currentTimeMillis();
            // volumeDownPressedTime is not updated on a match. Further presses within 5000 ms of
            // the first press also trigger, and the first press of a pair falls through to the
            // default handling, which changes the volume.
            if ((currentTime - volumeDownPressedTime) <= 5000) {
                // The intro flag is set before the dialog opens, so the hint disappears on the
                // next onCreate even if the dialog is cancelled.
                Utils.setSharedPrefValue(keyForIntro);
                if (!(Boolean) Utils.getSharedPrefValue(keyForLock)) {
                    createLock();

                } else {
                    openLock();
                }
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                return true;
            }
            volumeDownPressedTime = currentTime;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            long currentTime = System.currentTimeMillis();
            // This window is 2000 ms, unlike the 5000 ms for Volume Down; a press at 10000
            // followed by one at 11500 gives 1500 ≤ 2000, so the cover is shown and the stored
            // time stays at 10000.
            if ((currentTime - volumeUpPressedTime) <= 2000) {
                illusion.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                return true;
            }
            volumeUpPressedTime = currentTime;
        }
        // Any other key, and each unmatched volume press, reaches the default handling, so the
        // volume still changes on those presses.
        return super.onKeyDown(keyCode, event);
    }


    public void updateAPP(View view) {
        // The store page is opened for this fixed package, not for the running app.
        String otherAppPackageName = "com.example.otherapp";
        Uri uri = Uri.parse("market://details?id=" + otherAppPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Open the store in its own task without keeping it in the history
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            // The market scheme needs a store app; without one, ActivityNotFoundException leads to
            // the https store page.
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + otherAppPackageName + "&hl=en_US")));
        }
    }

    public void rateOnPlayStore(View view) {

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Open the store in its own task without keeping it in the history
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }

    }


}
