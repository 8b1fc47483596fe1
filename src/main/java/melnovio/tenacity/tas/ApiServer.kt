/*
 * Declares the backend's endpoints for Retrofit, which turns each suspend method into one HTTP
 * request whose reply, apart from download's raw body, is read as an ApiResult. Methods marked
 * @FormUrlEncoded send their @Field arguments as a form body, and POSTs without parameters go out
 * with an empty body. upload is the one multipart request and carries its image flag in the query
 * string, for example upload?image=1, not in the form. Kotlin default arguments such as
 * selfUserInfo's id apply at the call site, and a few replies (userPictures, userVideos,
 * streamSenderInvite) have a nullable payload type.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.AppConfigInfo
import melnovio.tenacity.tas.model.BestFriendInfo
import melnovio.tenacity.tas.model.CallHistoryInfo
import melnovio.tenacity.tas.model.CoinHistoryInfo
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.FeedCommentTotalInfo
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.FootprintInfo
import melnovio.tenacity.tas.model.GiftInfo
import melnovio.tenacity.tas.model.GirlLvSumInfo
import melnovio.tenacity.tas.model.GirlTaskInfo
import melnovio.tenacity.tas.model.HomeSysMessageInfo
import melnovio.tenacity.tas.model.InviteCodeInfo
import melnovio.tenacity.tas.model.KeepAliveInfo
import melnovio.tenacity.tas.model.NoReplyYetUserInfo
import melnovio.tenacity.tas.model.OrderByAliInfo
import melnovio.tenacity.tas.model.OrderByWxInfo
import melnovio.tenacity.tas.model.PipelineInfo
import melnovio.tenacity.tas.model.RankingRespListInfo
import melnovio.tenacity.tas.model.RankingTitleInfo
import melnovio.tenacity.tas.model.SayHelloInfo
import melnovio.tenacity.tas.model.SearchInfo
import melnovio.tenacity.tas.model.SelfCoinInfo
import melnovio.tenacity.tas.model.SelfInviteCodeInfo
import melnovio.tenacity.tas.model.SelfInviteSummaryInfo
import melnovio.tenacity.tas.model.SelfInviteUserInCoinInfo
import melnovio.tenacity.tas.model.SelfInviteUserInfo
import melnovio.tenacity.tas.model.SelfInviteUserOutCoinInfo
import melnovio.tenacity.tas.model.SetPriceInfo
import melnovio.tenacity.tas.model.SignInInfo
import melnovio.tenacity.tas.model.SignalTokenInfo
import melnovio.tenacity.tas.model.SimpleUserInfo
import melnovio.tenacity.tas.model.StreamStatus
import melnovio.tenacity.tas.model.SysMessageInfo
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.UserVideoInfo
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The backend's JSON API. Every endpoint is a POST to its own name under the base url
 * (apiRouting); arguments travel as form fields named like the parameters. Null fields are left
 * out of the form. The session token goes in the x-auth-token header (see Network.kt).
 */
interface ApiServer {

    // account and session

    @FormUrlEncoded
    @POST("registerSendSmsCode")
    suspend fun registerSendSmsCode(@Field("phone") phone: String): ApiResult<Any>

    /**
     * Both fields are non-null Strings, so phone and code always appear in the form; an empty
     * string is still sent as an empty value, unlike null, which is left out.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(@Field("phone") phone: String, @Field("code") code: String): ApiResult<SignInInfo>

    @POST("logout")
    suspend fun logout(): ApiResult<Any>

    /**
     * The payload is typed Any, so callers can only check the ApiResult itself, not read a typed
     * value.
     */
    @POST("userWriteOff")
    suspend fun userWriteOff(): ApiResult<Any>

    /**
     * Both Ints are sent as decimal text, for example mode=1&background=0, and the reply is read
     * as KeepAliveInfo.
     */
    @FormUrlEncoded
    @POST("keepAlive")
    suspend fun keepAlive(@Field("mode") mode: Int, @Field("background") background: Int): ApiResult<KeepAliveInfo>

