package com.telsaza.splinterlands

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start under Robolectric, its host here (not one of the tests): `mvn test -Dtest=AppLauncher`.
 * Starts MainActivity, plays the WebView engine's part once (the loaded page finishes) and runs the main
 * looper, printing the app's log.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.my_web_view)
        // Robolectric's WebView never calls its client, so page completion is played here with the
        // URL MainActivity loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        // Posted tasks run only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
