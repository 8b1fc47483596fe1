package core

import android.os.Build
import android.provider.Settings
import melnovio.tenacity.tas.BuildConfig
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ConfigInfo
import melnovio.tenacity.tas.model.ConfigItemInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfToken
import com.bytedance.hume.readapk.HumeSDK
import com.kwai.monitor.payload.TurboHelper
import com.meituan.android.walle.WalleChannelReader
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Release base url; isReleaseApiRouting compares the active routing against this exact string.
 */
private const val apiRoutingRelease = "https://api.service.example/"

/**
 * 获得调试标记
 */
public val isDebug: Boolean by lazy {
    BuildConfig.DEBUG
}
public val appType: String by lazy {
    "301"
}

public val appChannel: String by lazy {
    // Starting value: BuildConfig.CHANNEL if set, otherwise "debug" in debug builds, otherwise the
    // device brand, or "standard" when the brand is null.
    var channel = BuildConfig.CHANNEL ?: if (isDebug) {
        "debug"
    } else {
        Build.BRAND ?: "standard"
    }
    // 读取 walle 的渠道
    WalleChannelReader.getChannel(appCtx, channel)?.also {
        // A non-null Walle channel replaces the fallback. For example, a brand of "acme" and a
        // Walle channel of "store" gives "store".
        channel = it
    }
    (HumeSDK.getChannel(appCtx) ?: "").ifEmpty {
        // TurboHelper is asked only when HumeSDK gives null or an empty string.
        TurboHelper.getChannel(appCtx) ?: ""
    }.also {
        // A non-empty sub-channel is appended after a colon. For example, "store" with a Turbo
        // value of "x" becomes "store:x". With neither value the channel stays unchanged.
        if (it.isNotEmpty()) {
            channel += ":$it"
        }
    }
    channel
}

public var wxPayAppId: String? = null

public val bytedanceAppLogAppId: String by lazy {
    "YOUR_APPLOG_APP_ID"
}

internal val buglyAppId: String by lazy {
    "YOUR_BUGLY_APP_ID"
}

/**
 * api路由
 */
public val apiRouting: String
    get() {
        // A run or a test points the app at another backend with the JVM system property
        // "apiRouting" (a base url ending in "/").
        System.getProperty("apiRouting")?.let { return it }
        // The routing is worked out again on every read and is never cached. The test host is used
        // only when the build is debug and the disk value "env" equals "debug".
        return if (isDebug && readByDisk("env") == "debug") {
            "https://api-test.service.example/"
        } else {
            apiRoutingRelease
        }
    }

internal val isReleaseApiRouting: Boolean
    get() {
        // Plain string equality, so a system property that equals the release url also counts as
        // release.
        return apiRouting == apiRoutingRelease
    }

private var installId: String? = null//安装ID
/**
 * 获得应用安装ID
 */
internal val appInstallId: String get() {
    // Lookup order is the memory field, then the disk entry, then a new random UUID. The UUID is
    // written to disk before it is kept in memory, so later launches reuse the same id.
    return installId ?: run {
        // 先尝试从缓存中获取 uuid
        readByDisk("appInstallId")?.also {
            installId = it
            return it
        }
        // 没有uuid、再写入指定内容
        val id = UUID.randomUUID().toString()
        // 缓存
        writeToDisk("appInstallId", id)
        installId = id
        id
    }
}

/**
 * 设备Id
 */
public var cacheAndroidId: String? = null

public val appAndroidId: String? get() {
    // A non-empty cached value is returned without checking the token again.
    cacheAndroidId.let {
        if (!it.isNullOrEmpty()) {
            return it
        }
    }
    // 需要登录
    if (selfToken.isNullOrEmpty()) {
        // With no token this returns an empty string and leaves the cache untouched, so the id is
        // looked up on a later call after login. A null return means the system lookup threw.
        return ""
    }
    return try {
        val id = Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
        // The result is cached even when the lookup returned null or empty. In that case the
        // isNullOrEmpty check above fails and the next call queries again.
        cacheAndroidId = id
        id
    } catch (e: Throwable) {
        null
    }
}
private var cacheOaId: String? = null
/**
 * An empty or null value counts as unset, because appOaId returns null for both.
 */
internal fun setupOaIdByAppLog(oaId: String?) {
    cacheOaId = oaId
}

/**
 * OAID
 */
public val appOaId: String? get() {
    cacheOaId.let {
        if (!it.isNullOrEmpty()) {
            return it
        }
    }
    return null
}

public val mediaMaxDimension = 240.dp
public val mediaMinDimension = 100.dp
/**
 * JvmName is needed because these functions would otherwise clash with the JVM getters generated
 * for the properties above.
 */
@JvmName("mediaMaxDimensionOf")
fun getMediaMaxDimension() = mediaMaxDimension
@JvmName("mediaMinDimensionOf")
fun getMediaMinDimension() = mediaMinDimension
/**
 * Stays null until requireAppConfig decodes a response. Every getter below reads it on each call,
 * so each one returns null or false before that.
 */
private var cacheAppConfigs: List<ConfigItemInfo>? = null

public val disableAssertFaceCount: Boolean
    get() {
        // True only when the value parses to the integer 1. "1" gives true, while "true", a
        // missing entry or unloaded configs give false.
        return cacheAppConfigs?.firstOrNull { it.type == "DISABLE_ASSERT_FACE_COUNT" }?.value?.toIntOrNull() == 1
    }

