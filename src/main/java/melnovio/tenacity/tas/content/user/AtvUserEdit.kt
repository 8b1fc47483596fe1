/*
 * Lets the signed-in user view and edit their own profile. Each row opens a popup (text input, tag
 * list, date, city and area, option list or media picker), and the chosen value is checked and
 * passed to requestSelfUserInfoUpdate, which runs the update on an IO coroutine. Text and tag
 * popups report back through shared LiveData pairs keyed by a field name; onCreate observes these
 * and then clears them. The date, city and option pickers report through listener objects that
 * receive this activity. Row values are filled from the `self` LiveData and AppTheme.light
 * restyles every row. loadingSubmit is set true before each upload or update and drives the
 * loading overlay.
 */
package melnovio.tenacity.tas.content.user

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopCityArea
import melnovio.tenacity.tas.content.PopData
import melnovio.tenacity.tas.content.PopTag
import melnovio.tenacity.tas.content.PopText
import melnovio.tenacity.tas.content.PopTime
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.self
import melnovio.tenacity.tas.selfInfo
import core.drawable
import core.AppTheme
import core.SuperActivity
import core.appCtx
import core.asyncLoad
import core.getBirthdayTimeString
import core.getColorInt
import core.getDp
import core.getFileFromUri
import core.setupClickListener
import core.tip
import core.uploadFileToOSS
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every view field below is looked up lazily. Each one must first be read only after
 * setContentView in onCreate, otherwise findViewById has no layout to search.
 */
class AtvUserEdit : SuperActivity() {

    /**
     * Internal, so code outside this class in the module can reach it. It shows the current
     * profile picture, and the self observer attaches a click listener built from the current
     * user.
     */
    internal val avatar by lazy { findViewById<ImageView>(R.id.avatar) }
    /**
     * Marker that is visible only while profilePictureAudit is non-null and non-zero.
     */
    private val avatarAuth by lazy { findViewById<TextView>(R.id.avatarAuth) }

    /**
     * Value labels for the rows. All of them are filled in the self observer, and most fall back
     * to a placeholder string when the field is empty or zero.
     */
    private val nameValue by lazy { findViewById<TextView>(R.id.nameValue) }
    private val heightValue by lazy { findViewById<TextView>(R.id.heightValue) }
    private val weightValue by lazy { findViewById<TextView>(R.id.weightValue) }
    private val birthdayValue by lazy { findViewById<TextView>(R.id.birthdayValue) }

    private val jobValue by lazy { findViewById<TextView>(R.id.jobValue) }
    private val signValue by lazy { findViewById<TextView>(R.id.signValue) }
    private val hometownValue by lazy { findViewById<TextView>(R.id.hometownValue) }
    private val moodValue by lazy { findViewById<TextView>(R.id.moodValue) }

    private val moneyValue by lazy { findViewById<TextView>(R.id.moneyValue) }
    private val carValue by lazy { findViewById<TextView>(R.id.carValue) }
    private val houseValue by lazy { findViewById<TextView>(R.id.houseValue) }

