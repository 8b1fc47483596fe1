package core

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A blank row for item types that have no view of their own (e.g. the Explore placeholder). It is
 * never bound.
 */
class UnknownViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(View(parent.context))
