/*
 * Holds optional UTM values and joins the non-null ones, in declaration order, with each value
 * URL-encoded. For example, source "a b" and campaign "x" give utm_source=a+b&utm_campaign=x.
 */
package alerte.pollen.utils

import java.net.URLEncoder

data class CampaignParameters(
    private val source: String? = null,
    private val medium: String? = null,
    private val content: String? = null,
    private val campaign: String? = null
) {
    fun toParams() = mapOf(
        "utm_source" to source,
        "utm_medium" to medium,
        "utm_content" to content,
        "utm_campaign" to campaign
    )
        .filterValues { it != null }
        .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
}