    @POST("appConfigs")
    suspend fun appConfigs(): ApiResult<AppConfigInfo>

    @POST("selfSignalTokenInfo")
    suspend fun selfSignalTokenInfo(): ApiResult<SignalTokenInfo>

    /**
     * id defaults to null, so selfUserInfo() sends a form with no id field at all, while
     * selfUserInfo(5) sends id=5.
     */
    @FormUrlEncoded
    @POST("selfUserInfo")
    suspend fun selfUserInfo(@Field("id") id: Int? = null): ApiResult<AccountInfo>

    /**
     * Every field is nullable, so a caller can send only what changed: passing null for all but
     * nickName yields a form holding nickName alone, while an empty string is still sent as an
     * empty value.
     */
    @FormUrlEncoded
    @POST("selfUserInfoUpdate")
    suspend fun selfUserInfoUpdate(
        @Field("profilePicture") profilePicture: String?,
        @Field("nickName") nickName: String?,
        @Field("height") height: Int?,
        @Field("weight") weight: Int?,
        @Field("birthday") birthday: String?,
        @Field("job") job: String?,
        @Field("memberDescribe") memberDescribe: String?,
        @Field("homeTown") homeTown: String?,
        @Field("moodState") moodState: String?,
        @Field("monthSalary") monthSalary: String?,
        @Field("hasCar") hasCar: String?,
        @Field("hasHouse") hasHouse: String?,
    ): ApiResult<Any>

    /**
     * gender and code are both required, so both are always in the form.
     */
    @FormUrlEncoded
    @POST("selfUserInfoUpdateGender")
    suspend fun selfUserInfoUpdateGender(@Field("gender") gender: Int, @Field("code") code: String): ApiResult<Any>

    /**
     * Empty-body POST; requestSelfCoinsOutcome stores its SelfCoinInfo into selfCoins on success.
     */
    @POST("selfUserCoinInfo")
    suspend fun selfUserCoinInfo(): ApiResult<SelfCoinInfo>

    // files: uploadFileToOSS sends the file here and gets its url back; download reads any url

    @Multipart
    @POST("upload")
    suspend fun upload(@Part file: MultipartBody.Part, @Query("image") image: Int): ApiResult<String>

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody

    // verification and withdrawal

    @FormUrlEncoded
    @POST("bindRealName")
    suspend fun bindRealName(@Field("realName") realName: String, @Field("idCard") idCard: String): ApiResult<Any>

    /**
     * All four fields are required Strings, so realName, idCard, num32 and num32Ref always travel
     * together.
     */
    @FormUrlEncoded
    @POST("bindNum32")
    suspend fun bindNum32(
        @Field("realName") realName: String,
        @Field("idCard") idCard: String,
        @Field("num32") num32: String,
        @Field("num32Ref") num32Ref: String,
    ): ApiResult<Any>

    /**
     * The payload is a plain String rather than a model, as with upload.
     */
    @FormUrlEncoded
    @POST("takeNum32Refer")
    suspend fun takeNum32Refer(@Field("num32") num32: String): ApiResult<String>

    /**
     * All four fields are required Strings and always sent.
     */
    @FormUrlEncoded
    @POST("bindAli")
    suspend fun bindAli(
        @Field("realName") realName: String,
        @Field("idCard") idCard: String,
        @Field("ali") ali: String,
        @Field("phone") phone: String,
    ): ApiResult<Any>

    /**
     * Both fields are nullable, so either picture url may be left out of the form.
     */
    @FormUrlEncoded
    @POST("compareFace")
    suspend fun compareFace(@Field("profilePicture") profilePicture: String?, @Field("pictureUrl") pictureUrl: String?): ApiResult<Any>

    /**
     * All three values are Ints sent as decimal text, for example amount=100.
     */
    @FormUrlEncoded
    @POST("applyWithdraw")
    suspend fun applyWithdraw(@Field("amount") amount: Int, @Field("withdrawType") withdrawType: Int, @Field("source") source: Int): ApiResult<Any>

