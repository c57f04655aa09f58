// Replacement: the view properties the Android extensions plugin generated for layout voice_chat_record, small working version written for this module.
package kotlinx.android.synthetic.main.voice_chat_record.view

import android.view.View
import com.opensource.svgaplayer.hago.SVGAImageView
import com.yy.base.memoryrecycle.views.YYConstraintLayout
import com.yy.base.memoryrecycle.views.YYImageView
import com.yy.base.memoryrecycle.views.YYLinearLayout
import com.yy.base.memoryrecycle.views.YYTextView
import com.yy.base.memoryrecycle.views.YYView
import com.yy.voice.R

val View.barBg: YYView get() = findViewById(R.id.barBg)
val View.container: YYConstraintLayout get() = findViewById(R.id.container)
val View.timerContent: YYLinearLayout get() = findViewById(R.id.timerContent)
val View.timerText: YYTextView get() = findViewById(R.id.timerText)
val View.timerIcon: YYImageView get() = findViewById(R.id.timerIcon)
val View.timerSvga: SVGAImageView get() = findViewById(R.id.timerSvga)
val View.deleteIcon: YYImageView get() = findViewById(R.id.deleteIcon)
val View.recordIcon: YYImageView get() = findViewById(R.id.recordIcon)
