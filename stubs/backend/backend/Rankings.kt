// Stand-in for the app's backend: rankings of hosts by the income the charging endpoints record.
package backend

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

private const val RANKING_PAGE_SIZE = 20
private const val CHARM = 1

/** The ranges of the charm ranking: id to (title, first day). */
private val ranges = linkedMapOf<Int, Pair<String, () -> LocalDate>>(
    1 to ("日榜" to { LocalDate.now() }),
    2 to ("周榜" to { LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }),
    3 to ("月榜" to { LocalDate.now().withDayOfMonth(1) }),
)

internal fun registerRankingRoutes() {
    Backend.route("rankingTitleList") {
        listOf(
            mapOf(
                "rankingId" to CHARM,
                "rankingTitle" to "魅力榜",
                "rankingRemark" to "按收到的金币（礼物、聊天、通话）排名",
                "rankingRangeList" to ranges.map { (id, range) -> mapOf("rankingId" to id, "rankingTitle" to range.first) },
            ),
        )
    }

    Backend.route("rankingList") { request ->
        if (request.int("typeId") != CHARM) fail(Backend.BAD_REQUEST, "榜单不存在")
        val range = ranges[request.int("requestId")] ?: fail(Backend.BAD_REQUEST, "榜单不存在")
        val since = range.second().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val income = State.ledger.filter { it.earned && it.amount > 0 && it.time >= since }
            .groupBy { it.userId }.mapValues { (_, entries) -> entries.sumOf { it.amount } }
        val ranked = income.entries.mapNotNull { (id, sum) -> State.users[id]?.takeIf { !it.writtenOff }?.let { it to sum } }
            .sortedByDescending { it.second }
        val rows = ranked.mapIndexed { index, (user, sum) ->
            val difference = if (index == 0) 0 else ranked[index - 1].second - sum
            mapOf(
                "memberId" to user.id,
                "totalCharm" to sum,
                "charmDifference" to difference,
                "charmDifferenceDesc" to if (index == 0) "第一名" else "距上一名还差${difference}",
                "ranking" to index + 1,
                "nickName" to user.nickName,
                "profilePicture" to user.profilePicture,
                "age" to ageOf(user.birthday),
                "roomNo" to user.roomNo,
            )
        }
        mapOf(
            "rankingList" to page(rows, request.int("page"), RANKING_PAGE_SIZE),
            "ranking" to ranked.indexOfFirst { it.first.id == request.me.id } + 1,
        )
    }
}

/** Test-only: [payerId] pays [amount] of their coins (credited by the test) to [payeeId], as a gift would. */
fun Backend.recordIncome(payerId: Int, payeeId: Int, amount: Int) = synchronized(State) {
    State.pay(State.users.getValue(payerId), State.users.getValue(payeeId), amount, "gift")
}
