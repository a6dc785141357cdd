package com.solraren.android.sdk

import android.view.View
import com.solraren.android.R
import com.solraren.android.analytics.internal.features.clientmode.ui.settings.SettingsActivity
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.config.isFeatureFlagEnabled
import com.solraren.android.core.features.config.model.JsonConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsSettingsTest {

    @After
    fun tearDown() {
        CoreModule.instance = null
    }

    @Test
    fun overridingAFlagOnTheSettingsScreenChangesTheFlagsInForce() {
        val core = CoreModule.safeInstance(RuntimeEnvironment.getApplication())
        core.configuration.projectConfiguration = JsonConfig.ProjectConfiguration.fromJson(
            """{"featureFlags": {"session_recording": true, "heatmap": false}}"""
        )
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = activity.findViewById<View>(R.id.solraren_override_feature_flags_list)!!
        assertEquals(View.GONE, list.visibility)

        activity.findViewById<View>(R.id.solraren_override_feature_flags_preference)!!.performClick()
        assertEquals(View.VISIBLE, list.visibility)
        val heatmap = ArrayList<View>()
        list.findViewsWithText(heatmap, "solraren_switch_heatmap", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        heatmap.single().performClick()

        assertTrue(core.isFeatureFlagEnabled("heatmap"))
        assertFalse(core.isFeatureFlagEnabled("session_recording"))
    }
}
