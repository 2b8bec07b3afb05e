package alerte.pollen.common.activities

import alerte.pollen.common.BaseActivity

import android.view.MenuItem

/**
 * A screen opened from another one: the toolbar's up button goes back.
 */
abstract class ChildActivity : BaseActivity() {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Goes back without the exit animation that a screen's own onBackPressed may run. */
    fun onBackPressedWithoutTransition() {
        finish()
    }
}
