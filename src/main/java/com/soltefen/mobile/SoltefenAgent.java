package com.soltefen.mobile;

import android.content.Context;

import com.soltefen.mobile.agent.AgentConfigLoader;
import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.agent.SessionStarter;
import com.soltefen.mobile.config.ChallengeKeyProvider;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.config.RecordingPolicy;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.log.RemoteLogger;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.service.ConfigFetcher;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.service.InitParameters;
import com.soltefen.mobile.service.ManifestServiceSettings;
import com.soltefen.mobile.service.RequestProcessor;
import com.soltefen.mobile.service.SessionConfig;
import com.soltefen.mobile.session.AppContextHolder;
import com.soltefen.mobile.session.BuildInfo;
import com.soltefen.mobile.session.CallbackDelegate;
import com.soltefen.mobile.session.SessionIntegrations;
import com.soltefen.mobile.tasks.TaskSchedulerImpl;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.viewelement.PermissionChecker;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running agent of one session: creates the SDK's parts, hands them to each other by service id,
 * loads the configuration and starts recording when the session is monitored.
 */
public class SoltefenAgent implements ServiceLocator, SessionStarter, AgentInfoProvider {

    public static final Logger LOG = LogFactory.getLogger(SoltefenAgent.class);
    public static final CallbackDelegate callbacks = new CallbackDelegate();
    public static final String DEVICE_ID_KEY = "deviceId";
    public static volatile SoltefenAgent instance;

    public final Context context;
    public final StartupSettings settings;
    public final EventBus eventBus = new EventBus();
    public final TaskSchedulerImpl scheduler = new TaskSchedulerImpl();
    public final FeatureCapabilities featureCapabilities = new FeatureCapabilities();
    public final ConfigManager configManager = new ConfigManager();
    public final ManifestServiceSettings settingsStore;
    public final Configs.AppInfo appInfo;
    public final DeviceInfo deviceInfo;
    public final RecordingPolicy recordingPolicy;
    public final AgentConfigLoader configLoader;
    public final RequestProcessor cookieStore;
    public final RemoteLogger remoteLogger = new RemoteLogger(Locale.US, true);
    public volatile String sessionId;

    public SoltefenAgent(StartupSettings settings) {
        this.settings = settings;
        context = settings.getApplicationContext();
        AppContextHolder.setContext(context);
        sessionId = UUID.randomUUID().toString();
        settingsStore = new ManifestServiceSettings(context, SoltefenService.class, settings.getSettings(), featureCapabilities);
        appInfo = SessionConfig.fromParams(new InitParameters(settings.getSettings()), sessionId);
        deviceInfo = DeviceFactory.create(context);
        recordingPolicy = new RecordingPolicy(deviceInfo);
        configManager.addListener(featureCapabilities);
        configManager.addListener(recordingPolicy);
        configManager.addListener(PayloadEncryptor.getInstance());
        cookieStore = new RequestProcessor(context);
        remoteLogger.onSnapshot(this);
        configManager.addListener(remoteLogger);
        configLoader = new AgentConfigLoader(configManager,
                new ConfigFetcher(scheduler, settingsStore, appInfo),
                scheduler, eventBus, context, deviceInfo, featureCapabilities, this,
                PermissionChecker.createPermissionChecker(context), this,
                settingsStore.<String>getValue(Configs.AppInfo.CONFIG_PATH_KEY),
                settingsStore.getValueOrDefault(Configs.AppInfo.PERMIT_OFFLINE_EXECUTION_KEY, Boolean.FALSE),
                true);
        configLoader.addConfigListener(new com.soltefen.mobile.session.SessionStarter(configManager, recordingPolicy, callbacks));
        configManager.addListener(new SessionIntegrations(callbacks, appInfo, this));
    }

