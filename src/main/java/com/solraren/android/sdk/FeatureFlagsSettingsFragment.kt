/*
 * Shows a developer settings screen for overriding feature flags: a master switch backed by the
 * override-enabled preference, and below it one switch per flag from the view model. onViewCreated
 * takes the view model from the hosting SettingsActivity, wires the master switch, then calls
 * populateFeatureFlags. That method rebuilds the list from the stored set of overridden flags.
 * Each row's switch adds or removes its flag and writes the whole set back.
 */
package com.solraren.android.sdk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solraren.android.R
import com.solraren.android.analytics.internal.features.clientmode.ui.settings.SettingsActivity
import com.solraren.android.analytics.internal.features.clientmode.ui.settings.components.SolrarenSwitchPreference
import com.solraren.android.core.features.preferences.PreferencesKey

/**
 * FeatureFlagsSettingsFragment contains methods and callbacks for handling the feature flags settings
 */
internal class FeatureFlagsSettingsFragment : Fragment() {

    /**
     * Assigned in onViewCreated; calling populateFeatureFlags before then throws because this
     * lateinit property is still unset.
     */
    lateinit var settingsViewModel: SettingsViewModel
    fun populateFeatureFlags(view: View) {
        val overriddenFeatureFlagsList: LinearLayout? = view.findViewById(
            R.id.solraren_override_feature_flags_list
        )
        // Clearing the container first lets this method run again without duplicating rows.
        overriddenFeatureFlagsList?.let { featureFlagsSettings ->
            featureFlagsSettings.removeAllViews()

            // A mutable copy shared by every row listener below, so each toggle writes the set
            // with all earlier toggles included; for example, with {a} stored, turning b on writes
            // {a, b}, and then turning a off writes {b}.
            val overrideFeatureFlagsStates = settingsViewModel.preferencesStore.getStringSet(
                key = PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_STATES,
                defaultValues = setOf()
            )?.toMutableSet() ?: mutableSetOf()

            settingsViewModel.featureFlags.forEach { featureFlag ->
                val featureFlagPreference =
                    SolrarenSwitchPreference(featureFlagsSettings.context).apply {
                        setSwitchContentDescription("solraren_switch_$featureFlag")
                        findViewById<TextView>(R.id.solraren_preference_title)?.apply {
                            text = featureFlag
                        }
                        setPadding(
                            0,
                            0,
                            0,
                            resources.getDimensionPixelSize(R.dimen.solraren_value_24dp)
                        )
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // A row starts checked only if its flag name is in the stored set.
                        isChecked = overrideFeatureFlagsStates.contains(featureFlag)
                        setOnSwitchStateChangeListener { checked ->
                            checked.let {
                                if (checked) {
                                    overrideFeatureFlagsStates.add(featureFlag)
                                } else {
                                    overrideFeatureFlagsStates.remove(featureFlag)
                                }
                                settingsViewModel.preferencesStore.putStringSet(
                                    key = PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_STATES,
                                    values = overrideFeatureFlagsStates
                                )
                            }
                        }
                    }
                featureFlagsSettings.addView(featureFlagPreference)
            }

            // The list is shown only while the override-enabled preference is true, read when this
            // method runs. It defaults to false, so with nothing stored the rows stay hidden.
            if (settingsViewModel.preferencesStore.getBoolean(
                    key = PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_ENABLED,
                    defaultValue = false
                )
            ) {
                featureFlagsSettings.visibility = View.VISIBLE
            } else {
                featureFlagsSettings.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.solraren_feature_flags_settings,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Casts the host activity; any host other than SettingsActivity throws ClassCastException
        // here.
        settingsViewModel =
            (requireActivity() as SettingsActivity).settingsViewModel
        // If the layout lacks the master switch, its setup is skipped and the rows are still
        // built.
        view.findViewById<SolrarenSwitchPreference>(R.id.solraren_override_feature_flags_preference)?.apply {
            setSwitchContentDescription("solraren_switch_override_feature_flags")
            isChecked = settingsViewModel.preferencesStore.getBoolean(
                key = PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_ENABLED,
                defaultValue = false
            )
            setOnSwitchStateChangeListener(OverrideToggleListener(this@FeatureFlagsSettingsFragment, view))
        }

        // Runs after the view model is assigned, because populateFeatureFlags reads it.
        populateFeatureFlags(view)
    }
}
