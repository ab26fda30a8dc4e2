// Stand-in for androidx.core.content.ContextCompat: hands on to the platform Context calls.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
