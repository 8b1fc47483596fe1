package melnovio.tenacity.tas.model

/**
 * Every field is a nullable String, money and timestamp included; wxAppId is null only when appid
 * and openAppId are both null.
 */
data class OrderByWxInfo(
    val appid: String?,
    val orderNo: String?,
    val money: String?,
    val body: String?,
    val reqPath: String?,
    val reqUserName: String?,
    // ----------- app 需要 ---------------
    val noncestr: String?,
    val partnerid: String?,
    val prepayid: String?,
    val sign: String?,
    val timestamp: String?,
    // ----------- app 需要 ---------------
    val openAppId: String?,
) {
    // Falls back to openAppId when appid is absent
    val wxAppId get() = appid ?: openAppId
}
