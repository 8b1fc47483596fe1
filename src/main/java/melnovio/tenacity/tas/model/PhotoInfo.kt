/*
 * Holds an image URL with its width and height, each possibly null.
 */
package melnovio.tenacity.tas.model

data class PhotoInfo(val imgUrl: String?, val width: Int?, val height: Int?)
