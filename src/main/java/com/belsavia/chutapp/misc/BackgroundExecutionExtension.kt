package com.belsavia.chutapp.misc

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

// The extension form of backgroundExecution
fun <T> Observable<T>.backgroundExecution(compositeDisposable: CompositeDisposable,
                                          doOnFailure: () -> Unit,
                                          onSuccessAction: (T) -> Unit,
                                          errorAction: (Throwable) -> Unit) =
    backgroundExecution(this, compositeDisposable, doOnFailure, onSuccessAction, errorAction)
