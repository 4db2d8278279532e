/*
 * Launches MainActivity under Robolectric through the tests' intent resolution and prints the URL
 * its WebView loaded.
 */
package com.torberio.store;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: Robolectric stands in for Android. Kept out of the test run
 * (its name is no test's); run it with {@code mvn test -Dtest=AppLauncher [-Dlink=...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // An unset link property gives null, so launch starts from the launcher intent; otherwise
        // the link comes as a browsable VIEW intent.
        MainActivity activity = MainActivityTest.launch(System.getProperty("link")).get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("MainActivity opened " + shadowOf(webView).getLastLoadedUrl());
    }
}
