package com.adyen.adyenpos.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.util.SharedPrefsUtil;
import com.adyen.ui.R;

import java.lang.reflect.Field;

/**
 * Shows the web shop in a WebView.
 */
public class WebShopActivity extends SherlockFragmentActivity {

    /**
     * Tag used to specify log message sources.
     */
    private static final String tag = WebShopActivity.class.getSimpleName();

    /**
     * Shows web shop content.
     */
    private WebView webShopWebView;

    /**
     * Swipe down to reload.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Preference key saved when the web shop opens an adyen link.
     */
    public static final String WEB_VIEW_SHOP = "webViewShop";

    private static final boolean JAVASCRIPT_DEMO_ENABLED = false;

    /**
     * Request code for the device credential confirmation.
     */
    private static final int ASK_FOR_PIN_REQUEST = 50001;

    /**
     * Handler for long back press.
     */
    private final Handler backButtonHandler = new Handler();

    /**
     * Time before a long back press is detected.
     */
    private static final long LONG_PRESS_MILLISECONDS = 2000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getActionBar().hide();
        setContentView(R.layout.web_shop_activity);
        //Find the web view
        webShopWebView = (WebView) findViewById(R.id.webShopWebView);

        WebSettings webSettings = webShopWebView.getSettings();

        //Own client to handle link loading and SSL errors.
        webShopWebView.setWebViewClient(new WebShopBrowser());
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        //JavaScript needed
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT < 18) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        //scroll bars overlay the content
        webShopWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // add hardware acceleration where possible
        if (Build.VERSION.SDK_INT >= 19) {
            webShopWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webShopWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT > 16) {
            webShopWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webShopWebView.addJavascriptInterface(new LastTransactionsJavascriptInterface(), "Adyen");

        /*
         * Get intent data.
         */
        //Get the intent to check for adyen links
        Intent intent = getIntent();

        //Check whether the intent carries a link
        if (intent.getDataString() != null) {

            String stringUrl = intent.getDataString();
            Uri url = Uri.parse(stringUrl);

            //Parse the "url" param which has the link to be opened.
            String decodedUrl = null;
            String urlParameter = url.getQueryParameter("url");
            if (urlParameter != null) {
                // getQueryParameter already returns the decoded value
                decodedUrl = urlParameter;
            }

            if (decodedUrl != null && URLUtil.isValidUrl(decodedUrl)) {
                //Load the url
                webShopWebView.loadUrl(decodedUrl);
            }
        } else {
            webShopWebView.loadUrl(intent.getStringExtra("webShopUrl"));
        }

        /*
         * Swipe down to reload.
         */
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // increase the distance to trigger a refresh to 1/3 the screen height
        // On Android < 3.2 the Display.getSize() method does not exists, so we have to check that.
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            f.setAccessible(true);
            float distance = 200.0f;
            if (Build.VERSION.SDK_INT >= 13) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                distance = (size.y / 3);
            }
            f.setFloat(swipeRefreshLayout, distance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webShopWebView.loadUrl("javascript:window.location.reload( true )");
            }
        });
    }

    /**
     * Handle the back button according to the web shop behaviour setting:
     * go back in the web shop, go back to the payment screen, or do nothing.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String webshopBehaviour = sharedPreferences.getString("webshopbehaviour", "GO_BACK_TO_PREV_PAGE");
        if (!webshopBehaviour.equals("DISABLED")) {
            if (webshopBehaviour.equals("GO_BACK_TO_PREV_PAGE")) {
                webShopWebView.goBack();
            } else {
                goBackToPaymentScreen();
            }
        }
    }

    /**
     * Override onKeyUp to cancel the long press callback posted in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                backButtonHandler.removeCallbacks(backButtonRunnable);
                break;
        }

        return super.onKeyUp(keycode, e);
    }

    /**
     * Override onKeyDown to catch back long press.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                if (e.getRepeatCount() == 0) {
                    backButtonHandler.postDelayed(backButtonRunnable, LONG_PRESS_MILLISECONDS);
                }
                break;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Runs on a long back press: asks for device credentials where supported,
     * otherwise goes back to the payment screen.
     */
    private final Runnable backButtonRunnable = new Runnable() {
        public void run() {
            if (Build.VERSION.SDK_INT >= 21) {
                checkCredentials();
            } else {
                goBackToPaymentScreen();
            }
        }
    };

    /**
     * Check whether a pin or pattern is defined to unlock the screen.
     * Only available for Android Lollipop API 21.
     */
    @TargetApi(21)
    void checkCredentials() {
        String title = "Password required";
        String description = "please enter your pattern to continue";

        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(title, description);
        if (intent != null) {
            startActivityForResult(intent, ASK_FOR_PIN_REQUEST);
        } else {
            Log.d(tag, "No pin or pattern defined by user");
            goBackToPaymentScreen();
        }
    }

    /**
     * Handle activity's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ASK_FOR_PIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                goBackToPaymentScreen();
            }
        }
    }

    /**
     * Go back to the transaction screen.
     */
    private void goBackToPaymentScreen() {
        Intent intent = new Intent(WebShopActivity.this, Payment.class);
        // Remove activities above an existing Payment activity from the stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Start transaction activity
        startActivity(intent);
    }

    /**
     * Manages the pages within the WebView
     */
    private class WebShopBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("adyen")) {
                //Save web shop clicked param in settings
                SharedPrefsUtil.saveToSharedPrefs(getApplicationContext(), WEB_VIEW_SHOP, "true");

                //Open the adyen link and finish this web shop instance
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(intent);
                WebShopActivity.this.finish();
            } else {
                //Load the url within this webview
                view.loadUrl(url);
            }

            return true;
        }


        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebShopActivity.this);
            AlertDialog alertDialog = builder.create();
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            alertDialog.setTitle("SSL Certificate Error");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Continue despite the certificate error
                    handler.proceed();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            alertDialog.show();
        }
    }
}