public val customerMemberId: String?
    get() {
        return cacheAppConfigs?.firstOrNull { it.type == "CUSTOMER_MEMBER_ID" }?.value
    }

@JvmName("customerMemberIdOf")
fun getCustomerMemberId() = customerMemberId

public val appConfigH5Routing: String?
    get() {
        return cacheAppConfigs?.firstOrNull { it.type == "H5_ACTIVITY_HOST" }?.value
    }

public val appConfigPrivacyPolicyUrl: String
    get() {
        // Each page url is rebuilt from appConfigH5Routing on every read, with a fixed fragment
        // appended to the configured host.
        return "${appConfigH5Routing}#/privacyAgreement"
    }

public val appConfigTermsOfServiceUrl: String
    get() {
        return "${appConfigH5Routing}#/platformConvention"
    }

public val appConfigTopUpPolicyUrl: String
    get() {
        return "${appConfigH5Routing}#/rechargeAgreement"
    }
public val appConfigVipServiceUrl: String
    get() {
        return "${appConfigH5Routing}#/vipService"
    }
public val appConfigHelpUrl: String
    get() {
        return "${appConfigH5Routing}#/helpFeedback"
    }
public val appWithdrawPolicyUrl: String
    get() {
        return "${appConfigH5Routing}#/yzhPdf"
    }

/**
 * Fire-and-forget: the Boolean result is discarded, and callers that need the configs should await
 * requireAppConfig.
 */
public fun initializeRequireAppConfigs() {
    launch(appScope) {
        // 加载系统配置
        requireAppConfig()
    }
}

public suspend fun requireAppConfig(): Boolean {
    // Returns true without a request once configs are loaded. Calls that overlap before then each
    // start their own request.
    if (cacheAppConfigs != null) {
        return true
    }
    // Suspends the caller until the request on the IO dispatcher calls resume. Every branch
    // resumes exactly once.
    return suspendCancellableCoroutine { continuation ->
        launch(appScope, Dispatchers.IO) {
            processRequest {
                api.appConfigs()
            }.onSuccess {
                val aseSignature = it?.sysAccountConfig?.aseSignature
                val rsaSignature = it?.sysAccountConfig?.rsaSignature
                fromJson(
                    decrypt(aseSignature, rsaSignature),
                    ConfigInfo::class.java
                )?.also {
                    // Stored before logging, because the logged getters read this cache. If
                    // configList is null the cache stays null, so the next call retries the
                    // request.
                    cacheAppConfigs = it.configList
                    // 打印日志
                    printInfo { "appSysConfigs appConfigH5Routing $appConfigH5Routing" }
                    printInfo { "appSysConfigs customerMemberId $customerMemberId" }
                    printInfo { "appSysConfigs disableAssertFaceCount $disableAssertFaceCount" }
                    // True only when a config list was decoded. A decode that yields null resumes
                    // with false through the elvis branch.
                    continuation.resume(it.configList != null)
                } ?: continuation.resume(false)
            }.onFailure {
                // Network or request failure leaves the cache untouched and reports false.
                continuation.resume(false)
            }
        }
    }
}
/**
 * Fixed lists are built lazily on first access and never change after that.
 */
public val liveStatusKeys: List<String> by lazy {
    listOf(
        "闲云野鹤",
        "岁月静好",
        "996",
        "life work balance",
        "王者荣耀",
        "绝地求生",
        "和平精英",
        "欢乐斗地主",
        "掼蛋达人",
        "桌球",
        "钓鱼",
        "瑜伽",
        "撸铁",
        "高尔夫",
        "星巴克",
        "瑞幸咖啡",
        "古驰",
        "普拉达",
        "森马",
        "香奈儿",
        "路易·威登",
        "爱马仕",
        "巴黎世家",
        "华伦天奴",
        "天地为家",
        "蜗居",
        "农家大院",
        "青年公寓",
        "三室一厅",
        "檀宫",
        "远洋",
        "绿城",
        "华洲君庭",
        "汤臣一品",
        "四合院",
    )
}

public val carKeys: List<String> by lazy {
    listOf(
        "法拉利",
        "保时捷",
        "兰博基尼",
        "奔驰",
        "宾利",
        "宝马",
        "玛莎拉蒂",
        "迈凯伦",
        "小鹏",
        "蔚来",
        "问界",
        "深蓝",
        "比亚迪",
        "红旗",
        "大众",
        "雪佛兰",
        "五菱宏光",
        "地铁公交",
        "幻影2000",
        "皇家加勒比",
        "歼-31",
        "101驱逐舰",
        "御剑飞行",
    )
}

public val attractionKeys: List<String> by lazy {
    listOf(
        "烧热水",
        "水煮蛋",
        "黑暗料理",
        "蔬菜沙拉",
        "麻婆豆腐",
        "清炒笋尖",
        "干煸四季豆",
        "番茄炒蛋",
        "竹笋烧肉",
        "宫保鸡丁",
        "水煮肉片",
        "红烧鲤鱼",
        "红烧狮子头",
        "东坡肉",
        "鱼翅燕窝",
        "麻辣龙虾",
        "海景佛跳墙",
        "满汉全席",
    )
}
public val appImageRouting: String
    get() {
        return "https://static.service.example/"
    }
