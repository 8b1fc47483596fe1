/*
 * Starts coroutines in GlobalScope, so a job is not tied to any lifecycle. It runs until it
 * finishes or is cancelled through the Job that is returned. The overload that takes a Scope and
 * the top-level launch both forward to the first launch, which uses the default start.
 */
package core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object Scope {
    val scope = GlobalScope
    fun launch (
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ) = scope.launch(context, start, block)

    /**
     * Starts [block] in [scope], for callers that pass the scope as an argument.
     */
    fun launch(
        scope: Scope,
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ) = scope.launch(context, block = block)
}

fun launch(
    scope: Scope,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) = Scope.launch(scope, context, block)
