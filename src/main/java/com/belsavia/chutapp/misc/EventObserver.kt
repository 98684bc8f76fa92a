/*
 * Delivers each Event's content to the callback only once, skipping null events and null content.
 */
package com.belsavia.chutapp.misc

import androidx.lifecycle.Observer

// イベント監視クラス
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let {
            onEventUnhandledContent(it)
        }
    }
}
