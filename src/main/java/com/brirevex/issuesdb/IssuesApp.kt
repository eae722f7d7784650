/*
 * Builds the app's root composable: it creates one IssuesViewModel from the api and database held
 * by the application object, collects its UI state and hosts a two-route navigation graph, "list"
 * and "detail/{id}". Both routes read the same state snapshot. List actions call view-model
 * methods directly. The detail route loads its issue by id on entry, and going back calls
 * onLeaveDetail before popping the stack.
 */
package com.brirevex.issuesdb

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brirevex.issuesdb.data.IssuesRepository
import com.brirevex.issuesdb.ui.IssuesViewModel
import com.brirevex.issuesdb.ui.IssuesViewModelFactory
import com.brirevex.issuesdb.ui.screens.IssueDetailScreen
import com.brirevex.issuesdb.ui.screens.IssueListScreen
import com.brirevex.issuesdb.ui.theme.IssuesTheme

@Composable
fun IssuesApp() {
    // The cast requires the application class to be IssuesDbApplication, or it throws
    // ClassCastException.
    val context = LocalContext.current.applicationContext as IssuesDbApplication
    val viewModel: IssuesViewModel = viewModel(
        factory = remember {
            IssuesViewModelFactory(
                IssuesRepository(context.api, context.database),
                context
            )
        }
    )
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val nav = rememberNavController()

    IssuesTheme {
        Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            NavHost(navController = nav, startDestination = "list") {
                composable("list") {
                    IssueListScreen(
                        state = state,
                        onFilter = viewModel::setFilter,
                        onRefresh = viewModel::refresh,
                        onSend = viewModel::sendQueued,
                        onOpen = { id -> nav.navigate("detail/$id") },
                        onNew = { viewModel.startNew { id -> nav.navigate("detail/$id") } },
                    )
                }
                composable(
                    route = "detail/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) {
                    // With no arguments, id falls back to 0.
                    val id = it.arguments?.getInt("id") ?: 0
                    // Keyed on id, so loadIssue reruns only when the id changes, not on every
                    // recomposition.
                    LaunchedEffect(id) { viewModel.loadIssue(id) }
                    IssueDetailScreen(
                        issue = state.issue,
                        conflictServer = state.serverIssue,
                        lookups = state.lookups,
                        loading = state.loading,
                        error = state.error,
                        saveMessage = state.notice,
                        onSave = viewModel::saveLocal,
                        onTakeWebsite = { viewModel.takeWebsite(id) },
                        onKeepMine = { viewModel.keepMine(id) },
                        onBack = {
                            viewModel.onLeaveDetail(id)
                            nav.popBackStack()
                        },
                    )
                }
            }
        }
    }
}
