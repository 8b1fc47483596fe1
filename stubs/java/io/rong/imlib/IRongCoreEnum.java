// Stand-in for the RongCloud IM SDK (not served by any registry): error codes reported to the
// callbacks of the in-process IM.
package io.rong.imlib;

public interface IRongCoreEnum {

    /**
     * Only two of the SDK's many core error codes exist here, so no other failure can be reported.
     */
    enum CoreErrorCode {
        RC_NET_CHANNEL_INVALID(30001, "not connected"),
        PARAMETER_ERROR(33003, "parameter error");

        private final int code;
        private final String message;

        CoreErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT(31004, "token incorrect");

        private final int code;
        private final String message;

        ConnectionErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
