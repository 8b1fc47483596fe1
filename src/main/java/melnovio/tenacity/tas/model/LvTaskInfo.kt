package melnovio.tenacity.tas.model

/**
 * 直播间任务中心 任务列表
 */
data class LvTaskInfo(
    val taskTitle: String?,
    val taskAward: String?,
    val taskProgress: String?,
    val jump: String?,
    val isOver: Int?
)
