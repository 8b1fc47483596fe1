/*
 * A () -> String holding one face count, formatted as log text on each invoke.
 */
package melnovio.tenacity.tas.content.stream

/**
 * Log text of one face-count check, built only when printed.
 */
internal class AssertFaceCountInfo(private val faceCount: Int) : () -> String {
    override fun invoke() = "Stream assertFaceCountLoop faceCount $faceCount"
}