    // coins and top-up

    @FormUrlEncoded
    @POST("inCoinHistory")
    suspend fun inCoinHistory(@Field("offset") offset: Int?, @Field("type") type: Int, @Field("page") page: Int): ApiResult<List<CoinHistoryInfo>>

    /**
     * Same form as inCoinHistory: a null offset is left out, while type and page are always sent.
     */
    @FormUrlEncoded
    @POST("outCoinHistory")
    suspend fun outCoinHistory(@Field("offset") offset: Int?, @Field("type") type: Int, @Field("page") page: Int): ApiResult<List<CoinHistoryInfo>>

    /**
     * Shares the offset, type and page form and the List<CoinHistoryInfo> reply of the two other
     * coin histories.
     */
    @FormUrlEncoded
    @POST("assistCoinHistory")
    suspend fun assistCoinHistory(@Field("offset") offset: Int?, @Field("type") type: Int, @Field("page") page: Int): ApiResult<List<CoinHistoryInfo>>

    /**
     * Empty-body POST read as PipelineInfo.
     */
    @POST("pipelineList")
    suspend fun pipelineList(): ApiResult<PipelineInfo>

    /**
     * Sends productId alone and reads the reply as OrderByAliInfo.
     */
    @FormUrlEncoded
    @POST("createOrderByAli")
    suspend fun createOrderByAli(@Field("productId") productId: String): ApiResult<OrderByAliInfo>

    /**
     * Unlike createOrderByAli, this takes five required String fields, so cost, take and costUnit
     * travel as text rather than numbers.
     */
    @FormUrlEncoded
    @POST("createOrderByWx")
    suspend fun createOrderByWx(
        @Field("chargeId") chargeId: String,
        @Field("cost") cost: String,
        @Field("take") take: String,
        @Field("payType") payType: String,
        @Field("costUnit") costUnit: String,
    ): ApiResult<OrderByWxInfo>

    // prices

    @POST("getTextPrice")
    suspend fun getTextPrice(): ApiResult<SetPriceInfo>

    /**
     * Empty-body POST sharing the SetPriceInfo reply of getTextPrice.
     */
    @POST("getVoicePrice")
    suspend fun getVoicePrice(): ApiResult<SetPriceInfo>

    /**
     * Empty-body POST sharing the SetPriceInfo reply of getTextPrice.
     */
    @POST("getVideoPrice")
    suspend fun getVideoPrice(): ApiResult<SetPriceInfo>

    /**
     * The price is an Int and the reply has no typed payload, so the stored value comes back only
     * through getTextPrice.
     */
    @FormUrlEncoded
    @POST("setTextPrice")
    suspend fun setTextPrice(@Field("price") price: Int): ApiResult<Any>

    /**
     * Same form as setTextPrice; getVoicePrice reads the value back.
     */
    @FormUrlEncoded
    @POST("setVoicePrice")
    suspend fun setVoicePrice(@Field("price") price: Int): ApiResult<Any>

    /**
     * Same form as setTextPrice; getVideoPrice reads the value back.
     */
    @FormUrlEncoded
    @POST("setVideoPrice")
    suspend fun setVideoPrice(@Field("price") price: Int): ApiResult<Any>

    // users

    @FormUrlEncoded
    @POST("exploreList")
    suspend fun exploreList(@Field("lastUserId") lastUserId: Int?, @Field("pageNo") pageNo: Int): ApiResult<List<UserInfo>>

    /**
     * keyword, page and size are always sent, and the reply is a SearchInfo object rather than a
     * bare list.
     */
    @FormUrlEncoded
    @POST("searchUser")
    suspend fun searchUser(@Field("keyword") keyword: String, @Field("page") page: Int, @Field("size") size: Int): ApiResult<SearchInfo>

    /**
     * Returns UserInfo, the same model exploreList lists; simpleUserInfo takes the same userId
     * field but returns SimpleUserInfo.
     */
    @FormUrlEncoded
    @POST("userInfo")
    suspend fun userInfo(@Field("userId") userId: Int): ApiResult<UserInfo>

