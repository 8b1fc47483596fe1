/*
 * Holds four beauty intensities that are stored as strings on disk and cached in memory after
 * their first read. Each setter updates the cache and then writes the value to disk.
 */
package core

object BeautyZegoParams {

    private var whitenCache: Int? = null

    var whiten: Int
        get() = whitenCache ?: (readByDisk("beautyZegoWhiten")?.toIntOrNull() ?: 50).also { whitenCache = it }
        set(value) {
            // No range check is made, so any Int is stored as given.
            whitenCache = value
            writeToDisk("beautyZegoWhiten", value.toString())
        }

    private var rosyCache: Int? = null

    var rosy: Int
        get() = rosyCache ?: (readByDisk("beautyZegoRosy")?.toIntOrNull() ?: 50).also { rosyCache = it }
        set(value) {
            rosyCache = value
            writeToDisk("beautyZegoRosy", value.toString())
        }

    private var smoothCache: Int? = null

    var smooth: Int
        get() = smoothCache ?: (readByDisk("beautyZegoSmooth")?.toIntOrNull() ?: 50).also { smoothCache = it }
        set(value) {
            smoothCache = value
            writeToDisk("beautyZegoSmooth", value.toString())
        }

    private var sharpenCache: Int? = null

    var sharpen: Int
        get() = sharpenCache ?: (readByDisk("beautyZegoSharpen")?.toIntOrNull() ?: 50).also { sharpenCache = it }
        set(value) {
            sharpenCache = value
            writeToDisk("beautyZegoSharpen", value.toString())
        }
}
