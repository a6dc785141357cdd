/*
 * Transport factory that carries requests as Intents addressed to one service class.
 * createTransport wraps a new Intent for that class in an IntentTransport, and sendTransport hands
 * the built Intent to ServiceStarter with a fixed notification id.
 */
package com.soltefen.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class ServiceLauncher implements RequestDispatcher.TransportFactory<Intent> {

    public static final int SERVICE_NOTIFICATION_ID = 4859;

    public final Class<? extends Service> serviceClass;

    public ServiceLauncher(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public RequestDispatcher.TransportBuilder<Intent> createTransport(Context context) {
        return new IntentTransportFactory.IntentTransport(new Intent(context, serviceClass));
    }

    @Override
    public void sendTransport(Context context, RequestDispatcher.TransportBuilder<Intent> transportBuilder) {
        ServiceStarter.start(context, serviceClass, SERVICE_NOTIFICATION_ID, transportBuilder.getTransport());
    }
}