    @FormUrlEncoded
    @POST("simpleUserInfo")
    suspend fun simpleUserInfo(@Field("userId") userId: Int): ApiResult<SimpleUserInfo>

    /**
     * followUser and unfollowUser share one form, a single userId, and return no typed payload.
     */
    @FormUrlEncoded
    @POST("followUser")
    suspend fun followUser(@Field("userId") userId: Int): ApiResult<Any>

    @FormUrlEncoded
    @POST("unfollowUser")
    suspend fun unfollowUser(@Field("userId") userId: Int): ApiResult<Any>

    /**
     * Sends roomNo and page and returns a SearchInfo, the type searchUser also returns.
     */
    @FormUrlEncoded
    @POST("userFollowingList")
    suspend fun userFollowingList(@Field("roomNo") roomNo: Int, @Field("page") page: Int): ApiResult<SearchInfo>

    /**
     * Same form and reply type as userFollowingList.
     */
    @FormUrlEncoded
    @POST("userFollowerList")
    suspend fun userFollowerList(@Field("roomNo") roomNo: Int, @Field("page") page: Int): ApiResult<SearchInfo>

    /**
     * Paged by pageNo alone and returns BestFriendInfo, the row type AtvBestFriend shows.
     */
    @FormUrlEncoded
    @POST("userBestFriendList")
    suspend fun userBestFriendList(@Field("pageNo") pageNo: Int): ApiResult<List<BestFriendInfo>>

    /**
     * Paged by pageNo alone and returns CallHistoryInfo, the row type AtvCallHistory shows.
     */
    @FormUrlEncoded
    @POST("userCallHistory")
    suspend fun userCallHistory(@Field("pageNo") pageNo: Int): ApiResult<List<CallHistoryInfo>>

    /**
     * Paged by pageNo alone and returns NoReplyYetUserInfo rows.
     */
    @FormUrlEncoded
    @POST("userNoReplyYetUserList")
    suspend fun userNoReplyYetUserList(@Field("pageNo") pageNo: Int): ApiResult<List<NoReplyYetUserInfo>>

    /**
     * Empty body and no paging, so the whole List<FootprintInfo> comes in one reply.
     */
    @POST("footprint")
    suspend fun footprint(): ApiResult<List<FootprintInfo>>

    /**
     * All five fields are required; pictureUrlList is a single String, so any set of urls has to
     * be joined into one value before the call.
     */
    @FormUrlEncoded
    @POST("report")
    suspend fun report(
        @Field("reportSource") reportSource: Int,
        @Field("reportId") reportId: Int,
        @Field("reportType") reportType: String,
        @Field("reason") reason: String,
        @Field("pictureUrlList") pictureUrlList: String,
    ): ApiResult<Any>

    // photos and videos

    @FormUrlEncoded
    @POST("userPictures")
    suspend fun userPictures(@Field("userId") userId: Int): ApiResult<List<UserPictureInfo>?>

    /**
     * The whole insert is a single String field named content.
     */
    @FormUrlEncoded
    @POST("userPicturesInsert")
    suspend fun userPicturesInsert(@Field("content") content: String): ApiResult<Any>

    /**
     * Both after and imageId are sent as Strings.
     */
    @FormUrlEncoded
    @POST("userPicturesAdjustment")
    suspend fun userPicturesAdjustment(@Field("after") after: String, @Field("imageId") imageId: String): ApiResult<Any>

    /**
     * The payload type is nullable, so a successful reply may still carry no list; callers have to
     * handle null as well as an empty list.
     */
    @FormUrlEncoded
    @POST("userVideos")
    suspend fun userVideos(@Field("userId") userId: Int): ApiResult<List<UserVideoInfo>?>

    /**
     * content and the Int source are both always sent.
     */
    @FormUrlEncoded
    @POST("userVideosInsert")
    suspend fun userVideosInsert(@Field("content") content: String, @Field("source") source: Int): ApiResult<Any>

