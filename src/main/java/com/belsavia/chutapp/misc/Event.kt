package com.belsavia.chutapp.misc

// 一度だけ処理されるイベント
class Event<T>(private val content: T) {

    private var hasBeenHandled = false

    // Returns the content once, then null
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }
}

// Eventの拡張関数
fun <T> T.toEvent(): Event<T> = Event(this)
