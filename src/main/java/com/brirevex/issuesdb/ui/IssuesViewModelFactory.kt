/*
 * Builds the screens' view model for ViewModelProvider from one shared repository and the
 * application context.
 */
package com.brirevex.issuesdb.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brirevex.issuesdb.data.IssuesRepository

/** Creates [IssuesViewModel] with the app's repository and the application context. */
class IssuesViewModelFactory(
    private val repository: IssuesRepository,
    private val context: Context,
) : ViewModelProvider.Factory {
    /**
     * Any requested class yields an IssuesViewModel; the cast holds only when that class is the
     * one asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        IssuesViewModel(repository, context.applicationContext) as T
}
