/*
 * An immutable trio of nullable strings, compared field by field through data class equality.
 */
package melnovio.tenacity.tas.model

data class SelfInviteCodeInfo(
    val qrCodeUrl: String?,
    val shareLinkUrl: String?,
    val invitationCode: String?
)