    /** Starts a session with these settings unless one runs; false when none could start. */
    public static synchronized boolean start(StartupSettings settings) throws Exception {
        if (instance != null) {
            LOG.log('w', "Session %s is already started", instance.sessionId);
            return false;
        }
        final SoltefenAgent agent = new SoltefenAgent(settings);
        final boolean[] monitored = {true};
        Integer ratio = agent.settingsStore.getValue(Configs.AppInfo.MONITOR_SESSION_RATIO_KEY);
        if (ratio != null) {
            // the app's own sampling decides before any configuration is fetched
            ConfigManager.applyMonitorSession(agent.context, null, ratio, new ThrowingFunction<Boolean, Void>() {
                @Override
                public Void apply(Boolean isMonitored) {
                    monitored[0] = isMonitored;
                    return null;
                }
            });
        }
        if (!monitored[0]) {
            callbacks.onSessionExcluded(com.soltefen.mobile.session.SessionStarter.NOT_MONITORED_MESSAGE, ConfigManager.rawConfiguration);
            return false;
        }
        instance = agent;
        LogFactory.setRemoteLogger(agent.remoteLogger);
        return agent.configLoader.isOpen();
    }

    public static synchronized void stop() {
        SoltefenAgent agent = instance;
        if (agent == null) {
            return;
        }
        instance = null;
        LogFactory.setRemoteLogger(null);
        agent.scheduler.stopTasks(true);
        callbacks.onSessionStopped();
    }

    @Override
    public void start() {
        LOG.log('i', "Recording session %s", sessionId);
    }

    /** Whether the configuration in force says this session is recorded. */
    public boolean isMonitored() {
        return Boolean.TRUE.equals(configManager.getConfiguration().get(ConfigManager.MONITOR_SESSION_KEY));
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionInfo() {
        return sessionId;
    }

    @Override
    public DeviceInfo getDeviceInfo(Context context) {
        return DeviceFactory.create(context);
    }

    @Override
    public JSONObject getAgentInfo() {
        JSONObject agentInfo = new JSONObject();
        try {
            agentInfo.put("version", BuildInfo.VERSION_NAME);
            agentInfo.put("sdkType", settingsStore.getValueOrDefault(Configs.AppInfo.SDK_TYPE_KEY, "Native"));
        } catch (JSONException e) {
            LOG.log('w', "Failed describing the agent", e);
        }
        return agentInfo;
    }

    @Override
    public String getAccountId() {
        return configManager.getConfiguration().get("customerId");
    }

    /** The installation's id, made once and kept in the preferences. */
    @Override
    public String getDeviceId(Context context) {
        PreferenceStore preferences = new PreferenceStore(context);
        String deviceId = preferences.getStringOrNull(DEVICE_ID_KEY);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.putString(DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * What an okhttp interceptor starts from: the running agent's services, null while no session runs (the
     * interceptor then waits for its snapshot). Static, so that {@code Glassbox.getAgent().getInterceptorConfig()}
     * also answers before a session starts.
     */
    public static ServiceLocator getInterceptorConfig() {
        return instance;
    }

    @Override
    public <T> T getService(int id) {
        return (T) resolveService(id);
    }

    public final Object resolveService(int id) {
        switch (id) {
            case 3:
                return settingsStore;
            case 4:
                return eventBus;
            case 6:
                return context;
            case 10:
                return scheduler;
            case 11:
                return configManager.getConfiguration();
            case 12:
                return featureCapabilities;
            case 13:
                return deviceInfo;
            case 15:
                return cookieStore;
            case 18:
                return new ChallengeKeyProvider(configManager.getConfiguration(), context, appInfo);
            case 20:
                return PayloadEncryptor.getInstance();
            case 22:
                return this;
            case 26:
                return appInfo;
            case 21: // hybrid tracking comes with the recording parts
            case 29:
            case 30:
                return null; // no external engine plugin was handed in
            default:
                throw new IllegalArgumentException(String.format("Service %s isn't started in the agent", id));
        }
    }
}
