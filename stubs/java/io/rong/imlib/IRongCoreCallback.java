// Stand-in for the RongCloud IM SDK (not served by any registry): the callback shapes of the
// in-process IM. The stand-in calls them on the main thread, as the SDK does.
package io.rong.imlib;

public interface IRongCoreCallback {

    abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(IRongCoreEnum.CoreErrorCode e);
    }

    abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(IRongCoreEnum.CoreErrorCode e);
    }

    /**
     * This stub lacks the SDK's onDatabaseOpened callback, so subclasses implement only success
     * and error.
     */
    abstract class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(IRongCoreEnum.ConnectionErrorCode e);
    }

    interface SubscribeEventCallback<T> {
        void onSuccess();

        void onError(int errorCode, T failedUserIds);
    }
}
