/*
 * Creates a new Glide CircleCrop transformation on every call instead of sharing one instance.
 */
package core

import com.bumptech.glide.load.resource.bitmap.CircleCrop

internal object CircleCropProvider : () -> CircleCrop {
    override fun invoke(): CircleCrop {
        return CircleCrop()
    }
}