    /**
     * The video id is a String here, while feed and comment ids elsewhere in this interface are
     * Ints.
     */
    @FormUrlEncoded
    @POST("userVideosRemove")
    suspend fun userVideosRemove(@Field("videoId") videoId: String): ApiResult<Any>

    // feeds

    @FormUrlEncoded
    @POST("feedList")
    suspend fun feedList(@Field("type") type: Int, @Field("lastFeedId") lastFeedId: Int, @Field("pageNo") pageNo: Int): ApiResult<List<FeedDetailInfo>>

    /**
     * Paged by pageNo alone, without the lastFeedId field that feedList also sends.
     */
    @FormUrlEncoded
    @POST("userFeedList")
    suspend fun userFeedList(@Field("userId") userId: Int, @Field("pageNo") pageNo: Int): ApiResult<List<FeedDetailInfo>>

    /**
     * Returns a single FeedDetailInfo, the model the feed lists return.
     */
    @FormUrlEncoded
    @POST("userFeedDetail")
    suspend fun userFeedDetail(@Field("feedId") feedId: Int): ApiResult<FeedDetailInfo>

    /**
     * type, content and videoUrl are always sent, an empty videoUrl as an empty value, whereas a
     * null videoCoverUrl or pictureUrlList is left out of the form.
     */
    @FormUrlEncoded
    @POST("feedCreate")
    suspend fun feedCreate(
        @Field("type") type: Int,
        @Field("content") content: String,
        @Field("videoUrl") videoUrl: String,
        @Field("videoCoverUrl") videoCoverUrl: String?,
        @Field("pictureUrlList") pictureUrlList: String?,
    ): ApiResult<Any>

    /**
     * The feed id goes under the field name dynamicId here and in feedLike, but under feedId in
     * the detail and comment calls.
     */
    @FormUrlEncoded
    @POST("feedDelete")
    suspend fun feedDelete(@Field("dynamicId") dynamicId: Int): ApiResult<Any>

    /**
     * type is sent alongside dynamicId, and the reply has no typed payload.
     */
    @FormUrlEncoded
    @POST("feedLike")
    suspend fun feedLike(@Field("dynamicId") dynamicId: Int, @Field("type") type: Int): ApiResult<Any>

    /**
     * Sends both a lastCommentId and pageNo, and the reply is a FeedCommentTotalInfo object rather
     * than a bare list.
     */
    @FormUrlEncoded
    @POST("feedCommentList")
    suspend fun feedCommentList(@Field("feedId") feedId: Int, @Field("lastCommentId") lastCommentId: Int, @Field("pageNo") pageNo: Int): ApiResult<FeedCommentTotalInfo>

    /**
     * A null replyCommentId is left out of the form; the other three fields are always sent and
     * the reply is read as FeedCommentInfo.
     */
    @FormUrlEncoded
    @POST("feedCommentCreate")
    suspend fun feedCommentCreate(
        @Field("feedId") feedId: Int,
        @Field("commentType") commentType: Int,
        @Field("replyCommentId") replyCommentId: Int?,
        @Field("content") content: String,
    ): ApiResult<FeedCommentInfo>

    /**
     * Deletes by commentId, the id field that feedCommentCreate's replyCommentId also refers to.
     */
    @FormUrlEncoded
    @POST("feedCommentDelete")
    suspend fun feedCommentDelete(@Field("commentId") commentId: Int): ApiResult<Any>

    // chat and greetings

    @FormUrlEncoded
    @POST("chatSendMessage")
    suspend fun chatSendMessage(
        @Field("userId") userId: Int,
        @Field("type") type: Int,
        @Field("content") content: String,
        @Field("messageId") messageId: Int,
    ): ApiResult<Any>

    /**
     * The peer goes under otherId here, while chatSendMessage names it userId.
     */
    @FormUrlEncoded
    @POST("sendCmdMessage")
    suspend fun sendCmdMessage(@Field("content") content: String, @Field("otherId") otherId: Int, @Field("type") type: Int): ApiResult<Any>

