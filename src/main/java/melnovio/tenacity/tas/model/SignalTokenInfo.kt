package melnovio.tenacity.tas.model

/**
 * 带密的融云 Token，需要解密
 */
data class SignalTokenInfo(
    val rongCloudToken: EncryptedInfo?,
)
