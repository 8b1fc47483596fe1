/*
 * Turns a picture record into a label holding its image id as text.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserPictureInfo

private class ImageIdLabel : (UserPictureInfo) -> CharSequence {

    override fun invoke(it: UserPictureInfo): CharSequence {
        return it.imageId.toString()
    }
}
