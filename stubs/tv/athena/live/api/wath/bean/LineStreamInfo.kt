// Stand-in: the live-room SDK's recommended CDN line; plain, drivable, not the real SDK.
package tv.athena.live.api.wath.bean

/**
 * One CDN line: [joinUids] are the users mixed into it, [serviceProvider] the CDN code
 * (1, 3, 4 known), [streamDefinition] the play name (its code rate). Equal by value.
 */
data class LineStreamInfo(
    val joinUids: List<Long> = emptyList(),
    val serviceProvider: Int = 0,
    val streamDefinition: String = ""
)
