// Stand-in for the view accessors of the Kotlin Android Extensions (kotlinx.android.synthetic),
// whose compiler plugin is gone from Kotlin 2: each finds its view of layout act_locate_my_city by id.
package kotlinx.android.synthetic.main.act_locate_my_city

import alerte.pollen.R
import android.app.Activity

val Activity.ctaLocate: alerte.pollen.custom.views.LoadingButton get() = findViewById(R.id.ctaLocate)
val Activity.ctaSearchCity: android.widget.Button get() = findViewById(R.id.ctaSearchCity)
