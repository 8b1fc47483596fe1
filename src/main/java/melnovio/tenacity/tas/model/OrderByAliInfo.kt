/*
 * Carries nullable body and type strings, with no logic of its own.
 */
package melnovio.tenacity.tas.model

data class OrderByAliInfo(val body: String?, val type: String?)
