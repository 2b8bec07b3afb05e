/*
 * Shows a list of alerts in a RecyclerView, one card per alert, with text labels read once from
 * the app's resources when the adapter is built. The adapter owns a mutable list. The clear,
 * addAll and remove methods change that list and then ask for a full redraw. Each bound card fills
 * its texts from its alert and sends menu taps and clicks to the listener given at construction.
 */
package alerte.pollen.alerts

import alerte.pollen.App
import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder
import alerte.pollen.domain.entities.Alert

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

class AlertsAdapter (
  protected val view: AlertItemViewListener,
  protected val items: MutableList<Alert>,
): RecyclerView.Adapter<AlertsAdapter.ViewHolder>() {

  var strAlert = ""
  var strPollen = ""
  var strTime = ""
  var strThresold = ""

  /**
   * The labels are looked up once here. When the app instance or its context is null, each label
   * falls back to an empty string, so a card then shows only the values.
   */
  init {
    strAlert = App.instance?.applicationContext?.getString(R.string.alert)?.capitalize() ?: ""
    strPollen = App.instance?.applicationContext?.getString(R.string.pollen)?.capitalize() ?: ""
    strTime = App.instance?.applicationContext?.getString(R.string.time)?.capitalize() ?: ""
    strThresold = App.instance?.applicationContext?.getString(R.string.thresold)?.capitalize() ?: ""
  }

  fun clear() {
    items.clear()
    notifyDataSetChanged()
  }

  fun addAll(items: List<Alert>) {
    this.items.clear()
    this.items.addAll(items)
    notifyDataSetChanged()
  }

  /**
   * The position must lie within the list, since removeAt throws otherwise, and a full refresh
   * follows rather than a single-item removal notice.
   */
  fun remove(position: Int) {
    items.removeAt(position)
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) =
    holder.performBind(items[position], position)

  override fun onCreateViewHolder(parent: ViewGroup,
                                  viewType: Int) =
    ViewHolder(parent, viewType)

  override fun getItemCount(): Int = items.size

  /**
   * Every row uses one layout, and that layout id serves as the view type handed to ViewHolder.
   */
  override fun getItemViewType(position: Int) = R.layout.item_alert

  inner class ViewHolder (parent: ViewGroup, viewType: Int) : BaseViewHolder<Alert>(parent, viewType) {

    val itemAlertCardView: CardView = itemView.findViewById(R.id.itemAlertCardView)
    val alertName: TextView = itemView.findViewById(R.id.alertName)
    val alertPollens: TextView = itemView.findViewById(R.id.alertPollens)
    val alertThresold: TextView = itemView.findViewById(R.id.alertThresold)
    val alertTime: TextView = itemView.findViewById(R.id.alertTime)
    val ctaMore: ImageView = itemView.findViewById(R.id.ctaMore)

    override fun onBind(item: Alert, position: Int) {
      Timber.d("=====> onBind position = $position alert = ${item.toDebugString()}")

      alertName.text = "$strAlert ${item.id} - ${item.city.name.capitalize()}"
      // Only the first four pollens are listed, the rest is truncated
      alertPollens.text = "$strPollen: ${item.pollens.toList().map { it.capitalize() }.joinToString(", ", limit = 4)}"
      alertThresold.text = "$strThresold: ${item.thresold} / 10"
      // An hour of 7 and minutes of 5 give 07:05 after the label, because of the zero-padded
      // two-digit fields.
      alertTime.text = String.format("%s: %02d:%02d", strTime, item.hour, item.minutes)
      ctaMore.setOnClickListener { view.showOptionsMenu(it, item) }

      // The alpha is set in both branches because a recycled card would otherwise keep the value
      // from the alert it showed before.
      if(!item.isActive) itemAlertCardView.alpha = 0.5f else itemAlertCardView.alpha = 1.0f
    }

    override fun onClick(v: View) {
      // The holder's data is passed to the listener, not the clicked view.
      view.onClick(data)
    }
  }
}
