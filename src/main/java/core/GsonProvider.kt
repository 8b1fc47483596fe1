/*
 * Returns a newly constructed default Gson instance each time it is invoked.
 */
package core

import com.google.gson.Gson

internal object GsonProvider : () -> Gson {
    override fun invoke(): Gson {
        return Gson()
    }
}
