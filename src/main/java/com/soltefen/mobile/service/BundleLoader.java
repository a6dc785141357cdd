package com.soltefen.mobile.service;

import android.content.Context;
import android.os.Parcelable;

import com.soltefen.mobile.session.WorkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BundleLoader implements RequestDispatcher.TransportFactory<Map<String, Object>> {

    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public WorkHandler storage;

    @Override
    public RequestDispatcher.TransportBuilder<Map<String, Object>> createTransport(Context context) {
        return new MapBundle();
    }

    @Override
    public void sendTransport(final Context context, final RequestDispatcher.TransportBuilder<Map<String, Object>> builder) {
        // A new WorkHandler is built from the given context on every send.
        storage = new WorkHandler(context);
        // The single-thread executor runs submitted transports one at a time, in submit order, off
        // the caller's thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                storage.initialize();
                storage.handleWork(builder.getTransport());
            }
        });
    }

    public static class MapBundle implements RequestDispatcher.TransportBuilder<Map<String, Object>> {

        /**
         * A later put with the same key replaces the earlier value. getTransport returns this same
         * map, so later puts show up in it.
         */
        public final Map<String, Object> values = new HashMap<>();

        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void putInt(String key, int value) {
            values.put(key, value);
        }

        @Override
        public void putParcelable(String key, Parcelable source) {
            values.put(key, source);
        }

        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> dataList) {
            values.put(key, dataList);
        }

        @Override
        public void putIntegerList(String key, ArrayList<Integer> integerArrayList) {
            values.put(key, integerArrayList);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public Map<String, Object> getTransport() {
            return values;
        }
    }
}
