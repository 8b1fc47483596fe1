/*
 * Declares native methods from a library that the companion object loads when the class
 * initializes. signalCheckMsg calls the native check only if all four strings are non-empty, and
 * returns false otherwise.
 */
package core

class Native {
    //Getting info from C/C++
    external fun signalAppKeyRelease(): String
    external fun signalAppKeyTest(): String
    external fun publicRsaKey(): String
    external fun streamAppId(): Long
    external fun streamAppSign(): String
    fun signalCheckMsg(noticeStr: String?, sign: String?, senderId: String?, receiverId: String?): Boolean {
        return if (!noticeStr.isNullOrEmpty() && !sign.isNullOrEmpty() && !senderId.isNullOrEmpty() && !receiverId.isNullOrEmpty()) {
            checkMsg(noticeStr, sign, senderId, receiverId)
        } else false
    }
    private external fun checkMsg(noticeStr: String, sign: String, senderId: String, receiverId: String): Boolean

    companion object {
        init {
            System.loadLibrary("art")
        }
    }
}
