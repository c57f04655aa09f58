package com.yy.hiyo.voice.base.bean

/** Side of a link-mic session: the anchor who invites, or the audience member who joins. */
enum class LinkMicRoleEnum {
    /**
     * Passed as role to the link-mic calls; the anchor side invites.
     */
    LinkMicAnchor,
    LinkMicAudience
}
