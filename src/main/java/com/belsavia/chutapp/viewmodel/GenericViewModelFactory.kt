/*
 * Builds any ViewModel by calling the given creator lambda and casting its result, unchecked, to
 * the requested type.
 */
package com.belsavia.chutapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class GenericViewModelFactory<out T>(private val creator: () -> T) : ViewModelProvider.Factory {

    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM

}
