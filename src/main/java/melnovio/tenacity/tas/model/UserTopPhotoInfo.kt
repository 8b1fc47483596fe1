/*
 * Holds a top link URL, its type and image size, all nullable.
 */
package melnovio.tenacity.tas.model

data class UserTopPhotoInfo(
        //	顶部图文链接地址
        val infoUrl: String?,
        //	顶部图文链接类型
        val infoType: Int?,
        //	图片宽
        val width: Int?,
        //	图片高
        val height: Int?
)
