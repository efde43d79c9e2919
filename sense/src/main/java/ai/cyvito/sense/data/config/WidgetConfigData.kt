/*
 * Carries widget settings for inbound and outbound calls and chat, which Gson fills from a JSON
 * object whose snake_case keys are mapped to properties by the SerializedName annotations.
 */
package ai.cyvito.sense.data.config

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key absent from the JSON leaves its property null, and callers
 * must supply their own defaults. The serialized key can differ from the property name:
 * androidPackage reads "android_package_name". outboundTriggerConditions is parsed element by
 * element into TriggerCondition under the same annotation rules.
 */
data class WidgetConfigData(
    @SerializedName("call_direction") val callDirection: List<String>?,
    @SerializedName("inbound_instructions") val inboundInstructions: String?,
    @SerializedName("outbound_instructions") val outboundInstructions: String?,
    @SerializedName("inbound_widget_cta") val inboundWidgetCta: String?,
    @SerializedName("inbound_agent_name") val inboundAgentName: String?,
    @SerializedName("outbound_widget_cta") val outboundWidgetCta: String?,
    @SerializedName("outbound_agent_name") val outboundAgentName: String?,
    @SerializedName("outbound_pre_call_message") val outboundPreCallMessage: String?,
    @SerializedName("outbound_chat_message") val outboundChatMessage: String?,
    @SerializedName("chat_widget_label") val chatWidgetLabel: String?,
    @SerializedName("chat_agent_name") val chatAgentName: String?,
    @SerializedName("chat_instructions") val chatInstructions: String?,
    @SerializedName("busy_message") val busyMessage: String?,
    @SerializedName("fallback_message") val fallbackMessage: String?,
    @SerializedName("chat_inactivity_timeout") val chatInactivityTimeout: Int?,
    @SerializedName("max_input_size") val maxInputSize: Int?,
    @SerializedName("max_response_size") val maxResponseSize: Int?,
    @SerializedName("max_messages_per_session") val maxMessagesPerSession: Int?,
    @SerializedName("voice_inactivity_timeout") val voiceInactivityTimeout: Int?,
    @SerializedName("outbound_trigger_conditions") val outboundTriggerConditions: List<TriggerCondition>?,
    @SerializedName("ios_bundle_id") val iosBundleId: String?,
    @SerializedName("android_package_name") val androidPackage: String?,
)
