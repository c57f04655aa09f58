// Replacement: user profile bean, small working version written for this module.
package com.yy.appbase.kvo

/** One user's profile; birthday as "yyyy-MM-dd". */
class UserInfoKS(
    var uid: Long = 0,
    var nick: String = "",
    var avatar: String = "",
    var birthday: String = "",
    var lastLoginLocation: String? = null
) {
    override fun toString() = "UserInfoKS(uid=$uid, nick=$nick)"
}