    /**
     * Sends only userId.
     */
    @FormUrlEncoded
    @POST("sayHelloByBoy")
    suspend fun sayHelloByBoy(@Field("userId") userId: Int): ApiResult<Any>

    /**
     * helloId defaults to null, so sayHelloByGirl(7) sends just userId=7, while sayHelloByGirl(7,
     * 3) adds helloId=3.
     */
    @FormUrlEncoded
    @POST("sayHelloByGirl")
    suspend fun sayHelloByGirl(@Field("userId") userId: Int, @Field("helloId") helloId: Int? = null): ApiResult<Any>

    /**
     * Filtered by the type field; returns SayHelloInfo entries.
     */
    @FormUrlEncoded
    @POST("sayHelloList")
    suspend fun sayHelloList(@Field("type") type: Int): ApiResult<List<SayHelloInfo>>

    /**
     * All four fields are non-null Strings, so text, voice, picture and video are always present;
     * an unused one has to be passed as some string, and an empty one is sent as an empty value.
     */
    @FormUrlEncoded
    @POST("sayHelloAdd")
    suspend fun sayHelloAdd(
        @Field("text") text: String,
        @Field("voice") voice: String,
        @Field("picture") picture: String,
        @Field("video") video: String,
    ): ApiResult<Any>

    /**
     * sayHelloSetDefault and sayHelloDelete both address an entry by chatUpId.
     */
    @FormUrlEncoded
    @POST("sayHelloSetDefault")
    suspend fun sayHelloSetDefault(@Field("chatUpId") chatUpId: Int): ApiResult<Any>

    @FormUrlEncoded
    @POST("sayHelloDelete")
    suspend fun sayHelloDelete(@Field("chatUpId") chatUpId: Int): ApiResult<Any>

    // system notices

    @POST("homeLastSysMessage")
    suspend fun homeLastSysMessage(): ApiResult<HomeSysMessageInfo>

    /**
     * Paged by pageNo; unlike homeLastSysMessage it returns a SysMessageInfo object.
     */
    @FormUrlEncoded
    @POST("sysMessageList")
    suspend fun sysMessageList(@Field("pageNo") pageNo: Int): ApiResult<SysMessageInfo>

    // gifts

    @FormUrlEncoded
    @POST("giftList")
    suspend fun giftList(@Field("memberId") memberId: Int): ApiResult<List<GiftInfo>>

    /**
     * Empty-body POST, so unlike giftList it sends no memberId.
     */
    @POST("backpackGiftList")
    suspend fun backpackGiftList(): ApiResult<List<GiftInfo>>

    /**
     * sendGift and sendBackpackGift share the same userId and giftId form and differ only in
     * endpoint.
     */
    @FormUrlEncoded
    @POST("sendGift")
    suspend fun sendGift(@Field("userId") userId: Int, @Field("giftId") giftId: Int): ApiResult<Any>

    @FormUrlEncoded
    @POST("sendBackpackGift")
    suspend fun sendBackpackGift(@Field("userId") userId: Int, @Field("giftId") giftId: Int): ApiResult<Any>

    // calls

    @FormUrlEncoded
    @POST("streamSenderInvite")
    suspend fun streamSenderInvite(
        @Field("userId") userId: Int,
        @Field("callType") callType: Int,
        @Field("hideCamera") hideCamera: Int,
        @Field("source") source: Int,
    ): ApiResult<StreamStatus?>

    /**
     * This and the following call-flow endpoints send no body, so the request itself names no call
     * or peer.
     */
    @POST("streamSenderCancelInvite")
    suspend fun streamSenderCancelInvite(): ApiResult<Any>

    /**
     * The payload type is a non-null StreamStatus, unlike the nullable one of streamSenderInvite.
     */
    @POST("streamSenderStart")
    suspend fun streamSenderStart(): ApiResult<StreamStatus>

