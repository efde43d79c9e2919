/*
 * Holds one widget's configuration as Gson reads it from JSON, with each snake_case key mapped
 * onto a camelCase property.
 */
package ai.cyvito.sense.data.config

import com.google.gson.annotations.SerializedName

/**
 * Only agentId and campaignId are declared nullable. Gson fills fields by reflection, so a key
 * absent from the JSON leaves even a non-null property null at runtime. The gender property is
 * read from the agent_gender key.
 */
data class WidgetConfigResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("tenant_id")
    val tenantId: String,
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("widget_type")
    val widgetType: String,
    @SerializedName("position")
    val position: String,
    @SerializedName("size")
    val size: String,
    @SerializedName("primary_color")
    val primaryColor: String,
    @SerializedName("cta_font_color")
    val ctaFontColor: String,
    @SerializedName("agent_id")
    val agentId: String?,
    @SerializedName("campaign_id")
    val campaignId: String?,
    @SerializedName("config")
    val config: WidgetConfigData,
    @SerializedName("domain_urls")
    val domainUrls: List<String>,
    @SerializedName("platform")
    val platform: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,

    @SerializedName("agent_gender")
    val gender: String
)
