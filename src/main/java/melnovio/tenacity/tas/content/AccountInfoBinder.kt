/*
 * Fills a name label, an ID label and a round 60dp avatar from an AccountInfo, and serves as a
 * plain function value.
 */
package melnovio.tenacity.tas.content

import android.widget.ImageView
import android.widget.TextView

import melnovio.tenacity.tas.model.AccountInfo

import core.asyncLoad
import core.circleCrop
import core.dp

internal class AccountInfoBinder(
    private val name: TextView,
    private val userId: TextView,
    private val avatar: ImageView
) : (AccountInfo?) -> Unit {
    override fun invoke(info: AccountInfo?) {
        name.text = info?.nickName
        // With a null info the label still gets text, reading "ID: null".
        userId.text = "ID: ${info?.roomNo}"
        avatar.asyncLoad(
            info?.profilePicture,
            60.dp, 60.dp,
            circleCrop
        )
    }
}