    /**
     * Overlay shown while loadingSubmit is true.
     */
    private val enterLoading by lazy { findViewById<View>(R.id.enterLoading) }
    /**
     * Title bar whose loading text is set to this screen's title in onCreate.
     */
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }

    /**
     * Runs in this order: inflate the layout, wire a click handler per row, then register
     * observers. Each observer uses this activity as owner, so it stops when the activity is
     * destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Must come before any lazy view field is read, since those lookups search this layout.
        setContentView(R.layout.atv_user_edit)

        topLayout.loadingText.setText("编辑资料")

        // Each row's edit icon and label are kept as locals only so that the theme observer at the
        // end of onCreate can recolor them.
        val avatarEdit = findViewById<ImageView>(R.id.avatarEdit)
        val avatarText = findViewById<TextView>(R.id.avatarText)

        val avatarLayout = findViewById<View>(R.id.avatarLayout)
        // ossTask is assigned before the picker launches because the picker callback reads it
        // inside uploadMedia to choose the upload flag.
        avatarLayout.setupClickListener {
            ossTask = "avatar"
            pickMediaLauncher.launch("image/*")
        }

        val nameEdit = findViewById<ImageView>(R.id.nameEdit)
        val nameText = findViewById<TextView>(R.id.nameText)

        val nameLayout = findViewById<View>(R.id.nameLayout)
        nameLayout.setupClickListener {
            // The key "nickname" must match a branch in the PopText.outputText observer below. All
            // text popups on this screen report through that one LiveData, and the key is how the
            // observer tells them apart.
            PopText.take("nickname", "输入昵称")
                .display(supportFragmentManager)
        }

        val heightEdit = findViewById<ImageView>(R.id.heightEdit)
        val heightText = findViewById<TextView>(R.id.heightText)

        val heightLayout = findViewById<View>(R.id.heightLayout)
        heightLayout.setupClickListener {
            // Key "height" is parsed as a positive integer by the outputText observer.
            PopText.take("height", "输入身高")
                .display(supportFragmentManager)
        }

        val weightEdit = findViewById<ImageView>(R.id.weightEdit)
        val weightText = findViewById<TextView>(R.id.weightText)

        val weightLayout = findViewById<View>(R.id.weightLayout)
        weightLayout.setupClickListener {
            // Key "weight" follows the same positive-integer rule as height.
            PopText.take("weight", "输入体重")
                .display(supportFragmentManager)
        }

        val birthdayEdit = findViewById<ImageView>(R.id.birthdayEdit)
        val birthdayText = findViewById<TextView>(R.id.birthdayText)

        val birthdayLayout = findViewById<View>(R.id.birthdayLayout)
        birthdayLayout.setupClickListener {
            // Year choices are limited to 1950 through 2005. The selection goes to
            // BirthdayListener, which receives this activity.
            PopTime.Builder(it.context)
                .setTitle("选择生日")
                .setYearLimit(1950, 2005)
                .run {
                    // Presets the picker only when a non-empty birthday is stored. The formatted
                    // string is split on "-" into three integers, so "1990-05-12" gives 1990, 5
                    // and 12 for year, month and day. Any other shape makes toInt or the indexing
                    // throw.
                    selfInfo?.birthday?.takeIf { it.isNotEmpty() }?.let { birthday ->
                        getBirthdayTimeString(selfInfo?.birthday?.toLongOrNull())
                            .split("-")
                            .map { it.toInt() }
                            .let {
                                setDefaultDate(it[0], it[1], it[2])
                            }
                    }
                    // Returns the builder from run so the chain continues whether or not a default
                    // date was set.
                    this
                }
                .setOnDataSelectedListener(BirthdayListener(this))
                .create()
                .show()
        }

        val jobEdit = findViewById<ImageView>(R.id.jobEdit)
        val jobText = findViewById<TextView>(R.id.jobText)

        val jobLayout = findViewById<View>(R.id.jobLayout)
        jobLayout.setupClickListener {
            // Fixed list of job tags. The chosen tag comes back through PopTag.outputTag under the
            // key "job", which the tag observer below turns into an update.
            val tag = listOf(
                "销售", "贸易", "物流", "企业主", "金融", "建筑", "医疗", "传媒", "法律", "互联网",
                "客服", "秘书", "行政", "模特", "老师", "医生", "护士", "导购", "美甲师", "美容师",
                "文员", "业务员", "普工", "健身教练", "家政服务", "服务员",
                "人事", "厂长", "副厂长", "外贸", "快递员", "店长", "导游",
                "厨师", "董事", "经理", "艺人", "导演", "作家", "歌手", "财务", "程序员",
                "互联网运营", "电子工程师", "幼师", "公务员", "在校学生", "农场主", "保安", "自由职业",
            )
            PopTag.take("job", tag, "选择职业")
                .display(supportFragmentManager)
        }

        val signEdit = findViewById<ImageView>(R.id.signEdit)
        val signText = findViewById<TextView>(R.id.signText)

        val signLayout = findViewById<View>(R.id.signLayout)
        signLayout.setupClickListener {
            PopText.take("sign", "输入个性签名")
                .display(supportFragmentManager)
        }


        val videoEdit = findViewById<ImageView>(R.id.videoEdit)
        val videoText = findViewById<TextView>(R.id.videoText)

        val videoLayout = findViewById<View>(R.id.videoLayout)
        videoLayout.setupClickListener {
            // The video and picture rows open the same popup. Only the first argument differs:
            // true here and false for the picture row.
            PopUserMedia.take(true, true)
                .display(supportFragmentManager)
        }

        val pictureEdit = findViewById<ImageView>(R.id.pictureEdit)
        val pictureText = findViewById<TextView>(R.id.pictureText)

        val pictureLayout = findViewById<View>(R.id.pictureLayout)
        pictureLayout.setupClickListener {
            PopUserMedia.take(false, true)
                .display(supportFragmentManager)
        }

        val hometownEdit = findViewById<ImageView>(R.id.hometownEdit)
        val hometownText = findViewById<TextView>(R.id.hometownText)

        val hometownLayout = findViewById<View>(R.id.hometownLayout)
        hometownLayout.setupClickListener {
            // homeTown is read as parts joined by "-". "X-Y" presets X and Y; a value with no dash
            // presets only the first part; a null homeTown passes null for both.
            val strings = selfInfo?.homeTown?.split("-")
            PopCityArea.Builder(it.context)
                .setCityArea(strings?.firstOrNull(), strings?.getOrNull(1))
                .setOnDataSelectedListener(CityAreaListener(this))
                .create()
                .show()
        }

        val moodEdit = findViewById<ImageView>(R.id.moodEdit)
        val moodText = findViewById<TextView>(R.id.moodText)

        val moodLayout = findViewById<View>(R.id.moodLayout)
        moodLayout.setupClickListener {
            // The option rows for mood, salary, car and house all follow one pattern. A list is
            // shown with the stored value preselected, and the listener receives this activity.
            val data = listOf("单身", "恋爱中", "离异", "丧偶", "已婚", "保密")
            PopData.Builder(it.context)
                .setTitle("设置情感状态")
                .run {
                    // indexOf returns -1 when the stored value is null or not in the list, and max
                    // clamps that to 0 so the first entry is preselected. A stored value equal to
                    // the fifth entry gives index 4.
                    setInitSelection(
                        max(
                            0,
                            data.indexOf(selfInfo?.moodState),
                        ),
                    )
                    setData(data)
                }
                .setOnDataSelectedListener(MoodStateListener(this))
                .create()
                .show()
        }

        val moneyEdit = findViewById<ImageView>(R.id.moneyEdit)
        val moneyText = findViewById<TextView>(R.id.moneyText)

        val moneyLayout = findViewById<View>(R.id.moneyLayout)
        moneyLayout.setupClickListener {
            // The stored monthSalary must equal one of these strings exactly to be preselected.
            // Otherwise the first entry is shown.
            val data = listOf(
                "10万以下",
                "10~20万",
                "20~30万",
                "30万~50万",
                "50万~100万",
                "100万以上",
            )
            PopData.Builder(it.context)
                .setTitle("设置年收入")
                .run {
                    setInitSelection(
                        max(
                            0,
                            data.indexOf(selfInfo?.monthSalary),
                        ),
                    )
                    setData(data)
                }
                .setOnDataSelectedListener(MonthSalaryListener(this))
                .create()
                .show()
        }

        val carEdit = findViewById<ImageView>(R.id.carEdit)
        val carText = findViewById<TextView>(R.id.carText)

        val carLayout = findViewById<View>(R.id.carLayout)
        carLayout.setupClickListener {
            // The same exact-match rule applies to hasCar. An unknown value preselects the first
            // entry.
            val data = listOf("已购车（豪华型）", "已购车（中档）", "已购车（经济型）", "暂未购车")
            PopData.Builder(it.context)
                .setTitle("是否购车")
                .run {
                    setInitSelection(
                        max(
                            0,
                            data.indexOf(selfInfo?.hasCar),
                        ),
                    )
                    setData(data)
                }
                .setOnDataSelectedListener(HasCarListener(this))
                .create()
                .show()
        }

        val houseEdit = findViewById<ImageView>(R.id.houseEdit)
        val houseText = findViewById<TextView>(R.id.houseText)

        val houseLayout = findViewById<View>(R.id.houseLayout)
        houseLayout.setupClickListener {
            // The same exact-match rule applies to hasHouse. An unknown value preselects the first
            // entry.
            val data = listOf("已购房", "暂未购房", "计划中")
            PopData.Builder(it.context)
                .setTitle("是否购房")
                .run {
                    setInitSelection(
                        max(
                            0,
                            data.indexOf(selfInfo?.hasHouse),
                        ),
                    )
                    setData(data)
                }
                .setOnDataSelectedListener(HasHouseListener(this))
                .create()
                .show()
        }

        // Only an exact true shows the overlay; false and null both hide it.
        loadingSubmit.observe(this) {
            enterLoading.visibility = if (it == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Receives pairs of popup key and entered text from every PopText on this screen and
        // routes them by key.
        PopText.outputText.observe(this) {
            if (it != null) {
                if (it.first == "weight") {
                    // "70" gives 70 and sends an update. "0", "-5" and "abc" all fail either
                    // toIntOrNull or the positive check, so the elvis branch shows a tip and sends
                    // nothing.
                    it.second.toIntOrNull()?.takeIf { it > 0 }?.let { weight ->
                        requestSelfUserInfoUpdate(weight = weight)
                    } ?: let {
                        tip("体重需要输入正整数")
                    }
                } else if (it.first == "height") {
                    // The same rule as weight: only a parsed integer above zero reaches the
                    // update.
                    it.second.toIntOrNull()?.takeIf { it > 0 }?.let { height ->
                        requestSelfUserInfoUpdate(height = height)
                    } ?: let {
                        tip("身高需要输入正整数")
                    }
                } else if (it.first == "nickname") {
                    // Only an empty string is rejected. Text made of spaces passes and is sent as
                    // the nickname.
                    if (it.second.isEmpty()) {
                        tip("昵称不能为空")
                    } else {
                        requestSelfUserInfoUpdate(nickName = it.second)
                    }
                } else if (it.first == "sign") {
                    // The signature uses the same empty-only check as the nickname.
                    if (it.second.isEmpty()) {
                        tip("个性签名不能为空")
                    } else {
                        requestSelfUserInfoUpdate(memberDescribe = it.second)
                    }
                }
                // The pair is cleared after every key, including unknown keys and failed checks.
                // LiveData redelivers its last value to a new observer, so without this a
                // recreated activity would process the same input again. The null this posts
                // re-triggers the observer, and the null check ignores it.
                PopText.outputText.value = null
            }
        }

        // Only the "job" key leads to an update. Any other tag pair is cleared without effect.
        PopTag.outputTag.observe(this) {
            if (it != null) {
                if (it.first == "job") {
                    requestSelfUserInfoUpdate(job = it.second)
                }
                PopTag.outputTag.value = null
            }
        }

        // `it` may be null. In that case the name label is cleared and every other row shows its
        // placeholder.
        self.observe(this) {

            // Loads the picture into a 100 dp square. A null URL is passed through as is.
            avatar.asyncLoad(
                url = it?.profilePicture,
                width = getDp(100),
                height = getDp(100),
            )
            // Rebuilt on each emission, so the viewer always gets the latest user object.
            avatar.setupClickListener(AvatarViewerClick(this, it))

            // An audit value of 1 shows the marker. A value of 0 or null hides it.
            avatarAuth.visibility = if (
                it?.profilePictureAudit?.takeIf { it != 0 } != null
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

            nameValue.text = it?.nickName

            // Zero counts as unset: 175 shows "175cm" while 0 shows the placeholder. Weight works
            // the same way with "kg".
            heightValue.text = it?.height?.takeIf { it != 0 }?.let { "${it}cm" } ?: "未设置"
            weightValue.text = it?.weight?.takeIf { it != 0 }?.let { "${it}kg" } ?: "未设置"
            // A birthday that is missing, not numeric, or formats to an empty string shows the
            // placeholder.
            birthdayValue.text = getBirthdayTimeString(it?.birthday?.toLongOrNull())
                .takeIf { it.isNotEmpty() } ?: "未设置"

            // Text fields fall back to the placeholder when null or empty. Unlike height, they
            // have no zero case.
            jobValue.text = it?.job.takeIf { !it.isNullOrEmpty() } ?: "未设置"
            signValue.text = it?.memberDescribe.takeIf { !it.isNullOrEmpty() } ?: "未设置"
            hometownValue.text = it?.homeTown.takeIf { !it.isNullOrEmpty() } ?: "未设置"
            moodValue.text = it?.moodState.takeIf { !it.isNullOrEmpty() } ?: "未设置"

            moneyValue.text = it?.monthSalary.takeIf { !it.isNullOrEmpty() } ?: "未设置"
            carValue.text = it?.hasCar.takeIf { !it.isNullOrEmpty() } ?: "未设置"
            houseValue.text = it?.hasHouse.takeIf { !it.isNullOrEmpty() } ?: "未设置"
        }

        // Recolors every row on each theme change. Each row's layout background, edit icon tint,
        // label color and value color is set one by one, so a new row added above must also be
        // listed here or it keeps its old colors.
        AppTheme.light.observe(this) { isLight ->

            avatar.setBackgroundColor(
                getColorInt(
                    if (isLight) {
                        "#efefef"
                    } else {
                        "#999999"
                    },
                ),
            )
            // All edit icons use one tint in light mode and another otherwise.
            nameEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            avatarEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            heightEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            weightEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            birthdayEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            jobEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            signEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            videoEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            pictureEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            hometownEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            moodEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            moneyEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            carEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            houseEdit.imageTintList = ColorStateList.valueOf(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )

            // Row backgrounds switch between two drawables depending on the theme.
            avatarLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            nameLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            heightLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            weightLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            birthdayLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            jobLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            signLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            videoLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            pictureLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            hometownLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            moodLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            moneyLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            carLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )
            houseLayout.setBackgroundResource(
                if (isLight) {
                    R.drawable.s_ffffff
                } else {
                    R.drawable.s_151515
                },
            )

            // The audit marker uses the same text colors as the row labels.
            avatarAuth.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )

            // Labels for every row, including the video and picture rows, which have no value
            // label.
            avatarText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            nameText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            heightText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            weightText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            birthdayText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            jobText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            signText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            videoText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            pictureText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            hometownText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            moodText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            moneyText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            carText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            houseText.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )

            // Value labels use the same pair of colors as the row labels.
            nameValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            heightValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            weightValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            birthdayValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            jobValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            signValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            hometownValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            moodValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            moneyValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            carValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
            houseValue.setTextColor(
                if (isLight) {
                    getColorInt("#101418")
                } else {
                    getColorInt("#E9E9E9")
                },
            )
        }
    }

    /**
     * Created when the activity is constructed, so onCreate can observe it. It is internal so code
     * outside this class can also set it; in this file it is only ever set to true.
     */
    internal val loadingSubmit =
        MutableLiveData<Boolean>()
    /**
     * Registered as a property initializer, which satisfies the rule that
     * registerForActivityResult runs before the activity is started. GetContent hands back a null
     * URI when the user leaves without choosing.
     */
    private val pickMediaLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uploadMedia(
                path = getFileFromUri(
                    appCtx,
                    uri,
                )?.absolutePath,
            )
        }
    /**
     * Read by uploadMedia when an upload starts. This file only assigns "avatar", and only the
     * value "video" turns the upload flag off.
     */
    internal var ossTask: String? = null
    /**
     * Uploads the chosen file, then passes the resulting URL to onMediaUploaded on the main
     * thread.
     */
    private fun uploadMedia(path: String?) {
        // With no file path, shows a tip and returns before the loading flag is set, so the
        // overlay never appears.
        path ?: let {
            tip("未选择媒体文件")
            return
        }
        // Set on the main thread before switching dispatchers, since LiveData.setValue must be
        // called from the main thread.
        loadingSubmit.value = true
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed. In
        // that case onMediaUploaded is not reached.
        lifecycleScope.launch(Dispatchers.IO) {
            // Videos are uploaded with the flag off, everything else with it on
            val url = uploadFileToOSS(
                File(path),
                ossTask != "video",
            )
            // The upload result is handled on the main thread by onMediaUploaded.
            withContext(
                Dispatchers.Main,
                { onMediaUploaded(url) },
            )
        }
    }

    /**
     * Every parameter defaults to null, and each caller in this file names exactly one field, such
     * as height = 175 or job = the chosen tag. Any later side effects depend on
     * selfUserInfoUpdate.
     */
    internal fun requestSelfUserInfoUpdate(
        profilePicture: String? = null,
        nickName: String? = null,
        height: Int? = null,
        weight: Int? = null,
        birthday: String? = null,
        job: String? = null,
        memberDescribe: String? = null,
        homeTown: String? = null,
        moodState: String? = null,
        monthSalary: String? = null,
        hasCar: String? = null,
        hasHouse: String? = null,
    ) {
        // Raised on the main thread before the IO work begins. Callers here run inside main-thread
        // observers and click handlers.
        loadingSubmit.value = true
        // Forwards all twelve arguments unchanged to selfUserInfoUpdate on the IO dispatcher. The
        // coroutine is tied to the activity's lifecycle.
        lifecycleScope.launch(
            Dispatchers.IO,
            block = { selfUserInfoUpdate(
                profilePicture = profilePicture,
                nickName = nickName,
                height = height,
                weight = weight,
                birthday = birthday,
                job = job,
                memberDescribe = memberDescribe,
                homeTown = homeTown,
                moodState = moodState,
                monthSalary = monthSalary,
                hasCar = hasCar,
                hasHouse = hasHouse,
            ) },
        )
    }
}
