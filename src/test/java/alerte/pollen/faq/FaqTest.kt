/*
 * Checks that FaqActivity's WebView loads the French FAQ for a French locale and the English page
 * for others.
 */
package alerte.pollen.faq

import alerte.pollen.AppTest
import alerte.pollen.R

import android.webkit.WebView

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FaqTest : AppTest() {

    private fun loadedUrl() = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        .let { shadowOf(it.findViewById<WebView>(R.id.webview)).lastLoadedUrl }

    @Test
    fun faqLoadsTheFrenchPageForFrenchAndTheEnglishOneOtherwise() {
        // The default locale is shared by the whole process, so finally restores it for the tests
        // that follow.
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.CANADA_FRENCH)
            // Canadian French still gets the French page, so the language, not the country, picks
            // it.
            assertEquals("https://app.example/faq.html", loadedUrl())
            Locale.setDefault(Locale.GERMANY)
            assertEquals("https://app.example/en/faq.html", loadedUrl())
        } finally {
            Locale.setDefault(locale)
        }
    }
}
