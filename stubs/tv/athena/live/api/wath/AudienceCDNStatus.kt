// Stand-in: the live-room SDK's audience CDN status; plain, drivable, not the real SDK.
package tv.athena.live.api.wath

/** PLAYING: CDN lines are served; WAIT: a line is being checked; END: the CDN stream is gone. */
enum class AudienceCDNStatus { PLAYING, WAIT, END }
