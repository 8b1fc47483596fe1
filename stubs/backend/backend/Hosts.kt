// Stand-in for the app's backend: what a host manages: her greeting templates, her tasks, her heart
// level (by her earnings) and her performance figures.
package backend

import java.awt.Color
import java.time.LocalDate

/** The hosts' tasks: jumpOperation (also their id) and title. */
private val TASKS = listOf(
    "realPerson" to "完成真人认证",
    "bindWithdraw" to "绑定提现账号",
    "editAlbum" to "上传相册照片",
    "editInformation" to "上传头像",
    "setBeauty" to "设置美颜",
    "setChatUp" to "设置打招呼消息",
)

/** The 7-day average daily earnings each level needs, from Lv1. */
private val LEVELS = listOf(0, 100, 500, 2000, 5000)

/** Each level's badge (levelIcon): a plain square of a colour of its own, stored once. */
private val levelBadges = HashMap<Int, String>()

private fun levelBadge(level: Int): String = levelBadges.getOrPut(level) {
    store(solidPng(120, 110, Color.getHSBColor(level / (LEVELS.size + 1f), 0.7f, 0.9f)), "image/png", "lv$level.png")
}

/** (user id, task id) of the tasks marked done. */
private val tasksDone = HashSet<Pair<Int, String>>()

private fun taskDone(user: User, task: String) = (user.id to task) in tasksDone || when (task) {
    "editInformation" -> user.profilePicture != null
    "setChatUp" -> State.greetings.values.any { it.ownerId == user.id && it.isDefault }
    else -> false
}

internal fun hasUndoneTask(user: User) = user.gender == 2 && TASKS.any { !taskDone(user, it.first) }

/** The media field "url#..." must name a file of the store. */
private fun stored(media: String?): String? {
    val url = media?.takeIf { it.isNotEmpty() }?.substringBefore('#') ?: return null
    val prefix = "${Backend.baseUrl}files/"
    if (!url.startsWith(prefix) || url.removePrefix(prefix).substringBefore('/') !in State.files) {
        fail(Backend.BAD_REQUEST, "媒体文件无效")
    }
    return media
}

private fun ownGreeting(request: Request): Greeting =
    State.greetings[request.int("chatUpId")]?.takeIf { it.ownerId == request.me.id } ?: fail(Backend.BAD_REQUEST, "打招呼消息不存在")

/** A template as the app's SayHelloInfo reads it. */
private fun greetingInfo(greeting: Greeting): Map<String, Any?> {
    val size = (greeting.video ?: greeting.picture)?.split('#')
    return mapOf(
        "chatUpId" to greeting.id,
        "chatType" to when { greeting.video != null -> 3; greeting.picture != null -> 2; else -> 1 },
        "chatContent" to greeting.text,
        "imgUrl" to greeting.picture?.substringBefore('#'),
        "videoUrl" to greeting.video?.substringBefore('#'),
        "width" to size?.getOrNull(1)?.toIntOrNull(),
        "height" to size?.getOrNull(2)?.toIntOrNull(),
        "voiceUrl" to greeting.voice?.substringBefore('#'),
        "voiceDuration" to greeting.voice?.substringAfter('#')?.toIntOrNull(),
        "quickEnable" to if (greeting.isDefault) 1 else 0,
        "status" to greeting.status,
    )
}

