/*
 * Shows the web app in a WebView with JavaScript on and asks the user for the microphone when the
 * app launches. When the page asks for a device, it gets what WebViewPermissions.resourcesToGrant
 * returns, given whether the app holds RECORD_AUDIO at that moment. The page reaches native code
 * through the Bridge, exposed as "Android", whose calls move to the main thread to start or stop
 * RingtonePlayer.
 */
package org.evnebex.p2ptalk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Ouvre l'application web dans une WebView et lui donne le micro et la sonnerie. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // The permission is read again for every page request, so a grant given after the
                // launch prompt takes effect on the page's next request.
                val audioGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                val grant = WebViewPermissions.resourcesToGrant(request.resources, audioGranted)
                // An empty result becomes an explicit deny, so the page sees a refusal instead of
                // a grant of nothing.
                if (grant.isEmpty()) request.deny() else request.grant(grant)
            }
        }
        web.addJavascriptInterface(Bridge(), "Android")
        setContentView(web)
        web.loadUrl(BuildConfig.PROD_URL)
    }

    /** Appelé par la page depuis un autre thread : la sonnerie vit sur le thread principal. */
    inner class Bridge {
        @JavascriptInterface
        fun startRingtone() = runOnUiThread { RingtonePlayer.start(this@MainActivity) }

        @JavascriptInterface
        fun stopRingtone() = runOnUiThread { RingtonePlayer.stop() }
    }
}
