package core

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A blank row for unknown item types. It is never bound.
 */
class EmptyHolderVH(parent: ViewGroup) : RecyclerView.ViewHolder(View(parent.context))
