// Stand-in: the live-room SDK's channel service types; plain, drivable, not the real SDK.
package tv.athena.live.api.channel

interface IChannelService {
    /** Result of a successful room join: the joined room id. */
    class EnterChannelResult(val sid: String)
}
