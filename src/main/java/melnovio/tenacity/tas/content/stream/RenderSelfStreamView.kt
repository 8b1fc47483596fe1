/*
 * Builds a StreamView on the app context, configured by setup(true).
 */
package melnovio.tenacity.tas.content.stream

import core.appCtx

object RenderSelfStreamView : () -> StreamView {

    override operator fun invoke(): StreamView = StreamView(appCtx).apply { setup(true) }
}
