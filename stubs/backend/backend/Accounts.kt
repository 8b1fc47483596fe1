// Stand-in for the app's backend: SMS sign-in, sessions, own account, app config and IM token.
package backend

import com.google.gson.Gson

private const val SMS_CODE_LIFETIME = 5 * 60 * 1000L
internal const val COINS_PER_YUAN = 10

internal fun registerAccountRoutes() {
    Backend.route("registerSendSmsCode", session = false) { request ->
        val phone = request.string("phone").trim()
        if (!Regex("1\\d{10}").matches(phone)) {
            fail(Backend.BAD_REQUEST, "手机号格式不正确")
        }
        val code = (State.random.nextInt(900000) + 100000).toString()
        State.smsCodes[phone] = code to System.currentTimeMillis() + SMS_CODE_LIFETIME
        State.smsLog += phone to code
        println("[backend sms] $phone: your code is $code")
        null
    }

    Backend.route("login", session = false) { request ->
        val phone = request.string("phone").trim()
        val code = request.string("code").trim()
        val issued = State.smsCodes[phone]
        if (issued == null || issued.first != code || issued.second < System.currentTimeMillis()) {
            fail(Backend.BAD_REQUEST, "验证码错误")
        }
        State.smsCodes.remove(phone)
        val user = State.users.values.firstOrNull { it.phone == phone } ?: State.newUser(phone)
        if (user.writtenOff) {
            fail(Backend.WRITTEN_OFF, "账号已注销")
        }
        // one session per account: signing in again ends the other one
        user.token?.let { State.tokens.remove(it) }
        val token = State.newToken()
        user.token = token
        user.imToken = io.rong.imlib.RongServer.getToken(user.id.toString())
        State.tokens[token] = user.id
        mapOf("token" to token, "id" to user.id)
    }

    Backend.route("logout") { request ->
        val user = request.me
        user.token?.let { State.tokens.remove(it) }
        user.token = null
        null
    }

    Backend.route("userWriteOff") { request ->
        request.me.writtenOff = true
        null
    }

    Backend.route("keepAlive") { request ->
        val user = request.me
        user.lastKeepAlive = System.currentTimeMillis()
        user.background = request.intOrNull("background") == 1
        mapOf("isCalling" to 0, "serverTime" to user.lastKeepAlive) + callHeart(user, request.intOrNull("mode"))
    }

    Backend.route("selfUserInfo") { request -> accountInfo(request.me) }

    Backend.route("selfUserInfoUpdateGender") { request ->
        val user = request.me
        val gender = request.int("gender")
        if (gender != 1 && gender != 2) {
            fail(Backend.BAD_REQUEST, "请选择性别")
        }
        if (user.gender != null && user.gender != gender) {
            fail(Backend.BAD_REQUEST, "性别已设置，不能修改")
        }
        val code = request.stringOrNull("code")?.trim().orEmpty()
        if (code.isNotEmpty()) {
            val inviter = State.users.values.firstOrNull { it.inviteCode.equals(code, ignoreCase = true) && !it.writtenOff }
            if (inviter == null || inviter.id == user.id) {
                fail(Backend.BAD_REQUEST, "邀请码不存在")
            }
            if (user.inviterId == null) {
                user.inviterId = inviter.id
            }
        }
        user.gender = gender
        accountInfo(user)
    }

    Backend.route("selfUserCoinInfo") { request ->
        val user = request.me
        mapOf(
            "balance" to user.coins.toString(),
            "coinNum" to user.coins.toString(),
            "goldBalance" to user.earned.toString(),
            "cashBalance" to (user.earned / COINS_PER_YUAN).toString(),
            "cashGiftBalance" to "0",
            "withdrawInstructions" to "$COINS_PER_YUAN 收益可提现 1 元",
        )
    }

    Backend.route("appConfigs", session = false) {
        val configs = mapOf(
            "configList" to listOf(
                mapOf("type" to "H5_ACTIVITY_HOST", "value" to Backend.baseUrl + "h5/"),
                mapOf("type" to "CUSTOMER_MEMBER_ID", "value" to State.customerService.id.toString()),
                mapOf("type" to "DISABLE_ASSERT_FACE_COUNT", "value" to if (Calls.disableAssertFaceCount) "1" else "0"),
            ),
        )
        mapOf(
            "versionInfoDto" to mapOf("minVersion" to 1, "versionNo" to Backend.versionNo),
            "sysAccountConfig" to Sealer.seal(Gson().toJson(configs)),
        )
    }

    Backend.route("selfSignalTokenInfo") { request ->
        mapOf("rongCloudToken" to Sealer.seal(request.me.imToken ?: ""))
    }
}

/** The account as the app's AccountInfo reads it. */
internal fun accountInfo(user: User): Map<String, Any?> {
    val inviter = user.inviterId?.let { State.users[it] }
    val auth = authOf(user)
    return mapOf(
        "id" to user.id,
        "roomNo" to user.roomNo,
        "nickName" to user.nickName,
        // my own profile shows the avatar waiting for review
        "profilePicture" to (user.pendingPicture ?: user.profilePicture),
        "gender" to user.gender,
        "inviteRoomNo" to (inviter?.roomNo ?: 0),
        "inviteNickName" to inviter?.nickName,
        "goldBeanNum" to user.coins,
        "diamondNum" to user.earned,
        "dynamicNum" to feedCount(user),
        "realName" to auth.realName,
        "idCardNumber" to auth.idCard,
        "realNameStatus" to auth.realNameStatus,
        "realPersonStatus" to auth.realPersonStatus,
        "realPersonImg" to auth.realPersonImg,
        "bankCard" to auth.bankCard,
        "bankName" to auth.bankName,
        "zfbAccount" to auth.zfbAccount,
        "profilePictureAudit" to if (user.pendingPicture != null) 1 else 0,
        "followNum" to followNum(user),
        "fanNum" to fanNum(user),
        "showInviteEntrance" to 1,
        "showMemberInvite" to 1,
        "showHeartLevelNewMission" to if (hasUndoneTask(user)) 1 else 0,
    ) + profileOf(user)
}
