/*
 * Holds the shared integer codes for call source, call type, coin shortage, call status and close
 * reason, plus a module-level status version counter and an idle status value.
 */
@file:JvmName("StreamControllerKt")

package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.StreamStatus

const val STREAM_SOURCE_INVITE = 0
const val STREAM_CALL_TYPE_AUDIO = 1
const val STREAM_CALL_TYPE_VIDEO = 2
const val STREAM_COIN_SELF_LESS = 1
const val STREAM_COIN_OTHER_LESS = 2
const val STREAM_STATUS_NONE = 0
const val STREAM_STATUS_WAITING = 1
const val STREAM_STATUS_PREPARING = 2
const val STREAM_STATUS_CONNECTED = 3
const val STREAM_CLOSE_CANCELLED = 1
const val STREAM_CLOSE_REFUSED = 2
const val STREAM_CLOSE_NO_RESPONSE = 3
const val STREAM_CLOSE_BUSY = 4
const val STREAM_CLOSE_NO_MONEY = 5
const val STREAM_CLOSE_NETWORK_ERR = 6
const val STREAM_CLOSE_NORMAL = 7

var statusVersion = 0L

/**
 * A status whose callStatus is NONE, with every other StreamStatus field left at its constructor
 * default.
 */
val streamStatusIdle = StreamStatus(callStatus = STREAM_STATUS_NONE)
