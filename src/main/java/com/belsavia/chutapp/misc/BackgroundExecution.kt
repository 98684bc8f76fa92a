package com.belsavia.chutapp.misc

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Runs the request on the io scheduler and delivers its callbacks on the main thread: onNext for the
 * reply, onError for a failure, onSuccess once the request has completed.
 */
fun <T> backgroundExecution(value: Observable<T>,
                            compositeDisposable: CompositeDisposable,
                            onSuccess: () -> Unit,
                            onNext: (T) -> Unit,
                            onError: (Throwable) -> Unit) {
    compositeDisposable.add(value.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(onNext, onError, onSuccess))
}
