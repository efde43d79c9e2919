/*
 * Stand-in for the LiveKit client's LocalParticipant: the microphone is one published audio track
 * whose enabled flag follows setMicrophoneEnabled.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track

class LocalParticipant {
    private val publications = mutableMapOf<Track.Source, TrackPublication>()

    /**
     * No audio is captured here, unlike in LiveKit.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        val publication = publications.getOrPut(Track.Source.MICROPHONE) {
            TrackPublication(LocalAudioTrack(Track.Source.MICROPHONE))
        }
        (publication.track as LocalAudioTrack).enabled = enabled
    }

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    internal fun unpublishAll() = publications.clear()
}

class TrackPublication(val track: Track?)
