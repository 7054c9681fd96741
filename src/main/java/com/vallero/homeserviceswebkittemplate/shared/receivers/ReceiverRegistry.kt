package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The app's receivers, passed objects in this process (a permission request carries its handler).
 * A receiver gets what is sent for its type while it is registered. Delivery runs on the main
 * thread: at once when sent from it, posted to it otherwise. What is sent to be kept, while no
 * receiver of its type is registered, goes to the next one that registers.
 * The context names who registers; it plays no part in delivery.
 */
object ReceiverRegistry {
    private val receivers = mutableListOf<Any>()
    private val kept = mutableListOf<Pair<Class<*>, (Any) -> Unit>>()

    fun register(receiver: Any, context: Context) {
        if (receiver !in receivers) receivers += receiver
        kept.filter { it.first.isInstance(receiver) }.forEach {
            kept.remove(it)
            it.second(receiver)
        }
    }

    fun unregister(receiver: Any, context: Context) {
        receivers.remove(receiver)
    }

    /** Hands [action] to every registered receiver of [type]; false when none is registered (known at once on the main thread). */
    fun <T : Any> send(type: Class<T>, keep: Boolean = false, action: (T) -> Unit): Boolean {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() != main) {
            Handler(main).post { send(type, keep, action) }
            return true
        }
        val targets = receivers.filterIsInstance(type)
        if (targets.isEmpty() && keep) kept += type to { receiver: Any -> action(type.cast(receiver)!!) }
        targets.forEach(action)
        return targets.isNotEmpty()
    }
}

fun Any.register(context: Context) = ReceiverRegistry.register(this, context)

fun Any.unregister(context: Context) = ReceiverRegistry.unregister(this, context)
