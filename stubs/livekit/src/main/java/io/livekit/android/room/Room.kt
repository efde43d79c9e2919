/*
 * Stand-in for the LiveKit client's Room: connect checks its url and token and joins no server;
 * disconnect drops the local participant's tracks.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.participant.LocalParticipant

class Room(private val context: Context) {
    val localParticipant = LocalParticipant()

    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank()) { "LiveKit url is blank" }
        require(token.isNotBlank()) { "LiveKit token is blank" }
    }

    fun disconnect() {
        localParticipant.unpublishAll()
    }
}
