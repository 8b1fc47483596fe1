/*
 * A snapshot of a call's state in which every field defaults to null, so readers must handle any
 * missing value.
 */
package melnovio.tenacity.tas.model

/**
 * Named arguments let callers set only the fields they know.
 */
data class StreamStatus(
    val callStatus: Int? = null,
    val callSource: Int? = null,
    val callId: Int? = null,
    val callType: Int? = null,
    val callTime: Long? = null,
    val callStartTime: Long? = null,
    val roomNo: Int? = null,
    val memberId: Int? = null,
    val timeLeft: Long? = null,
    val deductionMemberId: Int? = null, //正在扣费的用户
    val forbiddenMemberIds: List<Int>? = null, //不能呼叫的用户ID
    val hideCamera: Int? = null,
    val chatRoomList: List<String>? = null
)
