/*
 * Stand-in for the LiveKit Android client SDK (not served here, and its media engine needs a
 * device). Only what LiveKitManager calls: create a room, connect, the local microphone track.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(context: Context): Room = Room(context)
}
