/*
 * Both entry points call PhotoSelector.pick; the JS one wraps its callback once and reuses that
 * wrapper afterwards.
 */
package uts.sdk.modules.labelxMedia

import com.selsavio.labelxmedia.PhotoSelector
import io.dcloud.uts.UTSCallback

fun pickPhoto(callback: (result: String) -> Unit) {
    PhotoSelector.pick(callback)
}

fun pickPhotoByJs(callback: UTSCallback) {
    // 首次调用时为 JS 回调创建并缓存一个 Kotlin 函数包装
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    // The cast relies on fnJS holding a String-to-Unit function.
    pickPhoto(callback.fnJS as (result: String) -> Unit)
}
