package com.teldalor.ui.state.file

/** A bookmark in the side drawer; lower [sort] comes first. */
data class DrawerBookmark(
    val name: String,
    val type: String,
    val path: String,
    val icon: String? = null,
    val sort: Long = 0,
)
