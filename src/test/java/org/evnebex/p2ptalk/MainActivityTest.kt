/*
 * Robolectric tests that launch MainActivity through the app's launcher intent and drive it from
 * outside. They feed fake WebView permission requests, call the JavaScript bridge and advance the
 * main looper's clock. They then check the loaded URL, the granted resources, the MediaPlayer
 * instances RingtonePlayer creates and the vibrator's state. The create listener in the lazy
 * activity records every player in creation order, so players[0] and players[1] identify
 * successive rings.
 */
package org.evnebex.p2ptalk

import android.Manifest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE as VIDEO
import android.webkit.WebView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val players = mutableListOf<MediaPlayer>()
    /**
     * The listener is installed before the activity is built, so no player created during or after
     * launch is missed.
     */
    private val activity by lazy {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
    private val web get() = shadowOf(shadowOf(activity).contentView as WebView)
    private val bridge get() = web.getJavascriptInterface("Android") as MainActivity.Bridge
    private val vibrating get() = shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating

    /**
     * Runs due main-looper tasks after moving the clock forward, so delayed work such as the ring
     * timeout fires; with 0, only tasks already due run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun ringerMode(mode: Int) {
        activity.getSystemService(AudioManager::class.java)!!.ringerMode = mode
    }

    @After
    fun stopRinging() = RingtonePlayer.stop()

    @Test
    fun launchLoadsTheWebApp() = assertEquals(BuildConfig.PROD_URL, web.lastLoadedUrl)

    @Test
    fun pageGetsOnlyTheMicrophoneOnceTheAppHoldsIt() {
        // Stays null until a callback fires; deny stores an empty array, so both outcomes compare
        // as arrays.
        var granted: Array<String>? = null
        val request = object : PermissionRequest() {
            override fun getOrigin() = null
            override fun getResources() = arrayOf(VIDEO, AUDIO, "android.webkit.resource.MIDI_SYSEX")
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = emptyArray() }
        }
        web.webChromeClient.onPermissionRequest(request)
        // The app does not hold the microphone yet, so the whole request is denied.
        assertArrayEquals(emptyArray(), granted)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        web.webChromeClient.onPermissionRequest(request)
        // From video, audio and MIDI, only audio is granted once the app holds RECORD_AUDIO.
        assertArrayEquals(arrayOf(AUDIO), granted)
    }

    @Test
    fun incomingCallRingsUntilStopped() {
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Registers the default ringtone's media as 1000 ms long, so the shadow player can prepare
        // it; without this, loading fails, as in the next test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, ringtone), ShadowMediaPlayer.MediaInfo(1000, 0))
        ringerMode(AudioManager.RINGER_MODE_NORMAL)
        bridge.startRingtone()
        // A second start while ringing must not create another player, which players.single()
        // checks.
        bridge.startRingtone()
        idle()
        assertEquals(listOf(true, true, true), listOf(players.single().isPlaying, players[0].isLooping, vibrating))
        bridge.stopRingtone()
        // Stopping releases the player to END; the next start creates a new one at players[1].
        assertEquals(listOf(ShadowMediaPlayer.State.END, false), listOf(shadowOf(players[0]).state, vibrating))
        bridge.startRingtone()
        idle()
        assertEquals(listOf(true, true), listOf(players[1].isPlaying, vibrating))
    }

    @Test
    fun failedRingtoneStillVibratesAndRingerModeRules() {
        bridge.startRingtone() // no media registered: the ringtone fails to load
        idle()
        assertEquals(listOf(false, true), listOf(players.single().isPlaying, vibrating))
        // VIBRATE still vibrates, while SILENT does not; players.size stays 1, so neither mode
        // creates a player.
        for ((mode, vibrates) in listOf(AudioManager.RINGER_MODE_VIBRATE to true, AudioManager.RINGER_MODE_SILENT to false)) {
            bridge.stopRingtone()
            ringerMode(mode)
            bridge.startRingtone()
            assertEquals(listOf(1, vibrates), listOf(players.size, vibrating))
        }
    }

    @Test
    fun ringStopsAfter75SecondsWithoutCuttingALaterRing() {
        // Trace: the first ring starts at 0 s and stops at 50 s, and a second ring starts at 50 s.
        // At 80 s it still vibrates, so the first ring's 75 s cutoff did not stop it. At 125 s, 75
        // s after the second start, it stops.
        bridge.startRingtone()
        idle(50)
        bridge.stopRingtone()
        bridge.startRingtone()
        idle(30)
        assertEquals(true, vibrating)
        idle(45)
        assertEquals(false, vibrating)
    }

    @Test
    fun videoIsGrantedOnlyWhenAllowedInRequestOrder() =
        assertArrayEquals(arrayOf(VIDEO, AUDIO), WebViewPermissions.resourcesToGrant(arrayOf(VIDEO, AUDIO), true, true))
}
