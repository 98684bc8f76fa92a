package com.belsavia.chutapp.misc

// Eventの拡張関数
fun <T> T.toEvent(): Event<T> = Event(this)
