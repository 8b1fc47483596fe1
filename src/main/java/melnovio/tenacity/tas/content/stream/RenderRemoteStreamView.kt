/*
 * Builds a StreamView on the app context, configured by setup(false).
 */
package melnovio.tenacity.tas.content.stream

import core.appCtx

object RenderRemoteStreamView : () -> StreamView {

    override operator fun invoke(): StreamView = StreamView(appCtx).apply { setup(false) }
}
