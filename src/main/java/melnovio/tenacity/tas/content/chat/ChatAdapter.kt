/*
 * Turns a paged list of io.rong.imlib Message objects into RecyclerView rows, picking one of
 * twelve layouts per message or a fallback. getItemViewType reads each message's objectName and
 * compares its senderUserId with selfId to produce a view type code; onCreateViewHolder turns that
 * code into the matching holder class; and onBindViewHolder looks at the holder's class to pass
 * the message to its bind method. The three methods must stay in step: a code added in
 * getItemViewType needs a branch in onCreateViewHolder or it falls to the unknown holder, and a
 * new holder class needs a branch in onBindViewHolder to receive data.
 */
package melnovio.tenacity.tas.content.chat

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.selfId
import io.rong.imlib.model.Message

/**
 * The DiffUtil callback goes straight to PagingDataAdapter, which uses it to work out which rows
 * changed when new paged data arrives.
 */
class ChatAdapter(pagingAdapterDiff: DiffUtil.ItemCallback<Message>) : PagingDataAdapter<Message, RecyclerView.ViewHolder>(pagingAdapterDiff) {
    /**
     * Sent codes run 100 to 105 and received codes 200 to 205, with the same last digit for each
     * media kind, so a sent and received pair always differs by exactly 100; CHAT_TYPE_UNKNOWN
     * lies outside both ranges.
     */
    companion object {
        const val CHAT_TYPE_SENDER_TEXT = 100
        const val CHAT_TYPE_SENDER_VOICE = 101
        const val CHAT_TYPE_SENDER_IMAGE = 102
        const val CHAT_TYPE_SENDER_VIDEO = 103
        const val CHAT_TYPE_SENDER_CALL_STATUS = 104
        const val CHAT_TYPE_SENDER_GIFT = 105
        const val CHAT_TYPE_RECEIVER_TEXT = 200
        const val CHAT_TYPE_RECEIVER_VOICE = 201
        const val CHAT_TYPE_RECEIVER_IMAGE = 202
        const val CHAT_TYPE_RECEIVER_VIDEO = 203
        const val CHAT_TYPE_RECEIVER_CALL_STATUS = 204
        const val CHAT_TYPE_RECEIVER_GIFT = 205
        const val CHAT_TYPE_UNKNOWN = 2
    }

    /**
     * Every code declared in the companion gets its own holder; any other value, including
     * CHAT_TYPE_UNKNOWN, yields ChatUnknownViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CHAT_TYPE_SENDER_TEXT -> ChatSenderTextViewHolder(parent)
            CHAT_TYPE_SENDER_VOICE -> ChatSenderVoiceViewHolder(parent)
            CHAT_TYPE_SENDER_IMAGE -> ChatSenderImageViewHolder(parent)
            CHAT_TYPE_SENDER_VIDEO -> ChatSenderVideoViewHolder(parent)
            CHAT_TYPE_SENDER_CALL_STATUS -> ChatSenderCallStatusViewHolder(parent)
            CHAT_TYPE_SENDER_GIFT -> ChatSenderGiftViewHolder(parent)
            CHAT_TYPE_RECEIVER_TEXT -> ChatReceiverTextViewHolder(parent)
            CHAT_TYPE_RECEIVER_VOICE -> ChatReceiverVoiceViewHolder(parent)
            CHAT_TYPE_RECEIVER_IMAGE -> ChatReceiverImageViewHolder(parent)
            CHAT_TYPE_RECEIVER_VIDEO -> ChatReceiverVideoViewHolder(parent)
            CHAT_TYPE_RECEIVER_CALL_STATUS -> ChatReceiverCallStatusViewHolder(parent)
            CHAT_TYPE_RECEIVER_GIFT -> ChatReceiverGiftViewHolder(parent)
            else -> ChatUnknownViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is by holder class, not by view type, so each branch must name the concrete
        // class built in onCreateViewHolder. getItem returns null for a placeholder slot; bind is
        // then skipped and a recycled holder keeps whatever it last displayed.
        when (holder) {
            is ChatSenderTextViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatReceiverTextViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatSenderImageViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatReceiverImageViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatSenderVoiceViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatReceiverVoiceViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatSenderVideoViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatReceiverVideoViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatSenderGiftViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatReceiverGiftViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatSenderCallStatusViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
            is ChatReceiverCallStatusViewHolder -> {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
        }
    }

    /**
     * getItem is protected in PagingDataAdapter, so this public wrapper lets code outside the
     * adapter read the message at a position, null for a placeholder.
     */
    fun takeItem(position: Int): Message? {
        return getItem(position)
    }

    // Messages sent by the current user map to 1xx types, received ones to 2xx types.
    override fun getItemViewType(position: Int): Int {
        // A null item yields CHAT_TYPE_UNKNOWN through the elvis at the end, as does any
        // objectName not listed. The sender test compares with selfId's string form, so if selfId
        // is null it becomes senderUserId == null. Example: an "app:gift" message whose
        // senderUserId equals selfId.toString() gives 105; the same message from anyone else gives
        // 205.
        return getItem(position)?.let {
            when (it.objectName) {
                "RC:TxtMsg" -> {
                    if (it.senderUserId == selfId?.toString()) {
                        CHAT_TYPE_SENDER_TEXT
                    } else {
                        CHAT_TYPE_RECEIVER_TEXT
                    }
                }
                "RC:HQVCMsg" -> {
                    if (it.senderUserId == selfId?.toString()) {
                        CHAT_TYPE_SENDER_VOICE
                    } else {
                        CHAT_TYPE_RECEIVER_VOICE
                    }
                }
                "app:img" -> {
                    if (it.senderUserId == selfId?.toString()) {
                        CHAT_TYPE_SENDER_IMAGE
                    } else {
                        CHAT_TYPE_RECEIVER_IMAGE
                    }
                }
                "app:video" -> {
                    if (it.senderUserId == selfId?.toString()) {
                        CHAT_TYPE_SENDER_VIDEO
                    } else {
                        CHAT_TYPE_RECEIVER_VIDEO
                    }
                }
                "app:gift" -> {
                    if (it.senderUserId == selfId?.toString()) {
                        CHAT_TYPE_SENDER_GIFT
                    } else {
                        CHAT_TYPE_RECEIVER_GIFT
                    }
                }
                "app:vvcall" -> {
                    if (it.senderUserId == selfId?.toString()) {
                        CHAT_TYPE_SENDER_CALL_STATUS
                    } else {
                        CHAT_TYPE_RECEIVER_CALL_STATUS
                    }
                }
                else -> CHAT_TYPE_UNKNOWN
            }
        } ?: CHAT_TYPE_UNKNOWN
    }
}
