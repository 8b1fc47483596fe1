package core

import melnovio.tenacity.tas.content.conversation.updateConversationByMessage
import melnovio.tenacity.tas.content.stream.displayMessageNotifier
import melnovio.tenacity.tas.model.AppCmd2Message
import melnovio.tenacity.tas.model.AppCmd3Message

import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Message
import io.rong.message.CommandMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun dispatchSignalMessage(message: Message) {
    when (val messageContent = message.content) {

        is CommandMessage, is AppCmd2Message, is AppCmd3Message -> {
            // Command messages are consumed here and never reach the message stream or
            // conversation list.
            appScope.launch(Dispatchers.Main) {
                val content = when (messageContent) {
                    is CommandMessage -> {
                        messageContent.data
                    }

                    is AppCmd2Message -> {
                        messageContent.content
                    }

                    is AppCmd3Message -> {
                        messageContent.content
                    }

                    else -> {
                        null
                    }
                }

                printInfo { "processSignalMessage CommandMessage $content" }
                if (!content.isNullOrEmpty()) {
                    SignalSDK.receivedCmdMessage.value = content
                    // Cleared right after so the command is not left as the current value and a
                    // repeat of the same text counts as a change.
                    SignalSDK.receivedCmdMessage.value = null
                }
                // Deleted from local storage after dispatch, including commands with empty
                // content.
                RongCoreClient.getInstance()
                    .deleteMessages(intArrayOf(message.messageId), null)
            }
        }

        else -> {
            // Ordinary messages are published, notified, applied to their conversation, then the
            // unread total is refreshed.
            appScope.launch(Dispatchers.Main) {
                printInfo { "processSignalMessage receivedMessage $message" }
                SignalSDK.receivedMessage.value = message
                displayMessageNotifier(message)
                updateConversationByMessage(message)
                SignalSDK.getTotalUnreadCount()
            }
        }
    }
}
