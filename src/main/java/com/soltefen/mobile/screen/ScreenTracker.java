/*
 * Tracks a user-set screen name and a timestamped history of earlier names, and announces each
 * change on the event bus. setScreenName runs either directly or from a task queued by
 * scheduleStartScreen. It trims the name, pushes the outgoing name into screenHistory and
 * dispatches a StartScreenName event for the current activity. onActivityStart clears the name
 * when a non-excluded activity starts, and ScreenNamesState combines that name with activity and
 * fragment names. getPreviousScreen reads the history back against the render delay set in load,
 * pruning entries older than the one it returns.
 */
package com.soltefen.mobile.screen;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.event.NamedValue;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.FragmentInfo;
import com.soltefen.mobile.service.ServiceSettings;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.ObjectUtils;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenTracker implements LifecycleListeners.ActivityLifecycleListener, FeatureSource {
    /**
     * The Static Logger.
     */
    public static final Logger LOG = LogFactory.getLogger(ScreenTracker.class);

    public static final int MAX_SCREEN_NAME_LENGTH = 250;
    public static final long SCREEN_RENDER_SLACK_MS = 50;
    public static final long DEBOUNCE_MS = 200;

    public final EventBus dispatcher;
    public final ActivityTracker appContext;
    public final TaskScheduler scheduler;
    public final boolean trackingDisabled;
    public final boolean discardAllNativeScreens;

    /**
     * Window in ms that isStale compares against; load replaces it with the configured delay plus
     * SCREEN_RENDER_SLACK_MS, e.g. 750 + 50 = 800.
     */
    public long renderDelayMs = 750; // 750 is the default in the config
    public String currentScreenName;
    /**
     * Set by setScreenName and read only by the debounce check in scheduleStartScreen.
     */
    public long screenSetTime;
    public Collection<String> excludedScreens;
    /**
     * Oldest first; pushScreen appends to it, and getPreviousScreen may replace the whole list
     * with a shorter one.
     */
    public List<NamedValue> screenHistory;

    public ScreenTracker(EventBus dispatcher, ActivityTracker appContext, TaskScheduler scheduler, boolean trackingDisabled, ServiceSettings configStore) {
        this.dispatcher = dispatcher;
        this.appContext = appContext;
        this.scheduler = scheduler;
        // Wrapped with Collections.synchronizedList, so each single add, get or size call locks
        // the list.
        screenHistory = Collections.synchronizedList(new ArrayList<>());
        this.trackingDisabled = trackingDisabled;
        Collection<String> excludedScreensFromStartup = configStore.getValueOrDefault("screensToExclude", Collections.<String>emptyList());
        // A null startup value becomes an empty set, and copying into a HashSet gives
        // constant-time lookups in isExcludedScreen.
        excludedScreens = new HashSet<>(excludedScreensFromStartup != null ? excludedScreensFromStartup : Collections.<String>emptySet());
        // When true, every native screen counts as excluded in both isExcludedScreen and
        // isExcluded.
        discardAllNativeScreens = configStore.getValueOrDefault("discardAllNativeScreens", Boolean.FALSE);
    }

    /**
     * Static entry point that the task queued by scheduleStartScreen calls.
     */
    public static void applyStartScreen(ScreenTracker tracker, String screenName) {
        tracker.setScreenName(screenName);
    }

    public final void clearScreenName() {
        currentScreenName = null;
    }

    @Override
    public void load(ConfigNode config) {
        // The value is read as a Number and widened with longValue, so a fractional configured
        // delay loses its fraction.
        long renderDelay = config.getNumber("screenRenderTimeDelayMs", RENDER_DELAY_MS).longValue();

        // Adding a slack to increase the safety margin of the delay for the user's UI.
        renderDelayMs = renderDelay + SCREEN_RENDER_SLACK_MS;

        // get the screensToExclude list, If startup setting and configuration setting both are there. configuration setting takes precedence.
        Set<String> excludedScreensFromConfig = new HashSet<String>(config.getOrDefault("screensToExclude", Collections.<String>emptySet()));

        // We should only override if non-empty, this way by default, there is no extra logging.
        if (!excludedScreensFromConfig.isEmpty()) {
            // Warns only when a non-empty startup set is being replaced; an empty startup set is
            // swapped out silently.
            if (!excludedScreens.isEmpty()) {
                LOG.log('w', "Excluded screens %s from configuration are overriding excluded screens from startup settings %s", excludedScreensFromConfig, excludedScreens);
            }
            // The config set replaces the startup set instead of merging with it, e.g. startup {A,
            // B} and config {C} leave only {C}.
            excludedScreens = excludedScreensFromConfig;
        }
    }

    /**
     * Clears the user configured screen name, unless the loaded activity is excluded.
     */
    @Override
    public void onActivityStart(Object source, final Activity activity, String screenName) {
        // While tracking is disabled or the app context reports paused, activity starts leave the
        // current name untouched.
        if (isTrackingDisabled() || appContext.isPaused()) {
            return;
        }
        String configuredScreen = currentScreenName;
        // Only the activity's screen name is checked here, not fragment names; with
        // discardAllNativeScreens every activity counts as excluded, so the user-set name is kept.
        boolean excludedActivity = isExcludedScreen(screenName);
        if (excludedActivity == false) {
            clearScreenName();
        } else {
            if (configuredScreen != null) {
                LOG.log('d', "Received activity load event for screen %s, avoid resetting user configured screen %s as activity discarded by exclusion configuration", screenName, configuredScreen);
            }
        }
    }

    @Override
    public void onActivityStop(Object sender, Activity instance, String screenName) {
        // Do nothing
    }

    @Override
    public void onActivityPause(Object sender, Activity instance, String screenName) {
        // Do nothing
    }

    @Override
    public void onActivityResume(Object sender, Activity activity, String screenName) {
        // Do nothing
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }

    /**
     * Walks the history from newest to oldest, prepending each entry to a new list, and stops at
     * the first entry older than renderDelayMs. It returns that entry's name and makes the list
     * from it to the newest entry the new history. Example: renderDelayMs 800, now 10000, history
     * [X@7000, A@8000, B@9500]. B is 500 ms old and kept, A is 2000 ms old and returned, the
     * history becomes [A, B] and X is dropped. If no entry is stale, it returns null and keeps the
     * history.
     */
    public String getPreviousScreen() {
        long currentTime = System.currentTimeMillis();
        String prevScreen = null;
        List<NamedValue> stillRelevantScreens = Collections.synchronizedList(new ArrayList<NamedValue>());

        // retrieve the latest screen name within the time ranges
        boolean foundRelevant = false;
        for (int i = getHistorySize() - 1; i >= 0; i--) {
            NamedValue value = this.screenHistory.get(i);
            if (!foundRelevant) {
                stillRelevantScreens.add(0, value);
                if (isStale(currentTime, value.getValue())) {
                    foundRelevant = true;
                    prevScreen = value.getName();
                    // Entries older than the returned one are discarded here, and the replacement
                    // is a new synchronized list.
                    this.screenHistory = stillRelevantScreens;
                    LOG.log('d', "retrieving prevScreen %s", value.getName());
                    break;
                }
            }
        }

        return prevScreen;
    }

    /**
     * Null or empty names are ignored, so the first setScreenName call, made while no name is set
     * yet, pushes nothing. A name equal to the newest entry only refreshes that entry's timestamp,
     * so consecutive repeats collapse into one entry.
     */
    public void pushScreen(String screenName) {
        String lastAddedName;
        if (!TextUtils.isEmpty(screenName)) {
            lastAddedName = getLastScreenName();
            if (screenName.equals(lastAddedName)) {
                screenHistory.get(getHistorySize() - 1).setValue(System.currentTimeMillis());
            } else {
                screenHistory.add(new NamedValue(screenName, System.currentTimeMillis()));
            }
        }
    }

    /**
     * Debounces only when tracking is disabled and the same name was set less than DEBOUNCE_MS
     * (200 ms) ago; otherwise it queues setScreenName as a StartScreen task after delay ms.
     */
    public void scheduleStartScreen(final String screenName, int delay) {
        boolean debounce = false;

        if (isTrackingDisabled() && screenName.equals(currentScreenName)) {
            long now = System.currentTimeMillis();
            if (now - screenSetTime < DEBOUNCE_MS) {
                debounce = true;
            }
        }

        if (!debounce) {
            if (delay >= 0) {
                try {

                    scheduler.scheduleTask(new Runnable() {
                        @Override
                        public void run() {
                            applyStartScreen(ScreenTracker.this, screenName);
                        }
                    }, TaskScheduler.TaskType.StartScreen, false, delay);

                } catch (Exception e) {
                    // Scheduling exceptions are logged and swallowed, so the caller does not see
                    // them.
                    LOG.log('e',"Could not schedule task %s due to exception", e, TaskScheduler.TaskType.Fragment);
                }
            } else {
                // Thrown only for a call that was not debounced; a debounced call with a negative
                // delay returns quietly.
                throw new IllegalArgumentException("Start screen delay must be greater or equal to zero");
            }
        }
    }

    /**
     * Tells whether more than the render delay passed between the two times.
     *
     * @param postTime   Time of posting
     * @param triggerTime Time of trigger time
     * @return true if the time between the trigger and the posting exceeds the render delay.
     */
    public final boolean isStale(long postTime, long triggerTime) {
        // The comparison is strict: with renderDelayMs 800, a gap of exactly 800 ms is not stale
        // but 801 ms is.
        return (postTime - triggerTime) > renderDelayMs;
    }

    // Returns true if all native screens are discarded, otherwise true if screenNamesState matches any of the excluded screen names.
    public boolean isExcluded(ScreenNamesState screenNamesState) {
        // Unlike isExcludedScreen, checks the user screen name, every fragment name and the
        // activity name against the set.
        return this.discardAllNativeScreens || screenNamesState.matches(excludedScreens);
    }

    /**
     * Set the current screen name.
     */
    public final void setScreenName(String screenName) {
        String newScreenName = screenName;
        // Null or empty names are logged and rejected before any state changes; longer names are
        // cut to their first 250 characters.
        if (TextUtils.isEmpty(newScreenName)) {
            LOG.log('s', "Empty screen name is not permitted");
            return;
        } else if (newScreenName.length() > MAX_SCREEN_NAME_LENGTH) {
            newScreenName = newScreenName.substring(0, MAX_SCREEN_NAME_LENGTH);
        }

        // We should push the current screen name to our screen history
        pushScreen(this.currentScreenName);

        // Assigned after the push, so the history receives the name being replaced; setting the
        // same name twice pushes it once and then refreshes its timestamp.
        currentScreenName = newScreenName;
        screenSetTime = System.currentTimeMillis();
        // Dispatched only after currentScreenName and screenSetTime are updated.
        notifyScreenName();
    }

    public void endScreen(){
        LOG.log('d', "Setting user configured screen %s to null as user called endScreen api explicitly", currentScreenName);
        clearScreenName();
    }

    /**
     * Used by the manager to query if there's already a valid screen name.
     *
     * @return true if the current screen name is not empty.
     */
    public boolean hasScreenName(){
        return !TextUtils.isEmpty(currentScreenName);
    }

    public boolean isTrackingDisabled() {
        return trackingDisabled;
    }

    public final void notifyScreenName() {
        Activity activity = appContext.getCurrentActivity();
        // With no current activity, the event still goes out, carrying a null root view and a null
        // activity class.
        View rootView = activity != null ? ViewUtils.getRootView(activity.getWindow()) : null;
        Class<? extends Activity> activityClass = activity != null? activity.getClass() : null;
        EventInfo info = new EventInfo(rootView);
        info.setActivityClass(activityClass);
        dispatcher.dispatch(EventBus.EventKind.StartScreenName, info);
    }

    public final boolean isExcludedScreen(String screenName) {
        // Checks a single name only; fragment and activity names are matched by isExcluded through
        // ScreenNamesState.
        return discardAllNativeScreens || excludedScreens.contains(screenName);
    }

    public final int getHistorySize() {
        return screenHistory.size();
    }

    public final String getLastScreenName() {
        String lastScreenName = null;

        // Returns null for an empty history, and pushScreen then finds no match and appends.
        if (!screenHistory.isEmpty()) {
            int lastIndex = getHistorySize() - 1;
            lastScreenName = screenHistory.get(lastIndex).getName();
        }

        return lastScreenName;
    }

    public ScreenNamesState getScreenNamesState() {
        // Combines the user-set name with the activity tracker's current fragments and activity
        // name.
        return new ScreenNamesState(getCurrentScreenName(), appContext.getFragments(), appContext.getActivityName());
    }

    /**
     * Snapshot of the three name sources that are used for exclusion matching and for the reported
     * name.
     */
    public static final class ScreenNamesState {

        public final String screenName;
        public final String activityName;
        /**
         * Null when no fragments were given; otherwise holds names in the given order, and
         * getFragmentName takes the last one.
         */
        public List<String> fragmentNames;

        public ScreenNamesState(String screenName, List<FragmentInfo> fragments, String activityName) {
            this.screenName = screenName;
            if (!CollectionUtils.isNullOrEmpty(fragments)) {
                this.fragmentNames = (List<String>) CollectionUtils.mapNonNull(fragments, new ThrowingFunction<FragmentInfo, String>() {
                    @Override
                    public String apply(FragmentInfo fragmentInfo) throws Exception {
                        // A null fragment entry maps to null instead of throwing.
                        if (fragmentInfo == null) {
                            return null;
                        }
                        return fragmentInfo.getName();
                    }
                });
            }

            this.activityName = activityName;
        }

        public String getActivityName() {
            return activityName;
        }

        public boolean matches(Collection<String> screenNames) {
            // A null or empty set of names never matches.
            if (CollectionUtils.isNullOrEmpty(screenNames)) {
                return false;
            } else {
                // One hit is enough: the user screen name, any fragment name or the activity name.
                return screenNames.contains(screenName) || CollectionUtils.anyContainedIn(screenNames, fragmentNames) || screenNames.contains(activityName);
            }
        }

        public List<String> getFragmentNames() {
            return fragmentNames;
        }

        /**
         * Falls back in order to the user screen name, the last fragment name, the activity name
         * and then null; e.g. with no screen name and fragments [Home, Detail], it gives Detail.
         */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            }
            if (!CollectionUtils.isNullOrEmpty(fragmentNames)) {
                return CollectionUtils.last(fragmentNames);
            }
            if (!TextUtils.isEmpty(activityName)) {
                return activityName;
            }
            return null;
        }

        public String getScreenName() {
            return screenName;
        }

        public String getFragmentName() {
            return CollectionUtils.last(fragmentNames);
        }

        /** @return the name the screen is reported under (see {@link #getDisplayName()}) */
        public String getName() {
            return getDisplayName();
        }

        /** @return the title of a fragment screen: the innermost fragment's name */
        public String getTitle() {
            return getFragmentName();
        }

        /** @return the activity and fragment names joined by '>' */
        public String getPath() {
            // Example: activity Main with fragments [Home, Detail] gives Main>Home>Detail; with no
            // activity name it gives Home>Detail, and with neither it gives an empty string.
            StringBuilder path = new StringBuilder();
            if (!TextUtils.isEmpty(activityName)) {
                path.append(activityName);
            }
            if (fragmentNames != null) {
                for (String fragment : fragmentNames) {
                    if (path.length() > 0) {
                        path.append('>');
                    }
                    path.append(fragment);
                }
            }
            return path.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ScreenNamesState that = (ScreenNamesState) o;
            // Compares the same three fields that hashCode combines, so equal states produce equal
            // hash codes.
            return ObjectUtils.equalsNullSafe(screenName, that.screenName) && CollectionUtils.equalCollections(fragmentNames, that.fragmentNames) && ObjectUtils.equalsNullSafe(activityName, that.activityName);
        }

        @Override
        public int hashCode() {
            // Starts from 31 plus the screen name's hash, then folds in the fragments and the
            // activity name, multiplying by 31 at each step; null fields add 0.
            int result = 31 + (screenName == null ? 0 : screenName.hashCode());
            result = 31 * result + (fragmentNames == null ? 0 : CollectionUtils.listHashCode(fragmentNames));
            result = 31 * result + (activityName != null ? activityName.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = StringBuilders.create("ScreenNamesState{");
            sb.append("screenName='").append(screenName).append('\'');
            sb.append(", fragmentName='").append(CollectionUtils.toDisplayString(fragmentNames)).append('\'');
            sb.append(", activityName='").append(activityName).append('\'');
            sb.append('}');
            return sb.toString();
        }


    }
}
