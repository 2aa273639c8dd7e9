package com.teldalor.data.main.webrtc

/** Official rooms come with the app; custom rooms are the user's own. */
enum class WebRtcRoomSource { Official, Custom }
