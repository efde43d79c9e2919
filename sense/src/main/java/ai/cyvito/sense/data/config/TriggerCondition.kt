package ai.cyvito.sense.data.config

import com.google.gson.annotations.SerializedName

/**
 * Represents a trigger condition for advanced campaigns (Open Question, Pathway, etc.).
 */
data class TriggerCondition(
    @SerializedName("id")
    val id: String, // Multi-type support: "123" (numeric) or "vehicle_pathway"

    @SerializedName("trigger_type")
    val triggerType: String, // "element_value", "button_click", "pathway", etc.

    @SerializedName("operator")
    val operator: String, // "equals", "contains", "click", "visit", etc.

    @SerializedName("value")
    val value: Any?, // Button name, text value, etc.

    @SerializedName("page_url")
    val pageUrl: String?,

    @SerializedName("pathway_steps") // ["product_page", "bag_page", "checkout"]
    val pathwaySteps: List<String>?,

    @SerializedName("logical_operator") // "AND" or "OR" (how it combines with previous)
    val logicalOperator: String,

    @SerializedName("element_match_type") // "exact" or "keyword"
    val elementMatchType: String? // Only for button_click trigger_type
)
