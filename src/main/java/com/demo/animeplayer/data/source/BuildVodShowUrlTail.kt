/*
 * Maps a nullable string to text, giving empty text for null.
 */
package com.demo.animeplayer.data.source

internal object BuildVodShowUrlTail : (String?) -> CharSequence {
    override fun invoke(it: String?): CharSequence = it ?: ""
}
