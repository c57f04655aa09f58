/*
 * Maps a room type to the watch strategy for that room: Official gets LunMicRadioWatcherStrategy,
 * and Personal gets NormalRadioWatcherStrategy. Each call builds a new instance bound to the given
 * room.
 */
package com.yy.voice.mediav1impl.watcher.strategy

import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.bean.IMediaRoom
import com.yy.hiyo.voice.base.mediav1.protocal.WatchLiveStrategy

internal object WatchLiveStrategyFactory {
    enum class Type {
        Personal, Official
    }

    fun getStrategy(type: Type, room: IMediaRoom): WatchLiveStrategy {
        MLog.info(this, "lyy create strategy type:$type")
        return if (type == Type.Official) {
            LunMicRadioWatcherStrategy(room)
        } else if (type == Type.Personal) {
            NormalRadioWatcherStrategy(room)
        } else {
            EmptyWatchStrategy(room)
        }
    }
}
