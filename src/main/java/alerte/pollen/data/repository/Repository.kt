/*
 * Open base class for repositories, with the CheckResult lint check suppressed.
 */
package alerte.pollen.data.repository

import android.annotation.SuppressLint

@SuppressLint("CheckResult")
open class Repository
