package org.evnebex.p2ptalk

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Sonnerie native pour signaler un appel entrant.
 * Ce module joue en continu jusqu'à [stop], avec garde-fou.
 * Un nouvel appel à [start] est ignoré tant que la sonnerie est en cours.
 *
 * Respect des modes du téléphone :
 *  - SILENCIEUX (sonnerie coupée) : ni son ni vibration ;
 *  - VIBREUR : vibration seule, pas de son ;
 *  - NORMAL : son + vibration.
 *
 * Garde-fou : timeout dur (la sonnerie d'un appel sans réponse s'arrête seule).
 */
object RingtonePlayer {
    private const val TAG = "p2ptalk-ring"
    private const val TIMEOUT_MS = 75_000L // durée max de sonnerie

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private val handler = Handler(Looper.getMainLooper())
    private var gen = 0

    fun start(context: Context) {
        // Only one ring at a time: sound or vibration still active means a ring is in progress;
        // stop() clears both so start works again.
        if (player != null || vibrator != null) return
        // Each start takes a new generation, and stop() also increments it, so a timeout posted by
        // an earlier ring no longer matches and won't cut a later one.
        val startGen = ++gen

        val audio = context.getSystemService(AudioManager::class.java)
        // 2 = NORMAL. Silencieux (0) comme vibreur (1) → on ne sonne pas ; sinon, on sonne.
        val mode = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL

        // Son seulement en mode normal.
        if (mode == AudioManager.RINGER_MODE_NORMAL) try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            MediaPlayer().apply {
                player = this // set before setDataSource, so the catch below can release it
                setDataSource(context, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                isLooping = true
                // prepareAsync returns before the source is ready; playback begins only in this
                // callback.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.w(TAG, "ringtone start failed: $e")
            try { player?.release() } catch (_: Exception) {}
            player = null
        }

        // Vibration en normal ET vibreur, jamais en MODE_SILENT.
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            val vib = context.getSystemService(Vibrator::class.java)
            if (vib != null && vib.hasVibrator()) {
                // Timings alternate off/on: 0 off, 400 on, 400 off, 400 on; repeat index 0 loops
                // from the start until cancel().
                vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 400, 400), 0))
                vibrator = vib
            }
        }

        // N'arrête que la sonnerie lancée ici, pas une suivante.
        handler.postDelayed({ if (gen == startGen) stop() }, TIMEOUT_MS)
    }

    fun stop() {
        // Invalidates any pending timeout from start().
        gen++
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        vibrator?.cancel()
        vibrator = null
    }
}
