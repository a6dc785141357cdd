package com.soltefen.mobile.service;

import android.content.Context;

import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ChallengeKeyProvider;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.errors.SecurityBreachException;
import com.soltefen.mobile.errors.GlassboxStateException;
import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.events.BatchPolicy;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.network2.CookieStore;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves services and handles work requests in the SoltefenService context.
 */

public class RequestProcessor implements ServiceLocator, CookieStore {

    public static final Logger logger = LogFactory.getLogger(RequestProcessor.class);

    public final Context context;
    public RequestHandlerRegistry requestHandlers;
    public Configs.AppInfo agentMetadata;
    public Map<String, String> sessionTokens;
    public Map<String, String> additionalTokens;

    public RequestProcessor(Context context) {
        this(context, null);
    }

    public RequestProcessor(Context context, RequestHandlerRegistry requestHandlers) {
        super();
        this.context = context;
        this.requestHandlers = requestHandlers;
    }


    /**
     * The handler registry is built on the first request with that request's metadata and reused
     * afterwards. agentMetadata is updated on every call and is later read by service 18.
     */
    public DispatchResult processRequest(ServiceRequest<?> request, Configs.AppInfo agentMetaData, BatchPolicy batchPolicy) {
        DispatchResult result;
        try {
            agentMetadata = agentMetaData;
            int requestId = request.getRequestType();
            if (null == requestHandlers) {
                logger.log('d', "instantiating service utils.");
                ConfigRequest configRequest = ConfigRequestFactory.create(agentMetaData, this);
                requestHandlers = RequestHandlerRegistry.create(context, configRequest);
            }
            result = requestHandlers.submit(request);
            logger.log('d', "Work request status for %s is %b", requestId, result.isAccepted());
        } catch (SecurityBreachException | WrappedRuntimeException | SecurityException rte) {
            if (rte instanceof SecurityBreachException) {
                logger.log('e', "Security breach !!, remote server invalid certificate. canceling request");
            }
            result = new DispatchResult(false);
            result.end();
        } catch (GlassboxStateException internalException) {
            logger.log('e', "Sdk Internal error was caught for action %s", internalException, request);
            result = DispatchResult.FAILURE;
        } catch (Exception e) {
            logger.log('e', "Exception when trying to perform action %s", e, request);
            result = DispatchResult.FAILURE;
        }
        return result;
    }

    @Override
    public <T> T getService(int serviceName) {
        return (T) resolveService(serviceName);
    }

    /**
     * 11 returns a configuration copy; 20 and 18 are built from a fresh copy on each call. Service
     * 18 uses the metadata from the latest processRequest, which is null before the first one.
     * Unknown ids throw.
     */
    public final Object resolveService(int serverName) {
        switch (serverName) {
            case 15:
                return this;
            case 11:
                return ConfigManager.getConfigurationCopy();
            case 6:
                return context;
            case 13:
                return DeviceFactory.create(context);
            case 20:
                return PayloadEncryptor.fromConfig((ConfigNode) getService(11));
            case 18:
                ConfigNode challengeConfig = (ConfigNode) getService(11);
                return new ChallengeKeyProvider(challengeConfig, context, agentMetadata);
            default:
                throw new IllegalArgumentException(String.format("Service %s isn't supported for SoltefenService context", serverName));
        }
    }

    /**
     * Null until saveCookies has stored session tokens.
     */
    public Map<String, String> getSessionTokens() {
        return sessionTokens;
    }

    public Map<String, String> getAdditionalTokens() {
        return additionalTokens;
    }

    /**
     * The whole map is replaced with a copy, so later changes to the caller's map have no effect
     * here. true stores session tokens, false stores additional tokens.
     */
    @Override
    public void saveCookies(Map<String, String> cookies, boolean sessionToken) {
        logger.log('d', "Setting session tokens %s", cookies.keySet());
        if (sessionToken) {
            sessionTokens = new HashMap<String, String>(cookies);
        } else {
            additionalTokens = new HashMap<String, String>(cookies);
        }
    }
}
