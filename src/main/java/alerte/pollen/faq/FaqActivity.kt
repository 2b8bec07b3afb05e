/*
 * Shows the FAQ in a WebView, choosing a French or English page from the device's default locale,
 * and swaps a loading text for the WebView once the page finishes.
 */
package alerte.pollen.faq

import alerte.pollen.R
import alerte.pollen.common.activities.ChildActivity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import java.util.Locale
import timber.log.Timber

class FaqActivity : ChildActivity() {
    val FAQ_FR = "https://app.example/faq.html"

    val FAQ_EN = "https://app.example/en/faq.html"

    override fun getLayoutId(): Int {
        return R.layout.act_faq
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.faq_title)
        displayActionBarHomeButton()

        // Configure webview
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Runs when a page load finishes, hiding the loading text and making the WebView
            // visible.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<TextView>(R.id.text_loading).visibility = View.GONE
                findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            }
        }

        Timber.d("=====> Locale.getDefault(): ${Locale.getDefault()}")
        Timber.d("=====> Locale.getDefault().language: ${Locale.getDefault().language}")

        // Compares only the language code, so any French locale such as fr_CA loads the French
        // page and every other language falls back to English.
        if (Locale.getDefault().language == Locale.FRENCH.language) {
            findViewById<WebView>(R.id.webview).loadUrl(FAQ_FR)
        } else {
            findViewById<WebView>(R.id.webview).loadUrl(FAQ_EN)
        }
    }
}
