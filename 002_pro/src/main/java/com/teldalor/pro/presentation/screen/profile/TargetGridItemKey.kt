/*
 * Maps a grid index to the stable key of the item there.
 */
package com.teldalor.pro.presentation.screen.profile

class TargetGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(
        index: Int
    ): Any? = key(items[index])
}
