// Stand-in for the app's backend: the Explore list of users of the other gender.
package backend

private const val EXPLORE_PAGE_SIZE = 20

internal fun registerExploreRoutes() {
    Backend.route("exploreList") { request ->
        val me = request.me
        // latest active first, then the newest accounts
        val all = State.users.values
            .filter { !it.writtenOff && it.gender != null && it.gender != me.gender && it.id != me.id }
            .sortedWith(compareByDescending<User> { it.lastKeepAlive }.thenByDescending { it.id })
        val after = request.intOrNull("lastUserId")?.let { last -> all.indexOfFirst { it.id == last } + 1 } ?: 0
        all.drop(after).take(EXPLORE_PAGE_SIZE).map { user ->
            userInfo(me, user).apply {
                // a woman sees whether she has greeted each man; null hides the greet button
                this["chatUpStatus"] = if (me.gender == 2) (if (me.id to user.id in State.greeted) 1 else 0) else null
            }
        }
    }
}
