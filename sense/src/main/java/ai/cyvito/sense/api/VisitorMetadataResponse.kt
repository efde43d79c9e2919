/*
 * Reply to storing visitor metadata; the snake_case ids stay null when absent.
 */
package ai.cyvito.sense.api

data class VisitorMetadataResponse(
    val status: String,
    val message: String,
    val session_id: String? = null,
    val lead_id: String? = null
)
