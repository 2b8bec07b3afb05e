/*
 * Generic RecyclerView holder that inflates its layout into the parent without attaching it,
 * registers itself as the row click listener, and stores the bound item before delegating to
 * subclasses.
 */
package alerte.pollen.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(parent: ViewGroup?, layoutId: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent?.context).inflate(layoutId, parent, false)),
        View.OnClickListener {

    var data: T? = null

    init {
        itemView.setOnClickListener(this)
    }

    fun performBind(item: T, position: Int) {
        data = item
        onBind(item, position)
    }

    abstract fun onBind(item: T, position: Int)

    override fun onClick(v: View) {}
}
