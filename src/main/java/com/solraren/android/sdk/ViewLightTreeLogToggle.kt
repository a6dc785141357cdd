/*
 * Stores the developer switch for view tree logging; switching it off also wipes the log's
 * in-memory state and its files on disk.
 */
package com.solraren.android.sdk

import com.solraren.android.core.features.preferences.PreferencesKey
import kotlin.io.deleteRecursively

internal class ViewLightTreeLogToggle(private val owner: SettingsScreenHost) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val vm = owner.settingsViewModel

        vm.preferencesStore.putBoolean(PreferencesKey.DEVELOPER_SESSION_REPLAY_LOG_VIEWLIGHT_TREE, enabled)

        // When logging is turned off, reset the log state and delete the log directory
        if (!enabled) {
            val treeLog = owner.settingsViewModel.viewLightTreeLog
            treeLog.pendingEvent = null
            treeLog.pendingTree = null
            treeLog.writtenCount = 0

            val logs = treeLog.logDirectory
            // The exists check skips deletion when there is no directory, and the Boolean result
            // of deleteRecursively is not checked.
            if (logs.exists()) logs.deleteRecursively()
        }
    }
}
