/*
 * Applies face-mask stickers and AR gift effects through InnerMediaService, after turning a zip
 * package into an unpacked folder. useMask keeps the last accepted mask and refuses any mask whose
 * level is lower than it; resetLast or a removal mask clears that state. Both the mask and AR
 * paths go through getUnZipPath, which caches unpacked folders under a name made from the MD5 of
 * the zip path. A cache hit calls back at once on the caller's thread, and an unpack runs on a
 * YYTaskExecutor worker and calls back on that worker.
 */
package com.yy.voice.yyvoicemanager.maskservice

import android.text.TextUtils
import com.yy.appbase.callback.ICommonCallback
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.MD5Utils
import com.yy.base.utils.StringUtils
import com.yy.base.utils.YYFileUtils
import com.yy.base.utils.filestorage.FileStorageUtils
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import java.io.File
import tv.athena.live.component.videoeffect.render.EffectRender
import tv.athena.util.toast.ToastUtil

private const val TAG = "MaskService"

class MaskService {

    private var mLastMask: MaskInfo? = null

    fun useMask(mask: MaskInfo, callback: ICommonCallback<Boolean>? = null) {
        // Equal levels replace the old mask: with last level 3, a new level-3 mask is accepted but
        // a level-2 mask is refused, shows the last mask's tips and fails with -1.
        if (mLastMask == null || mask.level >= (mLastMask?.level ?: Int.MAX_VALUE)) {
            mLastMask = mask
        } else {
            MLog.info(TAG, "useMask 不能设置面具 lastLevel: %d, level: %d", mLastMask?.level, mask.level)
            if (mLastMask?.tips?.isNotEmpty() == true) {
                ToastUtil.showToast(mLastMask!!.tips!!, 0)
            }
            // The level is read now because mLastMask may change before the posted runnable runs.
            val last = mLastMask!!.level
            YYTaskExecutor.postToMainThread(Runnable {
                callback?.onFail(-1, "不能设置面具 lastLevel: $last, level: ${mask.level}")
            })
            return
        }
        // When unpacking is needed, the sticker is applied later on a worker, so the success
        // posted below means the level check passed, not that the sticker is already on screen.
        useMaskInner(mask)
        // mLastMask was just set to mask, so the id test holds and isRemove alone decides;
        // clearing it lets a mask of any level be set next.
        if (mLastMask?.id == mask.id && mask.isRemove) {
            MLog.info(TAG, "remove " + mask.id)
            mLastMask = null
        }
        YYTaskExecutor.postToMainThread(Runnable {
            callback?.onSuccess(true)
        })
    }


    /**
     * 设置面具的内部处理
     * @param mask 面具信息
     */
    private fun useMaskInner(mask: MaskInfo) {
        MLog.info(TAG, "input mask:$mask, last:$mLastMask")
        // An already unpacked path wins over the zip; when neither is set, an empty sticker path
        // is passed on.
        if (StringUtils.isNotEmpty(mask.mUnzipPath)) {
            consumePath(mask.mUnzipPath!!)
        } else if (StringUtils.isNotEmpty(mask.zipPath)) {
            getUnZipPath(mask.zipPath!!, object : ICommonCallback<String> {
                override fun onSuccess(data: String?, vararg ext: Any?) {
                    // A null path on success applies nothing.
                    if (data != null) {
                        consumePath(data)
                    }
                }

                override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) {
                    // When unpacking fails, an empty sticker path is still applied.
                    consumePath("")
                    MLog.info(TAG, "useMaskInner false msg$msg")
                }
            })
        } else if (StringUtils.isEmpty(mask.zipPath)) {
            consumePath("")
        }
    }

    /**
     * 使用ar礼物面具
     */
    fun userArGiftMask(effectFile: String, listener: ICommonCallback<String>?) {
        // An empty path fails at once on the caller's thread, with no main-thread post.
        if (TextUtils.isEmpty(effectFile)) {
            listener?.onFail(-1, "error! effectFile is empty")
            return
        }
        MLog.info(TAG, "userArGiftMask zip path:$effectFile")
        // The "myeffect" folder keeps AR gift unpacks apart from the default "maskPath" mask
        // cache.
        getUnZipPath(effectFile, object : ICommonCallback<String> {
            override fun onSuccess(data: String?, vararg ext: Any?) {
                if (data != null) {
                    playARGiftEffect(data, listener)
                }
            }

            override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) {
                // The listener is told about unzip failures, but not about a null path on success.
                MLog.info(TAG, "userArGiftMask getUnZipPath onFail $msg")
                listener?.onFail(errCode, msg)
            }
        }, "myeffect")
    }

    /**
     * 解压文件
     * @param zipPath zip包路径
     * @param callback ICommonCallback<String> 解压后的路径
     */
    private fun getUnZipPath(zipPath: String, callback: ICommonCallback<String>?, downDir: String = "maskPath") {
        MLog.info(TAG, "getUnZipPath zip path:$zipPath")
        val dir = FileStorageUtils.getInstance().getDir(downDir, true, true, false, 1)
        // The cache key comes from the path string rather than the file contents, so a changed
        // file at the same path reuses the old folder.
        val md5 = MD5Utils.getMD5String(zipPath)
        val unZipPath = dir.absolutePath + File.separator + md5
        val list = dir.list()
        // Only the folder's presence is checked; a failed unpack removes its partial folder so
        // the next call unpacks again.
        if (list.contains(md5)) {
            MLog.info(TAG, "user cache path:$unZipPath")
            callback?.onSuccess(unZipPath)
        } else {
            // Unpacking runs on a background task, so both callbacks below fire on that worker
            // thread.
            YYTaskExecutor.execute(Runnable {
                val isSuccess = YYFileUtils.unZip(zipPath, unZipPath)
                MLog.info(TAG, "unzip success:$isSuccess, zip:$zipPath, to dir:$unZipPath")
                if (isSuccess) {
                    callback?.onSuccess(unZipPath)
                } else {
                    File(unZipPath).deleteRecursively()
                    callback?.onFail(1, "unZip fail!")
                }
            })
        }

    }

    /**
     * 播放ar礼物特效
     */
    private fun playARGiftEffect(effectFile: String, listener: ICommonCallback<String>?) {
        InnerMediaService.playARGiftEffect(effectFile, listener)
    }

    /**
     * 重置最后的mask面具
     */
    fun resetLast() {
        // Once this is cleared, the next useMask is accepted whatever its level.
        mLastMask = null
    }

    /**
     * 使用面具
     */
    private fun consumePath(path: String) {
        // Only the sticker path is set on the render before it goes to the media service.
        val render = EffectRender.Builder().setSticker(path).build()
        InnerMediaService.useMaskEffect(render)
    }

}
