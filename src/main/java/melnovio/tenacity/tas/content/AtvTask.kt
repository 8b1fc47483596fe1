/*
 * Opens the task screen and sets the top TitleLayout's loadingText to a fixed title.
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import melnovio.tenacity.tas.R
import core.SuperActivity

class AtvTask : SuperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_task)
        findViewById<TitleLayout>(R.id.topLayout).loadingText.text = "任务中心"
    }
}
