/*
 * Stand-in for the LiveKit client's tracks: a source and, for the local audio track, whether it is
 * enabled.
 */
package io.livekit.android.room.track

open class Track(val source: Source) {
    /**
     * LiveKit also has CAMERA, SCREEN_SHARE and UNKNOWN.
     */
    enum class Source { MICROPHONE }
}

class LocalAudioTrack(source: Source) : Track(source) {
    var enabled: Boolean = true
}
