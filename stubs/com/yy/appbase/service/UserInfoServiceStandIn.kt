// Stand-in: the user-profile server behind IUserInfoService and UserInfoModule; plain, drivable, not the real SDK.
package com.yy.appbase.service

import com.yy.appbase.kvo.UserInfoKS
import com.yy.appbase.kvomodule.module.UserInfoModule
import com.yy.appbase.service.callback.OnKSProfileListCallback
import com.yy.appbase.service.callback.OnProfileCallback
import com.yy.base.taskexecutor.YYTaskExecutor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers profile requests on the main thread from the profiles put in with [putProfile]; an
 * unknown uid gets the failure callback. Register it with ServiceManagerProxy (IUserInfoService)
 * and KvoModuleManager (UserInfoModule).
 */
class UserInfoServiceStandIn : IUserInfoService, UserInfoModule {
    private val profiles = ConcurrentHashMap<Long, UserInfoKS>()
    private val seq = AtomicInteger()

    /** Remote side: the server now knows this profile. */
    fun putProfile(info: UserInfoKS) {
        profiles[info.uid] = info
    }

    override fun requestUserInfoFromServer(uid: Long, callback: OnKSProfileListCallback) {
        val info = profiles[uid]
        YYTaskExecutor.postToMainThread(Runnable {
            if (info != null) callback.onUISuccess(listOf(info)) else callback.onError("unknown uid $uid", -1)
        })
    }

    override fun getUserInfo(uid: Long, callback: OnProfileCallback) {
        val info = profiles[uid]
        val id = seq.incrementAndGet()
        YYTaskExecutor.postToMainThread(Runnable {
            if (info != null) callback.onSuccess(id, mutableListOf(info)) else callback.onFail(id, "unknown uid $uid", null)
        })
    }
}
