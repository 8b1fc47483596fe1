/*
 * Callback that receives the index of the item a LoopView selects.
 */
package melnovio.tenacity.tas.content.widgets

interface LoopListener {
    fun onItemSelect(item: Int)
}
