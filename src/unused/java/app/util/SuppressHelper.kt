/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection, and supplies a Suppressor that defaults to a new DefaultSuppressor; both methods are
 * open for subclasses.
 */
package app.util

import java.lang.reflect.Method

import zd.DefaultSuppressor
import zd.Suppressor

open class SuppressHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If the lookup found no matching method, the safe call skips the invoke and the cause is
        // left unchanged.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    // Reflective handles to Throwable's suppression methods; null when the platform lacks them.
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }

    open fun createHelper(): Suppressor {
        return DefaultSuppressor()
    }
}
