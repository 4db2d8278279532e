/*
 * Drives MainActivity under Robolectric and checks its WebView shell: launch setup and insets,
 * deep links, links a page opens, pull to refresh, file picking, location prompts and back
 * handling. Every test starts the activity through launch, which resolves a real intent against
 * the app's manifest, so manifest filters and launch mode are exercised too. Page behaviour is
 * played from outside: bridge calls the registered JavaScript interfaces, openFromPage hands the
 * WebViewClient a proxy request, and back answers the script the activity evaluates. installApp
 * and onlyInstalledAppsOpen shape Robolectric's package manager so that starting an activity
 * succeeds only for packages registered that way. runInPage runs the activity's own scripts in
 * HtmlUnit against a canned page.
 */
package com.torberio.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Portal start page; the launcher intent must load it, and the expected deep-link and fallback
     * URLs are all built on it as a prefix.
     */
    private static final String HOME = "https://app.shop-portal.example/";

    /** Starts the app as Android does: the launcher's intent, or a link, resolved through the app's own manifest. */
    static ActivityController<MainActivity> launch(String link) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Null means a launcher start, using the MAIN/LAUNCHER intent the manifest declares; a
        // link becomes a browsable VIEW intent, as a browser would send it.
        Intent intent = link == null ? pm.getLaunchIntentForPackage(app.getPackageName()) : view(link);
        // MATCH_DEFAULT_ONLY keeps only activities whose filter has CATEGORY_DEFAULT, as
        // startActivity requires, so a link the manifest does not claim fails here instead of
        // being forced onto MainActivity.
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) throw new ActivityNotFoundException("No activity of the app takes " + intent);
        // Makes the intent explicit for the activity that resolved, so buildActivity receives what
        // Android would deliver.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup runs create, start, postCreate, resume and visible, so the controller holds a
        // fully shown activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent view(String link) {
        // CATEGORY_BROWSABLE makes resolution demand the filter a web link needs, not just any
        // VIEW filter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loadedUrl(Activity activity) {
        // Gives the URL passed to the most recent loadUrl call, so tests see what the activity
        // itself asked to load.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls a JS bridge method as a page script would. */
    private static void bridge(WebView webView, String name, String method, boolean value) {
        // Finds the object registered under name and calls its one-boolean method by reflection,
        // as page script would; a wrong method name or signature fails the test at once.
        ReflectionHelpers.callInstanceMethod(shadowOf(webView).getJavascriptInterface(name), method,
                ReflectionHelpers.ClassParameter.from(boolean.class, value));
    }

    private static boolean openFromPage(WebView webView, String url) {
        // WebResourceRequest is an interface, so a dynamic proxy stands in: getUrl gives the URL
        // and every other call answers TRUE, so isForMainFrame, hasGesture and isRedirect all
        // hold; it only suits code calling getUrl and boolean getters.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
        // True means the activity handled the link itself; false lets the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** Makes an app of another package take VIEW links of the given scheme (and host, if any). */
    private static void installApp(String packageName, String scheme, String host) {
        // The component only needs a name; once added with the filter below, the package manager
        // resolves matching VIEW intents to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // A null port matches any port; with no host, the filter takes every link of the scheme.
        if (host != null) filter.addDataAuthority(host, null);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(component);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    private static void onlyInstalledAppsOpen() {
        // With checkActivities on, startActivity throws ActivityNotFoundException for intents
        // nothing resolves, so the activity's fallbacks run instead of every start quietly
        // succeeding.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void launchShowsThePortalEdgeToEdgeWithBridges() {
        MainActivity activity = launch(null).get();
        View root = activity.findViewById(R.id.main);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        WebView webView = webView(activity);

        // The WebView must sit inside the SwipeRefreshLayout, itself inside the root, for the pull
        // gesture to wrap the page.
        assertSame(swipeRefresh, webView.getParent());
        assertSame(root, swipeRefresh.getParent());
        assertEquals(HOME, loadedUrl(activity));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // These are the interface names page scripts call; the pull and back tests drive them
        // later.
        for (String name : new String[]{"NativeBridgeTop", "NativeBridgeGestures", "NativeBridgeBack"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }

        // System bars of 1, 24, 3, 48 and a 300-pixel keyboard give padding 1, 24, 3, 300: sides
        // and top come from the bars, and the bottom takes the keyboard's 300 over the bar's 48.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(Arrays.asList(1, 24, 3, 300), Arrays.asList(
                root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    @Test
    public void deepLinksOpenTheirPageAtLaunchAndWhileRunning() throws Exception {
        // Each pair is a link and the URL the WebView must load: the custom callback scheme maps
        // onto HOME's deeplink/upi-callback path keeping its query, the links host loads as is,
        // and a upi link is passed whole, percent-encoded, in a raw parameter.
        String[][] links = {
                {"sara777://upi-callback?status=SUCCESS&txnId=T1", HOME + "deeplink/upi-callback?status=SUCCESS&txnId=T1"},
                {"https://links.shop-portal.example/deeplink/order/42?ref=sms", "https://links.shop-portal.example/deeplink/order/42?ref=sms"},
                {"upi://pay?pa=shop@bank&am=10", HOME + "deeplink/upi-callback?raw=upi%3A%2F%2Fpay%3Fpa%3Dshop%40bank%26am%3D10"},
        };
        for (String[] link : links) {
            assertEquals(link[1], loadedUrl(launch(link[0]).get()));
        }

        // The launch-mode check ties newIntent below to real behaviour: with singleTask, Android
        // hands a new link to the running instance instead of starting another.
        ActivityController<MainActivity> running = launch(null);
        ActivityInfo info = running.get().getPackageManager().getActivityInfo(running.get().getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        for (String[] link : links) {
            running.newIntent(view(link[0]));
            assertEquals(link[1], loadedUrl(running.get()));
        }

        // An explicit intent skips manifest filters, so a link on a host the app does not claim
        // still arrives; the activity must ignore it and load HOME.
        Intent other = view("https://elsewhere.example/deeplink").setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        assertEquals(HOME, loadedUrl(Robolectric.buildActivity(MainActivity.class, other).setup().get()));
    }

    @Test
    public void intentLinksStartTheirAppElseFallBack() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        // From here only the packages installed below can be started, so each case shows which
        // fallback was taken.
        onlyInstalledAppsOpen();
        installApp("com.android.vending", "market", null);
        installApp("com.example.scanner", "zxing", null);

        assertTrue(openFromPage(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("zxing://scan/", shadow.getNextStartedActivity().getDataString());

        // Target missing but a browser_fallback_url on the portal: it is decoded to HOME + pay and
        // loaded in the WebView, not started.
        assertTrue(openFromPage(webView, "intent://pay/#Intent;scheme=cred;package=com.example.cred;"
                + "S.browser_fallback_url=https%3A%2F%2Fapp.shop-portal.example%2Fpay;end"));
        assertEquals(HOME + "pay", loadedUrl(activity));

        // No fallback URL: the market details link for the named package is started instead.
        assertTrue(openFromPage(webView, "intent://pay/#Intent;scheme=cred;package=com.example.cred;end"));
        assertEquals("market://details?id=com.example.cred", shadow.getNextStartedActivity().getDataString());

        assertTrue(openFromPage(webView, "intent://pay/#Intent;scheme=cred;package=com.example.cred;"
                + "S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Foffer.html;end"));
        assertEquals(HOME + "pay", loadedUrl(activity));
        assertEquals("market://details?id=com.example.cred", shadow.getNextStartedActivity().getDataString());

        // Without a package no market link can be built, so only a toast remains.
        assertTrue(openFromPage(webView, "intent://pay/#Intent;scheme=cred;end"));
        assertEquals("No app found to handle this link.", ShadowToast.getTextOfLatestToast());

        // Without the closing end the intent URI cannot be parsed, and the activity reports an
        // invalid link.
        assertTrue(openFromPage(webView, "intent://pay/#Intent;scheme=cred"));
        assertEquals("Invalid intent link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenTheirAppElseStoreElseToast() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        onlyInstalledAppsOpen();
        installApp("com.android.vending", "market", null);

        // Portal pages stay in the WebView: false lets it load them itself.
        assertFalse(openFromPage(webView, HOME + "orders"));

        // A custom scheme no installed app takes falls back to the market page of the package the
        // activity associates with that scheme.
        assertTrue(openFromPage(webView, "phonepe://pay?pa=shop@bank"));
        assertEquals("market://details?id=com.phonepe.app", shadow.getNextStartedActivity().getDataString());
        // mailto has no market fallback, so with no mail app only a toast shows.
        assertTrue(openFromPage(webView, "mailto:help@shop-portal.example"));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());

        // Links to this host go to an app when one takes them, else to the market page for its
        // package.
        assertTrue(openFromPage(webView, "https://wa.me/911234567890"));
        assertEquals("market://details?id=com.whatsapp", shadow.getNextStartedActivity().getDataString());
        // Once a package filtering https for wa.me exists, the link resolves to it and the started
        // intent names that package.
        installApp("com.whatsapp.w4b", "https", "wa.me");
        assertTrue(openFromPage(webView, "https://wa.me/911234567890"));
        assertEquals("com.whatsapp.w4b", shadow.getNextStartedActivity().getPackage());
        installApp("com.whatsapp", "https", "api.whatsapp.com");
        assertTrue(openFromPage(webView, "https://api.whatsapp.com/send?phone=911234567890"));
        assertEquals("com.whatsapp", shadow.getNextStartedActivity().getPackage());

        // Any scheme an installed app takes is started with the same URI.
        installApp("com.example.dialer", "tel", null);
        assertTrue(openFromPage(webView, "tel:+911234567890"));
        assertEquals("tel:+911234567890", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void pullReloadsOnlyAtTopAndNotDuringSidewaysTouches() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        ShadowWebView shadow = shadowOf(webView);

        // Page reports it is scrolled down: a pull must neither spin nor reload.
        bridge(webView, "NativeBridgeTop", "setAtTop", false);
        pull(swipeRefresh);
        assertFalse(swipeRefresh.isRefreshing());
        assertEquals(0, shadow.getReloadInvocations());
        // At the top one pull reloads once and spins; the next page start clears the spinner.
        bridge(webView, "NativeBridgeTop", "setAtTop", true);
        pull(swipeRefresh);
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(swipeRefresh.isRefreshing());
        shadow.getWebViewClient().onPageStarted(webView, HOME, null);
        assertFalse(swipeRefresh.isRefreshing());

        View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
        // The page's flag disables refresh on the next DOWN, and UP enables it again.
        bridge(webView, "NativeBridgeGestures", "setInHorizontalArea", true);
        touch.onTouch(webView, event(MotionEvent.ACTION_DOWN, 100));
        assertFalse(swipeRefresh.isEnabled());
        touch.onTouch(webView, event(MotionEvent.ACTION_UP, 100));
        assertTrue(swipeRefresh.isEnabled());
        // After that UP the flag no longer applies to a DOWN, but a purely sideways MOVE, x from
        // 100 to 200 with y fixed, disables refresh until CANCEL.
        touch.onTouch(webView, event(MotionEvent.ACTION_DOWN, 100));
        assertTrue(swipeRefresh.isEnabled());
        touch.onTouch(webView, event(MotionEvent.ACTION_MOVE, 200));
        assertFalse(swipeRefresh.isEnabled());
        touch.onTouch(webView, event(MotionEvent.ACTION_CANCEL, 200));
        assertTrue(swipeRefresh.isEnabled());

        // Finishing a page also stops the spinner and evaluates script that names
        // NativeBridgeGestures.
        swipeRefresh.setRefreshing(true);
        shadow.getWebViewClient().onPageFinished(webView, HOME);
        assertFalse(swipeRefresh.isRefreshing());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("NativeBridgeGestures"));
    }

    private static MotionEvent event(int action, float x) {
        // downTime 0 and y fixed at 100, so only the action and the horizontal spot vary.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
    }

    /** Drags a finger down the screen, as a user pulls to refresh, and ends the spinner's animation, which Robolectric does not draw. */
    private static void pull(SwipeRefreshLayout swipeRefresh) {
        long downTime = SystemClock.uptimeMillis();
        // Y from 100 to 900 drags 800 pixels down, far enough to pass the refresh trigger.
        int[] ys = {100, 150, 400, 900};
        // i runs one past the array: index 0 is DOWN, the last is UP at the final y (min clamps 4
        // to 3), the rest MOVE, giving DOWN 100, MOVE 150, MOVE 400, MOVE 900, UP 900.
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, ys[Math.min(i, ys.length - 1)], 0));
        }
        // Runs callbacks posted during the drag, over one second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // mCircleView is SwipeRefreshLayout's private spinner view; calling its onAnimationEnd
        // fires the end-of-animation listener that notifies the refresh listener, which an undrawn
        // animation never reaches.
        View spinner = ReflectionHelpers.getField(swipeRefresh, "mCircleView");
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
    }

    @Test
    public void fileChooserHandsPickedFilesToThePage() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        List<Uri[]> received = new ArrayList<>();
        Uri a = Uri.parse("content://media/a.jpg");
        Uri b = Uri.parse("content://media/b.jpg");

        // One pick comes as the result's data and reaches the callback as a one-element array; the
        // chooser must ask for ACTION_GET_CONTENT.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(a));

        // Several picks come as ClipData, and all items reach the page in order, a then b.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        ClipData picked = ClipData.newRawUri("", a);
        picked.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(picked);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);

        // A cancelled pick still answers the callback, with null, so the page is not left waiting
        // and can open the chooser again.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(3, received.size());
        assertEquals(Arrays.asList(a), Arrays.asList(received.get(0)));
        assertEquals(Arrays.asList(a, b), Arrays.asList(received.get(1)));
        assertNull(received.get(2));

        // Once nothing resolves the chooser intent, onShowFileChooser returns false and a toast
        // explains.
        onlyInstalledAppsOpen();
        assertFalse(chrome.onShowFileChooser(webView, received::add, null));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalPagesAloneAreGrantedLocation() {
        WebView webView = webView(launch(null).get());
        List<Object> granted = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME,
                (origin, allow, retain) -> granted.addAll(Arrays.asList(origin, allow, retain)));
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.elsewhere.example/",
                (origin, allow, retain) -> granted.addAll(Arrays.asList(origin, allow, retain)));
        // Each callback records origin, allow and retain: the portal is allowed, the other origin
        // denied, and neither choice is kept.
        assertEquals(Arrays.asList(HOME, true, false, "https://maps.elsewhere.example/", false, false), granted);
    }

    /** Presses back; the page's script answers it with the given result. */
    private static void back(Activity activity, String pageAnswer) {
        ((MainActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        // The activity asks the page with evaluateJavascript, whose result arrives as a JSON
        // value, so the answer is wrapped in quotes as a JSON string.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + pageAnswer + "\"");
    }

    @Test
    public void backOnHomeClosesOnlyOnASecondPressWithinTwoSeconds() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();

        // The first home press only arms the exit; after 2.1 seconds the window has passed, so the
        // next press arms it anew.
        back(activity, "home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(activity, "home");
        // A press the page handles (spa) resets the pending exit, and so does the pause and resume
        // below, so the activity is still open after the press that follows.
        back(activity, "spa");
        back(activity, "home");
        controller.pause().resume();
        back(activity, "home");
        assertFalse(activity.isFinishing());
        // Two home presses in a row, with nothing between, close the activity.
        back(activity, "home");
        assertTrue(activity.isFinishing());

        // Destroying the activity must destroy its WebView too.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView(activity)).wasDestroyCalled());
    }

    @Test
    public void backWithoutPageHistoryGoesBackInTheWebViewElseHome() {
        MainActivity activity = launch(null).get();
        ShadowWebView shadow = shadowOf(webView(activity));

        // Page answers none: with WebView history the activity calls goBack.
        shadow.setCanGoBack(true);
        back(activity, "none");
        assertEquals(1, shadow.getGoBackInvocations());

        shadow.setCanGoBack(false);
        // Without history and away from HOME the activity loads HOME; on HOME the two-press exit
        // rule applies.
        webView(activity).loadUrl(HOME + "orders");
        back(activity, "none");
        assertEquals(HOME, loadedUrl(activity));
        back(activity, "none");
        assertFalse(activity.isFinishing());
        back(activity, "none");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressesThePagesOwnBackLinkButNoOtherLinkNamingBack() throws Exception {
        MainActivity activity = launch(null).get();
        ShadowWebView shadow = shadowOf(webView(activity));
        // Private method called by reflection so the tracker script it evaluates can be captured.
        ReflectionHelpers.callInstanceMethod(activity, "injectBackHistoryTracker");
        String tracker = shadow.getLastEvaluatedJavascript();
        // A back press makes the activity evaluate its question script; capturing both lets them
        // run in a real script engine.
        activity.getOnBackPressedDispatcher().onBackPressed();
        String askPage = shadow.getLastEvaluatedJavascript();

        // A link whose href calls history.back counts as the page's own back, answering page;
        // links merely containing back in text or title, Feedback and Cashback, give none.
        assertEquals("page", runInPage("<a href='javascript:history.back()'>&lt;</a>", tracker, askPage));
        assertEquals("none", runInPage("<a href='/feedback'>Feedback</a> <a href='/cashback' title='Cashback'>Offers</a>",
                tracker, askPage));
    }

    /** Runs the app's scripts, in order, in a page of the portal with the given body; gives the last one's answer. */
    private static Object runInPage(String body, String... scripts) throws Exception {
        // HtmlUnit runs the scripts in a headless browser; try-with-resources closes it
        // afterwards.
        try (WebClient browser = new WebClient()) {
            MockWebConnection connection = new MockWebConnection();
            // Every request gets this page, so HOME + orders loads it with no server.
            connection.setDefaultResponse("<html><body>" + body + "</body></html>");
            browser.setWebConnection(connection);
            HtmlPage page = browser.getPage(HOME + "orders");
            Object answer = null;
            // Scripts share one page, so what the tracker installs is there for the question
            // script; only the last result is returned.
            for (String script : scripts) answer = page.executeJavaScript(script).getJavaScriptResult();
            return answer;
        }
    }
}
