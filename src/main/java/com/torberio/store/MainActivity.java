/*
 * Hosts the shop portal's web app in a WebView and coordinates native behaviour with scripts
 * injected into each loaded page. The injected scripts call three JavaScript bridges that set
 * shared AtomicBoolean flags (page at top, touch in a horizontal area, horizontal gesture active,
 * page history can go back). The touch listener and the swipe-refresh scroll callback read these
 * flags; onPageStarted resets them and onPageFinished reinstalls the scripts. URL loading keeps
 * ordinary http/https pages in the WebView and sends intent links, payment, mail, phone and
 * messaging schemes to other apps or to a store listing. Back presses first ask the page and only
 * then fall back to WebView history, loading home, or a double-press exit.
 */
package com.torberio.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded at start when no deeplink applies, and loaded again when back is pressed with no
     * WebView history on a non-home page.
     */
    private static final String HOME_URL = "https://app.shop-portal.example/";
    /**
     * A second back press at home within this many milliseconds of the first finishes the
     * activity.
     */
    private static final long BACK_EXIT_INTERVAL_MS = 2000;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The WebView file callback still waiting for a chooser result; at most one is held, and it is
     * set back to null once it has been answered.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    // Handles file chooser result
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The callback may already have been dropped, for example when launching the chooser
            // failed, so a late result is ignored.
            if (mUploadMessage == null) return;
            // Stays null on cancel or on a non-OK result, which tells the WebView that no file was
            // chosen.
            Uri[] results = null;

            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Intent data = result.getData();
                // A single pick in getData wins over ClipData; picking three images through
                // ClipData gives an array of length 3.
                if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }

            // Answered exactly once and then cleared, so the next onShowFileChooser does not find
            // a callback that was already used.
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        });

    // ---------- Native JS Bridges ----------
    // 1) Vertical pull-to-refresh gate
    private class TopStateBridge {
        /**
         * JavascriptInterface methods are called from the page on a WebView background thread,
         * which is why the flags they set are AtomicBooleans.
         */
        @JavascriptInterface
        public void setAtTop(boolean atTop) {
            // Read by the swipe-refresh child-scroll callback and the touch listener to allow
            // pull-to-refresh only at the top of the page.
            pageAtTop.set(atTop);
        }
    }

    // 2) Horizontal gesture detection for scrollable regions
    private class GestureBridge {
        @JavascriptInterface
        public void setInHorizontalArea(boolean inArea) {
            // Set true on touchstart inside a marked horizontal scroller and false on touchend or
            // touchcancel by the enhancer script.
            inHorizontalArea.set(inArea);
        }
        @JavascriptInterface
        public void setHorizontalGestureActive(boolean active) {
            // Set true by the page when a touch move inside a scroller is more horizontal than
            // vertical; the native touch listener also sets it itself.
            horizontalGestureActive.set(active);
        }
    }

    // 3) SPA back-state bridge (so native back is aware of JS history)
    private class BackStateBridge {
        @JavascriptInterface
        public void setCanGoBack(boolean canGoBack) {
            // Reports whether the injected history tracker holds more than one entry.
            spaCanGoBack.set(canGoBack);
        }
    }

    /**
     * elapsedRealtime of the first back press at home; 0 means no exit is armed. It is cleared on
     * page start, on pause and on any back press that navigates.
     */
    private long lastHomeBackPressedAt = 0;

    // State flags
    private final AtomicBoolean pageAtTop = new AtomicBoolean(true);
    private final AtomicBoolean spaCanGoBack = new AtomicBoolean(false);
    private final AtomicBoolean inHorizontalArea = new AtomicBoolean(false);
    private final AtomicBoolean horizontalGestureActive = new AtomicBoolean(false);

    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing means the root view has to pad itself for system bars, which the
        // insets listener below does.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // The bottom padding takes the larger of the navigation bar and the keyboard, so with a
        // 48px bar and an 800px keyboard it pads by 800 and the WebView stays above the keyboard.
        // Returning CONSUMED stops child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = Math.max(sb.bottom, ime.bottom);
            v.setPadding(sb.left, sb.top, sb.right, bottomPadding);
            return WindowInsetsCompat.CONSUMED;
        });

        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        // ---- Cookies
        CookieManager cm = CookieManager.getInstance();
        // Cookies, including third-party ones for this WebView, are stored so that logins persist
        // between page loads.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // ---- WebView settings
        WebSettings s = webView.getSettings();
        // JavaScript must be on for the page itself and for all three injected scripts and
        // bridges.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setDisplayZoomControls(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setGeolocationEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Any failure from this call is swallowed so the rest of the setup still runs.
        try { s.setOffscreenPreRaster(true); } catch (Throwable ignored) {}

        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // ---- JS Bridges
        webView.addJavascriptInterface(new TopStateBridge(), "NativeBridgeTop");
        webView.addJavascriptInterface(new GestureBridge(), "NativeBridgeGestures");
        webView.addJavascriptInterface(new BackStateBridge(), "NativeBridgeBack");

        // ---- Pull to refresh setup
        swipeRefreshLayout.setEnabled(true);
        // A refresh only reloads; the spinner is turned off again in onPageStarted, onPageFinished
        // or on a main-frame error.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        // Hard block: if not at top, SRL will not start even if our touch listener enables it accidentally
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> !pageAtTop.get());

        // ---- Gesture coordinator with ViewConfiguration slop
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Position of ACTION_DOWN; later moves are measured from here.
            float sx, sy;
            private void setSRLEnabled(boolean enabled) {
                // setEnabled is only called when the state actually changes.
                if (swipeRefreshLayout.isEnabled() != enabled) swipeRefreshLayout.setEnabled(enabled);
            }
            @SuppressLint("ClickableViewAccessibility")
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getX(); sy = e.getY();
                        // Uses whatever the page last reported: a touch that starts inside a
                        // horizontal scroller locks out the parent and refresh from the start.
                        if (inHorizontalArea.get()) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else {
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Absolute distances from the down point decide the direction of the
                        // gesture.
                        float dx = Math.abs(e.getX() - sx);
                        float dy = Math.abs(e.getY() - sy);

                        // Once a horizontal gesture is active, keep the parent locked out
                        if (horizontalGestureActive.get() || (dx > dy && dx > touchSlop)) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else if (dy > dx && dy > touchSlop) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Both flags are cleared at the end of each gesture so the next touch
                        // starts fresh; the page's touchend handler clears them as well.
                        horizontalGestureActive.set(false);
                        inHorizontalArea.set(false);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        setSRLEnabled(pageAtTop.get());
                        break;
                }
                // Returning false lets the WebView still receive every event, so the page handles
                // its own scrolling and taps.
                return false;
            }
        });

        // ---- WebViewClient / ChromeClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routing order: intent links first, then the listed app schemes, then http/https
                // (messaging hosts go out, everything else stays), and any other scheme is sent
                // out.
                Uri url = request.getUrl();
                // A URL with no scheme becomes an empty string, which matches nothing and falls
                // through to openExternalOrStore.
                String scheme = url.getScheme() != null ? url.getScheme().toLowerCase(Locale.ROOT) : "";

                if (scheme.equals("intent")) {
                    try {
                        // parseUri throws on a malformed link; that case is caught below and shown
                        // as a toast.
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // The BROWSABLE category and cleared component and selector mean only
                            // activities that accept browsable implicit intents can receive the
                            // link, not a component named inside it.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // When no app handles the link: an http or https
                                // browser_fallback_url is loaded in the WebView, otherwise the
                                // intent's package gets a store listing, otherwise a toast is
                                // shown.
                                String fallback = intent.getStringExtra("browser_fallback_url");
                                String fallbackScheme = fallback != null ? Uri.parse(fallback).getScheme() : null;
                                if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                                    view.loadUrl(fallback);
                                } else if (intent.getPackage() != null) {
                                    openInPlayStore(intent.getPackage());
                                } else {
                                    Toast.makeText(MainActivity.this, "No app found to handle this link.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The link is consumed whether or not an app was found, so the WebView
                            // never tries to load an intent: URL itself.
                            return true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Invalid intent link.", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                // Payment, messaging, mail, phone and SMS schemes always leave the app.
                if (isExternalAppScheme(scheme)) {
                    openExternalOrStore(url);
                    return true;
                }

                if (scheme.equals("http") || scheme.equals("https")) {
                    // Messaging links on http hosts are handed to the messaging app rather than
                    // opened as web pages.
                    if (isWhatsAppHttpLink(url)) {
                        openWhatsAppLink(url);
                        return true;
                    }
                    // False lets the WebView load ordinary web pages itself.
                    return false;
                }

                // Any other scheme, such as market or geo, is handed to the system.
                openExternalOrStore(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new document clears an armed exit and the refresh spinner, and resets every
                // flag to its default until the new page's scripts report.
                lastHomeBackPressedAt = 0;
                swipeRefreshLayout.setRefreshing(false);
                // Reset flags; will be updated by JS after load
                pageAtTop.set(true);
                spaCanGoBack.set(false);
                inHorizontalArea.set(false);
                horizontalGestureActive.set(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
                // The scripts are injected again after every load; each one checks its own window
                // flag, so a second finish on the same document only re-reports instead of
                // installing twice.
                injectBackHistoryTracker();
                // Install top-of-page detectors
                injectTopDetector();
                // Install horizontal-scroll enhancer (wraps wide tables, marks areas, adds guards)
                injectHorizontalScrollEnhancer();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // If main-frame error occurs, stop spinner
                if (req.isForMainFrame()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) { /* no-op */ }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the portal's own https pages get location
                Uri site = Uri.parse(origin);
                String host = site.getHost() != null ? site.getHost().toLowerCase(Locale.ROOT) : "";
                boolean ownSite = "https".equalsIgnoreCase(site.getScheme())
                        && (host.equals("shop-portal.example") || host.endsWith(".shop-portal.example"));
                callback.invoke(origin, ownSite, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser request still waiting is cancelled with null before the new callback
                // replaces it, so the page's earlier request does not hang.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                mUploadMessage = filePathCallback;

                Intent intent = null;
                try {
                    // createIntent reflects the page's accepted types; if it fails or there are no
                    // params, a generic openable image picker is used instead.
                    intent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
                } catch (Exception ignored) { }
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                }

                try {
                    fileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView that no chooser was shown, so the callback
                    // is dropped without being answered.
                    mUploadMessage = null;
                    Toast.makeText(MainActivity.this, "Cannot open file chooser", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        // ---- Load initial URL (include deeplink handling)
        if (!handleDeeplink(getIntent())) {
            webView.loadUrl(HOME_URL);
        }

        // ---- Back button handling
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });
    }

    // ---------- Deeplink helpers ----------
    private boolean handleDeeplink(Intent intent) {
        // Returns true only when it loaded a URL; callers then skip loading home.
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;

        // sara777://upi-callback
        if ("sara777".equalsIgnoreCase(data.getScheme())
                && "upi-callback".equalsIgnoreCase(data.getHost())) {
            String q = data.getQuery();
            String url = "https://app.shop-portal.example/deeplink/upi-callback" + ((q != null && !q.isEmpty()) ? ("?" + q) : "");
            webView.loadUrl(url);
            return true;
        }

        // Host verification
        if ("https".equalsIgnoreCase(data.getScheme())
                && "links.shop-portal.example".equalsIgnoreCase(data.getHost())
                && data.getPath() != null
                && data.getPath().startsWith("/deeplink")) {
            // Links host URLs under /deeplink are loaded unchanged, path and query included.
            webView.loadUrl(data.toString());
            return true;
        }

        // Fallback: upi://...
        if ("upi".equalsIgnoreCase(data.getScheme())) {
            String raw = encode(data.toString());
            webView.loadUrl("https://app.shop-portal.example/deeplink/upi-callback?raw=" + raw);
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent; an intent that is not a deeplink
        // leaves the current page as it is.
        setIntent(intent);
        handleDeeplink(intent);
    }

    // ---------- Helpers ----------
    private static boolean isExternalAppScheme(String scheme) {
        // The switch is case-sensitive; the only caller passes a scheme that is already
        // lowercased.
        if (scheme == null) return false;
        switch (scheme) {
            case "upi":
            case "tez":
            case "phonepe":
            case "paytm":
            case "paytmmp":
            case "gpay":
            case "googlepay":
            case "whatsapp":
            case "mailto":
            case "tel":
            case "sms":
                return true;
            default:
                return false;
        }
    }

    private boolean isWhatsAppHttpLink(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (!(scheme.equals("http") || scheme.equals("https"))) return false;
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        // The host must match exactly or be a subdomain, so wa.me and web.whatsapp.com match but
        // notwhatsapp.com does not.
        return host.equals("wa.me") || host.equals("whatsapp.com") || host.endsWith(".whatsapp.com");
    }

    /**
     * Tries the first package, then the second, then opens the store listing of the first when
     * neither is installed.
     */
    private void openWhatsAppLink(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.whatsapp");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e1) {
            Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
            i2.setPackage("com.whatsapp.w4b");
            try { startActivity(i2); }
            catch (ActivityNotFoundException e2) { openInPlayStore("com.whatsapp"); }
        }
    }

    private void openExternalOrStore(Uri uri) {
        // A generic view intent lets any installed app handle the scheme; only if none can does it
        // fall back to a store listing or a toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) {
            // upi and unknown schemes map to null and end in the toast.
            String pkg = mapPackageForScheme(uri.getScheme(), uri.getHost());
            if (pkg != null) openInPlayStore(pkg);
            else Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInPlayStore(String packageName) {
        // The market: scheme is tried first; the web store URL is the fallback, and a failure
        // there is not caught.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))); }
        catch (ActivityNotFoundException e1) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static String mapPackageForScheme(String scheme, String host) {
        if (scheme == null) return null;
        // Lowercases the scheme itself, so it does not rely on the caller having done so.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "upi": return null;
            case "tez":
            case "gpay":
            case "googlepay": return "com.google.android.apps.nbu.paisa.user";
            case "phonepe": return "com.phonepe.app";
            case "paytm":
            case "paytmmp": return "com.paytm.android";
            case "whatsapp": return "com.whatsapp";
            default: return null;
        }
    }

    private static String encode(String s) {
        // UTF-8 is always supported by Java, so in practice the unencoded fallback is not
        // returned.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException ignored) { return s; }
    }

    // --------- SPA history tracker (uses NativeBridgeBack) ----------
    private void injectBackHistoryTracker() {
        // Keeps its own stack of visited URLs starting with the current one. pushState,
        // replaceState and hashchange trigger a sync on the next tick, and a 350 ms poll catches
        // other URL changes. A popstate that lands on the entry below the top pops it. The stack
        // is capped at 60 entries by dropping the oldest. __nativeGoBack pops the top and calls
        // history.back, holding off recording for 500 ms so the navigation it started is not
        // pushed again; with a stack of /a, /b, /c it pops to /a, /b and goes back to /b.
        // __nativeTryPageBack clicks the first visible element that looks like a back control.
        String js =
        "(function(){try{"+
        "if(window.__nativeBackTrackerInstalled){window.__nativeBackReport&&window.__nativeBackReport();return;}"+
        "var stack=[String(location.href)],last=String(location.href),suppress=false;"+
        "function current(){return String(location.href);}function canGoBack(){return stack.length>1;}"+
        "function report(){try{window.NativeBridgeBack&&window.NativeBridgeBack.setCanGoBack&&window.NativeBridgeBack.setCanGoBack(canGoBack());}catch(e){}}"+
        "function remember(url){try{url=String(url||current());if(suppress||url===last)return;if(stack[stack.length-1]!==url){stack.push(url);if(stack.length>60)stack.shift();}last=url;report();}catch(e){}}"+
        "function sync(){remember(current());}"+
        "var origPush=history.pushState;history.pushState=function(){var r=origPush.apply(history,arguments);setTimeout(sync,0);return r;};"+
        "var origReplace=history.replaceState;history.replaceState=function(){var r=origReplace.apply(history,arguments);setTimeout(sync,0);return r;};"+
        "window.addEventListener('hashchange',function(){setTimeout(sync,0);});"+
        "window.addEventListener('popstate',function(){setTimeout(function(){var url=current();if(stack.length>1&&stack[stack.length-2]===url){stack.pop();last=url;report();}else{remember(url);}},0);});"+
        "setInterval(sync,350);"+
        "function backWord(v){return /(^|[^a-z])back/i.test(v)||/[a-z]Back/.test(v);}"+
        "function clickPageBack(){try{var nodes=[];['[aria-label*=\"back\" i]','[title*=\"back\" i]','.back','.back-btn','.back-button','.btn-back','.go-back','button[onclick*=\"back\" i]','a[onclick*=\"back\" i]','a[href*=\"back\" i]'].forEach(function(sel){var a=/^\\w*\\[([\\w-]+)\\*=/.exec(sel);document.querySelectorAll(sel).forEach(function(n){if(!a||backWord(n.getAttribute(a[1])||''))nodes.push(n);});});document.querySelectorAll('button,a,[role=button]').forEach(function(n){var t=(n.innerText||n.textContent||'').trim().toLowerCase();if(t==='back'||t==='go back'||t==='←'||t==='‹'){nodes.push(n);}});for(var i=0;i<nodes.length;i++){var n=nodes[i];var r=n.getBoundingClientRect&&n.getBoundingClientRect();var s=getComputedStyle(n);if(r&&r.width>0&&r.height>0&&s.visibility!=='hidden'&&s.display!=='none'){n.click();return true;}}return false;}catch(e){return false;}}"+
        "window.__nativeGoBack=function(){try{sync();if(!canGoBack())return false;stack.pop();suppress=true;history.back();setTimeout(function(){suppress=false;last=current();report();},500);return true;}catch(e){return false;}};"+
        "window.__nativeTryPageBack=function(){try{return clickPageBack();}catch(e){return false;}};"+
        "window.__nativeBackReport=report;"+
        "window.__nativeBackTrackerInstalled=true;report();"+
        "}catch(e){try{window.NativeBridgeBack&&window.NativeBridgeBack.setCanGoBack(false);}catch(_e){}}})();";
        // The result is not needed; the script reports through NativeBridgeBack.
        webView.evaluateJavascript(js, null);
    }

    // --------- Inject page JS to detect "top" of page & scrollables (uses NativeBridgeTop) ----------
    private void injectTopDetector() {
        // Treats the page as at the top only when the window scroll and every vertically
        // scrollable container are at 0. Candidates are common app-root ids, main or content
        // selectors and any element with overflow-y auto or scroll that actually overflows. Scroll
        // and touchmove reports are throttled to one per animation frame. A MutationObserver calls
        // bind again on every DOM change so new scrollers are picked up, and each bind ends with a
        // report.
        String js =
        "(function(){try{" +
        "if(window.__topDetectorInstalled){window.__reportTop&&window.__reportTop();return;}"+
        "function isScrollable(el){if(!el||el===document.body||el===document.documentElement)return false;var cs=getComputedStyle(el);var oy=cs.overflowY;return(oy==='auto'||oy==='scroll')&&el.scrollHeight>el.clientHeight;}"+
        "function getCandidates(){"+
          "var list=[];"+
          "['__next','app','root','main','content','container'].forEach(function(id){var n=document.getElementById(id);if(n)list.push(n);});"+
          "['main','[role=main]','.scroll','.scrollable','.scroll-container','.content','.page','.wrapper'].forEach(function(sel){document.querySelectorAll(sel).forEach(function(n){list.push(n);});});"+
          "document.querySelectorAll('*').forEach(function(n){if(isScrollable(n))list.push(n);});"+
          "return Array.from(new Set(list)).filter(isScrollable);"+
        "}"+
        "var scrollables=[];"+
        "function bind(){scrollables=getCandidates();var opts={passive:true};window.addEventListener('scroll',onAnyScroll,opts);window.addEventListener('touchmove',onAnyScroll,opts);scrollables.forEach(function(n){n.addEventListener('scroll',onAnyScroll,opts);});onAnyScroll();}"+
        "var ticking=false;function onAnyScroll(){if(ticking)return;ticking=true;requestAnimationFrame(function(){ticking=false;report();});}"+
        "function atTopWindow(){var de=document.documentElement;var se=document.scrollingElement||de;var st=(se&&typeof se.scrollTop==='number')?se.scrollTop:(window.pageYOffset||de.scrollTop||0);return(st||0)<=0;}"+
        "function atTopAll(){if(!atTopWindow())return false;for(var i=0;i<scrollables.length;i++){if((scrollables[i].scrollTop||0)>0)return false;}return true;}"+
        "function report(){try{if(window.NativeBridgeTop&&window.NativeBridgeTop.setAtTop){window.NativeBridgeTop.setAtTop(atTopAll());}}catch(e){}}"+
        "window.__reportTop=report;var mo=new MutationObserver(function(){bind();});mo.observe(document.documentElement,{childList:true,subtree:true});window.addEventListener('load',bind,{once:true});bind();window.__topDetectorInstalled=true;"+
        "}catch(e){}})();";
        // Installed once per document; a later call only triggers a fresh report through
        // __reportTop.
        webView.evaluateJavascript(js, null);
    }

    // --------- Inject page JS to enhance horizontal scrolling & gesture guards (uses NativeBridgeGestures) ----------
    private void injectHorizontalScrollEnhancer() {
        // Adds a style sheet once and wraps each table that is wider than the viewport in a
        // horizontally scrolling div; a 500px table on a 360px viewport gets wrapped. Elements
        // that overflow sideways by more than 2px are marked and given capture-phase touch guards.
        // touchstart reports the horizontal area; a touchmove with dx greater than dy stops other
        // handlers and reports an active horizontal gesture; touchend and touchcancel clear both.
        // A single observer re-wraps new tables at most once per frame.
        String js =
        "(function(){try{" +
        "if(window.__hzEnhancerInstalled) return;" +
        "var HEAD=document.head||document.getElementsByTagName('head')[0];" +
        "if(HEAD){var id='__hz_css__';if(!document.getElementById(id)){ var css='.__sara_tbl_wrap{position:relative;display:block;max-width:100%!important;overflow-x:auto!important;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}.__sara_tbl_wrap>table{width:auto!important;max-width:none!important;border-collapse:collapse;}table.__sara_no_wrap td,table.__sara_no_wrap th{white-space:nowrap!important;}.__hz_x{overflow-x:auto;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}'; var st=document.createElement('style');st.id=id;st.type='text/css';if(st.styleSheet){st.styleSheet.cssText=css;}else{st.innerHTML=css;}HEAD.appendChild(st);}}" +
        // Wrap any wide tables so they become horizontally scrollable
        "function wrapTables(scope){(scope||document).querySelectorAll('table').forEach(function(t){ if(t.closest('.__sara_tbl_wrap')) return; var vw=Math.max(document.documentElement.clientWidth,window.innerWidth||0); var rect=t.getBoundingClientRect(); var looksWide=rect.width>vw || t.scrollWidth>t.clientWidth; if(!looksWide) return; var w=document.createElement('div'); w.className='__sara_tbl_wrap'; t.parentNode.insertBefore(w,t); w.appendChild(t); t.classList.add('__sara_no_wrap'); markHorizontal(w);});}" +
        // Mark any horizontally scrollable containers and attach guards
        "function markHorizontal(n){try{ var cs=getComputedStyle(n); var ox=cs.overflowX; var needs=((ox==='auto'||ox==='scroll')&&n.scrollWidth>n.clientWidth)||(n.scrollWidth>n.clientWidth+2); if(needs){ n.classList.add('__hz_x'); attachGestureGuards(n); }} catch(_e){}}" +
        // Tell native to block parent vertical scrolling while user is on these areas
        "function attachGestureGuards(node){ var sx=0, sy=0; node.addEventListener('touchstart',function(e){var t=e.touches[0];sx=t.clientX;sy=t.clientY;   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(true);}catch(_e){} },{passive:true,capture:true}); node.addEventListener('touchmove',function(e){var t=e.touches[0];var dx=Math.abs(t.clientX-sx),dy=Math.abs(t.clientY-sy);   if(dx>dy){ e.stopImmediatePropagation(); try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setHorizontalGestureActive(true);}catch(_e){} } },{passive:false,capture:true}); node.addEventListener('touchend',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true}); node.addEventListener('touchcancel',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true});}" +
        // First pass: wrap & mark current DOM
        "wrapTables(document);" +
        "document.querySelectorAll('*').forEach(function(n){  try{ if(n!==document.documentElement && n!==document.body){    var cs=getComputedStyle(n); if((cs.overflowX==='auto'||cs.overflowX==='scroll')||n.scrollWidth>n.clientWidth+2){ markHorizontal(n); }  }}catch(_e){}});" +
        // Observe DOM mutations to re-wrap new tables
        "if(!window.__hzObs){ window.__hzObs=new MutationObserver(function(){   if(window.__hzTick) return; window.__hzTick=true; requestAnimationFrame(function(){ window.__hzTick=false; wrapTables(document); }); }); window.__hzObs.observe(document.documentElement,{childList:true,subtree:true});}" +
        "window.__hzEnhancerInstalled=true;" +
        "}catch(e){}})();";
        // The result is ignored; the script talks to native code only through
        // NativeBridgeGestures.
        webView.evaluateJavascript(js, null);
    }

    // ---------- Back navigation ----------
    private void handleBackNavigation() {
        // Back presses that arrive after the WebView is gone do nothing.
        if (webView == null) return;
        // Checks in order and returns the first match: a visible page back button was clicked
        // ('page'); the route is home ('home'); the tracked SPA history went back ('spa');
        // otherwise 'none'. Trailing slashes are trimmed and hash routes take priority, so
        // "#/dashboard/" gives "/dashboard", which counts as home. A bottom navigation also
        // signals home when its active item is labelled home or dashboard, but only if the
        // navigation starts below 45% of the viewport height.
        String js =
        "(function(){try{"+
        "if(window.__nativeTryPageBack&&window.__nativeTryPageBack())return 'page';"+
        "var p=(location.pathname||'/').replace(/\\/+$/,'')||'/';"+
        "var hash=location.hash||'';"+
        "if(hash.indexOf('#/')===0||hash.indexOf('#!/')===0){p=hash.replace(/^#!?/,'').split('?')[0].replace(/\\/+$/,'')||'/';}"+
        "var homeRoute=location.hostname==='app.shop-portal.example'&&/^\\/(home|dashboard|main)?$/i.test(p);"+
        "var bottomHome=false;var scopes=document.querySelectorAll('nav,[role=navigation],.bottom-nav,.bottom-navigation,.bottom-menu,.mobile-nav,[class*=bottom][class*=nav]');"+
        "for(var i=0;i<scopes.length&&!bottomHome;i++){var s=scopes[i],sr=s.getBoundingClientRect();if(sr.width<1||sr.height<1||sr.top<innerHeight*.45)continue;"+
        "var items=s.querySelectorAll('a,button,[role=button],[role=tab]');for(var j=0;j<items.length;j++){var n=items[j],c=(' '+(n.className||'')+' ').toLowerCase(),active=n.getAttribute('aria-current')==='page'||n.getAttribute('aria-selected')==='true'||n.getAttribute('data-state')==='active'||/(^|[ _-])(active|selected|current)([ _-]|$)/.test(c);"+
        "if(!active)continue;var href=(n.getAttribute('href')||'').trim(),label=((n.innerText||n.textContent||'')+' '+(n.getAttribute('aria-label')||'')+' '+(n.getAttribute('title')||'')+' '+href).toLowerCase();"+
        "if(/(^|[ \\/_-])(home|dashboard)([ \\/_-]|$)/.test(label)||href==='/'||href==='#/'){bottomHome=true;break;}}}"+
        "if(homeRoute||bottomHome)return 'home';"+
        "if(window.__nativeGoBack&&window.__nativeGoBack())return 'spa';"+
        "return 'none';"+
        "}catch(e){return 'none';}})();";
        // Prefer asking page history before native back closes the activity
        webView.evaluateJavascript(js, result -> {
            // evaluateJavascript delivers the value JSON-encoded with quotes, for example
            // "\"home\"", hence contains rather than equals; a null result becomes "null" and
            // takes the fallback branch.
            String value = String.valueOf(result);
            if (value.contains("home")) {
                handleHomeBackPressed();
            } else if (value.contains("page") || value.contains("spa")) {
                // The page has already navigated, so only an armed exit is cancelled.
                lastHomeBackPressedAt = 0;
            } else {
                goWebViewBackOrStay();
            }
        });
    }

    private void goWebViewBackOrStay() {
        // WebView history comes first; without it, the home page arms or triggers exit and any
        // other page goes home.
        if (webView.canGoBack()) {
            lastHomeBackPressedAt = 0;
            webView.goBack();
            return;
        }
        if (isHomeUrl(webView.getUrl())) {
            handleHomeBackPressed();
        } else {
            webView.loadUrl(HOME_URL);
        }
    }

    private void handleHomeBackPressed() {
        // A press at 10000 ms arms the exit; a press at 11500 ms is 1500 ms later, within 2000, so
        // the activity finishes, while a press at 12500 ms would re-arm with the new time instead.
        long now = SystemClock.elapsedRealtime();
        if (lastHomeBackPressedAt != 0 && now - lastHomeBackPressedAt <= BACK_EXIT_INTERVAL_MS) {
            lastHomeBackPressedAt = 0;
            finish();
            return;
        }
        lastHomeBackPressedAt = now;
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels an armed exit, so a back press after returning starts over.
        lastHomeBackPressedAt = 0;
        super.onPause();
    }

    private static boolean isHomeUrl(String url) {
        // Home means the portal host with an empty or "/" path; a hash route replaces the path, so
        // "#/?x=1" counts as home and "#/orders" does not.
        if (url == null || url.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            String path = uri.getPath() != null ? uri.getPath() : "";
            String fragment = uri.getFragment();
            if (fragment != null && (fragment.startsWith("/") || fragment.startsWith("!/"))) {
                path = fragment.replaceFirst("^!", "").split("\\?", 2)[0];
            }
            return "app.shop-portal.example".equals(host) && (path.isEmpty() || "/".equals(path));
        } catch (Exception ignored) { return false; }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is stopped and destroyed before super.onDestroy so it releases its
            // resources while the activity is still being torn down.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
