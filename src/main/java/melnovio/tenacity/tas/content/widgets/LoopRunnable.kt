/*
 * Runnable that passes a LoopView's selected index to its listener, which must be non-null.
 */
package melnovio.tenacity.tas.content.widgets

class LoopRunnable(val loopView: LoopView) : Runnable {
    override fun run() {
        val loopListener = loopView.loopListener
        val selectItem = LoopView.getSelectItem(loopView)
        loopListener!!.onItemSelect(selectItem)
    }
}
