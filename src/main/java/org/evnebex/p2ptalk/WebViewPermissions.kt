package org.evnebex.p2ptalk

import android.webkit.PermissionRequest

object WebViewPermissions {
    /**
     * Calcule les permissions WebView réellement demandées mais autorisées.
     *
     * La vidéo n'est accordée que si [videoGranted] est vrai (faux par défaut) ;
     * toute autre ressource est refusée.
     */
    fun resourcesToGrant(
        requested: Array<String>,
        audioGranted: Boolean,
        videoGranted: Boolean = false,
    ): Array<String> = requested.mapNotNull { resource ->
        when (resource) {
            // Keeps request order; e.g. [AUDIO, VIDEO] with only audio granted gives [AUDIO]. Any
            // other resource is dropped.
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> resource.takeIf { audioGranted }
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> resource.takeIf { videoGranted }
            else -> null
        }
    }.toTypedArray()
}