    /**
     * Like streamSenderStart, it returns a non-null StreamStatus payload type.
     */
    @POST("streamReceiverAcceptInvite")
    suspend fun streamReceiverAcceptInvite(): ApiResult<StreamStatus>

    /**
     * Empty-body POST with no typed payload.
     */
    @POST("streamReceiverRefuseInvite")
    suspend fun streamReceiverRefuseInvite(): ApiResult<Any>

    /**
     * closeReason is the only field and is always sent.
     */
    @FormUrlEncoded
    @POST("streamClose")
    suspend fun streamClose(@Field("closeReason") closeReason: Int): ApiResult<Any>

    // female hosts: level and tasks

    @POST("getGirlLvInfo")
    suspend fun getGirlLvInfo(): ApiResult<GirlLvSumInfo>

    /**
     * Empty-body POST read as GirlTaskInfo.
     */
    @POST("girlTask")
    suspend fun girlTask(): ApiResult<GirlTaskInfo>

    /**
     * The task id is sent as a String under the field name id.
     */
    @FormUrlEncoded
    @POST("girlTaskMarkCompleted")
    suspend fun girlTaskMarkCompleted(@Field("id") id: String): ApiResult<Any>

    // rankings

    @POST("rankingTitleList")
    suspend fun rankingTitleList(): ApiResult<List<RankingTitleInfo>>

    /**
     * typeId, requestId and page are always sent, and the reply is a RankingRespListInfo object.
     */
    @FormUrlEncoded
    @POST("rankingList")
    suspend fun rankingList(@Field("typeId") typeId: Int, @Field("requestId") requestId: Int, @Field("page") page: Int): ApiResult<RankingRespListInfo>

    // invitations

    @POST("myInviteCode")
    suspend fun myInviteCode(): ApiResult<SelfInviteCodeInfo>

    /**
     * Empty-body POST read as SelfInviteSummaryInfo.
     */
    @POST("myInviteSummaryInfo")
    suspend fun myInviteSummaryInfo(): ApiResult<SelfInviteSummaryInfo>

    /**
     * Empty-body POST with no paging; the whole list comes in one reply.
     */
    @POST("myInviteUsers")
    suspend fun myInviteUsers(): ApiResult<List<SelfInviteUserInfo>>

    /**
     * Paged by the lastId field alone, with no page number.
     */
    @FormUrlEncoded
    @POST("myInviteUsersInCoinList")
    suspend fun myInviteUsersInCoinList(@Field("lastId") lastId: Int): ApiResult<List<SelfInviteUserInCoinInfo>>

    /**
     * Paged by page and pageSize, unlike the lastId paging of the in-coin list.
     */
    @FormUrlEncoded
    @POST("myInviteUsersOutCoinList")
    suspend fun myInviteUsersOutCoinList(@Field("page") page: Int, @Field("pageSize") pageSize: Int): ApiResult<List<SelfInviteUserOutCoinInfo>>

    /**
     * date and phone are both required Strings, and the reply uses the same row type as
     * myInviteUsersOutCoinList.
     */
    @FormUrlEncoded
    @POST("myInviteUsersExcel")
    suspend fun myInviteUsersExcel(@Field("date") date: String, @Field("phone") phone: String): ApiResult<List<SelfInviteUserOutCoinInfo>>

    /**
     * Empty-body POST with no typed payload.
     */
    @POST("takeMyInviteInCoin")
    suspend fun takeMyInviteInCoin(): ApiResult<Any>

    /**
     * Sends the code under inviteCode, the same field bindInviteCode uses; this call returns
     * InviteCodeInfo, while bindInviteCode returns no typed payload.
     */
    @FormUrlEncoded
    @POST("takeInviteCodeInfo")
    suspend fun takeInviteCodeInfo(@Field("inviteCode") inviteCode: String): ApiResult<InviteCodeInfo>

    @FormUrlEncoded
    @POST("bindInviteCode")
    suspend fun bindInviteCode(@Field("inviteCode") inviteCode: String): ApiResult<Any>
}
