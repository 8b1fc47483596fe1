// Stand-in for BlurView 2.0.x (not served by any registry): the blur algorithm BlurView is set up with.
package eightbitlab.com.blurview

interface BlurAlgorithm {
    fun destroy()
}
