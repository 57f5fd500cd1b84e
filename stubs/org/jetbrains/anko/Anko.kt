// Stands in for Anko Commons (org.jetbrains.anko:anko-commons, not served): startActivity<T>(pairs),
// toast(text) and the non-inline start helper AnkoInternals.internalStartActivity.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

fun Context.toast(text: CharSequence): Toast = Toast.makeText(this, text, Toast.LENGTH_SHORT).apply { show() }
