/*
 * Shows one user's profile details, taken from an observed map of users by the id passed in its
 * arguments, and keeps their colours in step with the app's light or dark theme. Each update from
 * the user map runs setupInfo, which sets status opacities and the signature text and rebuilds a
 * row of generated chips inside a flex layout. A separate theme observer recolours the fixed views
 * and every chip recorded in itemViews. That shared list is what lets chips made after the theme
 * changed, and chips made before it, end up with the same colours.
 */
package melnovio.tenacity.tas.content.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.UserInfo
import com.google.android.flexbox.FlexboxLayout
import core.drawable
import core.dp
import core.colorInt
import core.AppTheme
import core.SuperFragment
import core.getColorInt
import core.getDp
import core.printInfo

class UserBaseFragment : SuperFragment() {

    /**
     * Read once, on first use; if no arguments or no "userId" entry exist it falls back to 0,
     * which then just finds no user in the map.
     */
    private val userId: Int by lazy { arguments?.getInt("userId") ?: 0 }
    /**
     * These getters look the view up again on every access, so they return null whenever the
     * fragment has no view, and every use goes through a safe call.
     */
    private val text1: TextView? get() = view?.findViewById(R.id.text1)
    private val nameStatus: View? get() = view?.findViewById(R.id.nameStatus)
    private val nameStatusText: TextView? get() = view?.findViewById(R.id.nameStatusText)
    private val realStatus: View? get() = view?.findViewById(R.id.realStatus)
    private val realStatusText: TextView? get() = view?.findViewById(R.id.realStatusText)
    private val phoneStatus: View? get() = view?.findViewById(R.id.phoneStatus)
    private val phoneStatusText: TextView? get() = view?.findViewById(R.id.phoneStatusText)
    private val text2: TextView? get() = view?.findViewById(R.id.text2)
    private val text3: TextView? get() = view?.findViewById(R.id.text3)
    private val signText: TextView? get() = view?.findViewById(R.id.signText)

    /**
     * Holds exactly the chips currently added to baseLayout, so setupInfo can remove them and the
     * theme observer can recolour them.
     */
    private val itemViews = ArrayList<TextView>()

    companion object {
        fun newInstance(userId: Int): UserBaseFragment {
            val fragment = UserBaseFragment()
            val args = Bundle()
            args.putInt("userId", userId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.user_base_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed;
        // map updates that lack this userId change nothing.
        users.observe(viewLifecycleOwner) { userMap ->
            val user = userMap[userId]
            if (user != null) {
                setupInfo(user)
            }
        }

        // A true value selects the dark text colour "#101418" and the z_f5f5f5_10 background, and
        // a false value selects "#E9E9E9" and z_333333_10; chips created later read the same
        // choice from AppTheme.appThemeLight.
        AppTheme.light.observe(viewLifecycleOwner) {
            text1?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            text2?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            text3?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            signText?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            signText?.setBackgroundResource(if(it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            for (item in itemViews) {
                item.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
                item.setBackgroundResource(if(it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            }
            nameStatusText?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            realStatusText?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            phoneStatusText?.setTextColor(if(it) "#101418".getColorInt() else "#E9E9E9".getColorInt())

            nameStatus?.setBackgroundResource(if(it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            realStatus?.setBackgroundResource(if(it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            phoneStatus?.setBackgroundResource(if(it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
        }
    }

    private fun setupInfo(user: UserInfo) {
        printInfo { "UserBaseFragment setupInfo ${user.nickName}" }
        val baseLayout = view?.findViewById<FlexboxLayout>(R.id.baseLayout)
        // Chips are appended to baseLayout, so the ones of an earlier update are removed first.
        itemViews.forEach { baseLayout?.removeView(it) }
        itemViews.clear()

        // A realPersonStatus of exactly 1 shows these fully opaque; any other value, including
        // null, dims them to 0.3.
        realStatus?.alpha = if (user.realPersonStatus == 1) 1.0f else 0.3f
        realStatusText?.alpha = if (user.realPersonStatus == 1) 1.0f else 0.3f
        nameStatus?.alpha = if (user.realPersonStatus == 1) 1.0f else 0.3f
        nameStatusText?.alpha = if (user.realPersonStatus == 1) 1.0f else 0.3f

        signText?.text = user.memberDescribe

        val values = ArrayList<String>()
        val gender = user.gender
        val age = user.age
        // The first chip is always added: gender 2 gives "女", any other value "男", and a positive
        // age is appended, so gender 2 with age 25 gives "女 25岁", while a null age leaves "男 "
        // with a trailing space.
        values.add((if (gender == 2) "女" else "男") + " ${if (age != null && age > 0) "${age}岁" else ""}")
        // Null and zero are both treated as missing, so no chip is made for them.
        if ((user.height ?: 0) > 0) {
            values.add("${user.height}cm")
        }
        if ((user.weight ?: 0) > 0) {
            values.add("${user.weight}kg")
        }
        if (!user.homeTown.isNullOrEmpty()) {
            values.add("家乡 ${user.homeTown}")
        }
        if (!user.moodState.isNullOrEmpty()) {
            values.add("${user.moodState}")
        }
        // 职业
        if (!user.job.isNullOrEmpty()) {
            values.add("职业 ${user.job}")
        }
        if (!user.monthSalary.isNullOrEmpty()) {
            values.add("年收入 ${user.monthSalary}")
        }
        val house = user.hasHouse
        if (!house.isNullOrEmpty()) {
            // The prefix is added only when the value lacks it, so a value "X" becomes "购房X" and
            // an already prefixed value is not doubled.
            values.add(if (house.contains("购房")) house else "购房${house}")
        }
        val car = user.hasCar
        if (!car.isNullOrEmpty()) {
            values.add(if (car.contains("购车")) car else "购车${car}")
        }

        for (item in values) {
            val textView = TextView(context).apply {
                setPadding(8.dp, 8.dp, 8.dp, 8.dp)
                layoutParams = FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = 4.dp
                    bottomMargin = 4.dp
                }
                text = item
                // The colour is chosen from the theme at creation time, because the theme observer
                // only recolours chips that already exist in itemViews when it runs.
                setTextColor((if(AppTheme.appThemeLight)"#101418" else "#E9E9E9").getColorInt())
                setBackgroundResource(if(AppTheme.appThemeLight) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            }
            baseLayout?.addView(textView)
            itemViews.add(textView)
        }
    }

}
