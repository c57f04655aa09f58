// Stand-in: the live-room SDK's audience line listener (DSL); plain, drivable, not the real SDK.
package tv.athena.live.api.wath

import tv.athena.live.api.wath.bean.LineStreamInfo

/** Built by the SDK from an `AudienceLineStreamInfoListener.() -> Unit` block, which stores the lambdas. */
class AudienceLineStreamInfoListener {
    var recommendLineStream: ((List<LineStreamInfo>) -> Unit)? = null
        private set
    var audienceCDNStatus: ((AudienceCDNStatus) -> Unit)? = null
        private set

    fun onRecommendLineStream(block: (List<LineStreamInfo>) -> Unit) {
        recommendLineStream = block
    }

    fun onAudienceCDNStatus(block: (AudienceCDNStatus) -> Unit) {
        audienceCDNStatus = block
    }
}
