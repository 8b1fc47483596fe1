/*
 * Generic response wrapper whose code, message, server time and typed payload may each be null.
 */
package melnovio.tenacity.tas.model

data class ApiResult<T>(

    val code: Int?,

    val message: String?,

    val serverTime: Long?,

    val data: T?,

    )
