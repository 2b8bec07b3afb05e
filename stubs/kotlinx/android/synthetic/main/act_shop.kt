// Stand-in for the view accessors of the Kotlin Android Extensions (kotlinx.android.synthetic),
// whose compiler plugin is gone from Kotlin 2: each finds its view of layout act_shop by id.
package kotlinx.android.synthetic.main.act_shop

import alerte.pollen.R
import android.app.Activity

val Activity.btn_buy_widgets: android.widget.Button get() = findViewById(R.id.btn_buy_widgets)
val Activity.btn_buy_unlimited_alerts: android.widget.Button get() = findViewById(R.id.btn_buy_unlimited_alerts)
val Activity.btn_buy_pack: android.widget.Button get() = findViewById(R.id.btn_buy_pack)
val Activity.retry_shop: android.widget.Button get() = findViewById(R.id.retry_shop)
val Activity.msg_already_bought_widgets: android.widget.TextView get() = findViewById(R.id.msg_already_bought_widgets)
val Activity.msg_already_bought_unlimited_alerts: android.widget.TextView get() = findViewById(R.id.msg_already_bought_unlimited_alerts)
val Activity.msg_already_bought_pack: android.widget.TextView get() = findViewById(R.id.msg_already_bought_pack)
val Activity.container_shop_not_available: android.view.View get() = findViewById(R.id.container_shop_not_available)
