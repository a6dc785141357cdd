package com.soltefen.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.soltefen.mobile.SoltefenService;

import java.util.ArrayList;

/**
 * Builds Intents addressed to SoltefenService and delivers them with startService, so each request
 * reaches the service as Intent extras.
 */
public class IntentTransportFactory implements RequestDispatcher.TransportFactory<Intent> {

    public static class IntentTransport implements RequestDispatcher.TransportBuilder<Intent> {

        public final Intent intent;


        public IntentTransport(Intent intent) {
            super();
            this.intent = intent;
        }

        @Override
        public void putInt(String key, int value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putString(String key, String value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> value) {
            intent.putParcelableArrayListExtra(key, value);
        }

        @Override
        public void putIntegerList(String key, ArrayList<Integer> value) {
            intent.putIntegerArrayListExtra(key, value);
        }

        @Override
        public Intent getTransport() {
            return intent;
        }

        @Override
        public Object getValue(String key) {
            // An Intent that has had nothing put on it has no extras Bundle, so read values only
            // after at least one put.
            return intent.getExtras().get(key);
        }

    }


    @Override
    public RequestDispatcher.TransportBuilder<Intent> createTransport(Context context) {
        // Explicit Intent, so the request can only go to SoltefenService.
        return new IntentTransport(new Intent(context, SoltefenService.class));
    }

    @Override
    public void sendTransport(Context context, RequestDispatcher.TransportBuilder<Intent> transportBuilder) {
        // startService can throw; RequestDispatcher.sendTransport catches this and reports it to
        // the pending callback.
        context.startService(transportBuilder.getTransport());
    }
}
