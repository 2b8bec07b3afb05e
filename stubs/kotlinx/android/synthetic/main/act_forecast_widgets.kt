// Stand-in for the view accessors of the Kotlin Android Extensions (kotlinx.android.synthetic),
// whose compiler plugin is gone from Kotlin 2: each finds its view of layout act_forecast_widgets by id.
package kotlinx.android.synthetic.main.act_forecast_widgets

import alerte.pollen.R
import android.app.Activity

val Activity.widgetList: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.widgetList)
val Activity.see_shop: android.widget.Button get() = findViewById(R.id.see_shop)
val Activity.dialogContent: android.widget.FrameLayout get() = findViewById(R.id.dialogContent)
val Activity.noWidgetFound: android.widget.TextView get() = findViewById(R.id.noWidgetFound)