internal fun registerHostRoutes() {
    Backend.reviewers += { State.greetings.values.forEach { it.status = 1 } }

    Backend.route("sayHelloList") { request ->
        State.greetings.values.filter { it.ownerId == request.me.id }.map(::greetingInfo)
    }

    Backend.route("sayHelloAdd") { request ->
        val text = request.string("text").trim()
        if (text.isEmpty()) fail(Backend.BAD_REQUEST, "请为打招呼消息添加文字内容")
        val (voice, picture, video) = listOf("voice", "picture", "video").map { stored(request.stringOrNull(it)) }
        if (picture != null && video != null) fail(Backend.BAD_REQUEST, "图片和视频只能选一个")
        val greeting = Greeting(State.nextId(), request.me.id, text, voice, picture, video)
        State.greetings[greeting.id] = greeting
        null
    }

    Backend.route("sayHelloSetDefault") { request ->
        val greeting = ownGreeting(request)
        if (greeting.status != 1) fail(Backend.BAD_REQUEST, "审核通过后才能使用")
        State.greetings.values.filter { it.ownerId == greeting.ownerId }.forEach { it.isDefault = it === greeting }
        null
    }

    Backend.route("sayHelloDelete") { request ->
        State.greetings.remove(ownGreeting(request).id)
        null
    }

    Backend.route("girlTask") { request ->
        mapOf("tasks" to TASKS.map { (task, title) ->
            mapOf(
                "missionFlag" to if (taskDone(request.me, task)) 1 else 0,
                "missionIdentify" to task,
                "jumpOperation" to task,
                "missionTitle" to title,
                "buttonName" to "去完成",
            )
        })
    }

    Backend.route("girlTaskMarkCompleted") { request ->
        val task = request.string("id")
        if (TASKS.none { it.first == task }) fail(Backend.BAD_REQUEST, "任务不存在")
        tasksDone += request.me.id to task
        null
    }

    // the level by the last 7 days' average daily earnings; each level allows 10 more greetings
    Backend.route("getGirlLvInfo") { request ->
        val me = request.me
        val today = LocalDate.now()
        val average = (0L..6L).sumOf { earnings(me, today.minusDays(it)) } / 7
        val level = LEVELS.count { average >= it }
        val next = LEVELS.getOrNull(level)
        val chatUpDone = taskDone(me, "setChatUp")
        val chatUpLimit = 10 * level + if (chatUpDone) 10 else 0
        fun task(task: String, title: String, award: String, done: Boolean) = mapOf(
            "taskTitle" to title, "taskAward" to award, "taskProgress" to if (done) "1/1" else "0/1",
            "jump" to task, "isOver" to if (done) 1 else 0,
        )
        mapOf(
            "levelIcon" to levelBadge(level),
            "holdLevel" to "Lv$level",
            "todayExp" to earnings(me, today),
            "expLimit" to (next ?: LEVELS.last()),
            "useChatUp" to (chatUpLimit - State.greeted.count { it.first == me.id }).coerceAtLeast(0),
            "chatUpLimit" to chatUpLimit,
            "levelUpRemark" to if (next == null) "已是最高等级 Lv$level" else "近7日日均心动值达到${next}可升至Lv${level + 1}",
            "lastSevenDayAvgHeartIncome" to average.toString(),
            "taskList" to TASKS.map { (id, title) -> task(id, title, "心动任务", taskDone(me, id)) },
            "addChatUpTaskList" to listOf(task("setChatUp", "设置打招呼消息", "打招呼次数+10", chatUpDone)),
            "levelRemark" to LEVELS.withIndex().joinToString("\n") { "Lv${it.index + 1}: 近7日日均心动值≥${it.value}" },
        )
    }

    Backend.route("footprint") { request ->
        val me = request.me
        val today = LocalDate.now()
        fun row(title: String, count: (LocalDate) -> Int) = mapOf(
            "performanceTitle" to title,
            "todayNumDesc" to count(today).toString(),
            "yesterdayNumDesc" to "昨日:${count(today.minusDays(1))}",
        )
        listOf(mapOf("titleText" to "我的业绩", "titleImage" to null, "performanceList" to listOf(
            row("收益") { earnings(me, it) },
            row("打招呼") { day -> State.ledger.count { it.userId == me.id && it.earned && it.type == "greeting" && dayOf(it.time) == day } },
            row("邀请用户") { day -> invitees(me).count { dayOf(it.createdAt) == day } },
        )))
    }
}
