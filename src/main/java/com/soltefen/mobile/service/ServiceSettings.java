package com.soltefen.mobile.service;

public interface ServiceSettings {

    <T> T getValue(String key);

    <T> T getValueOrDefault(String key, T defaultValue);

    String getProcessName();

    RequestDispatcher.TransportFactory<?> createLauncher();

    <T> void putValue(String key, T value);

    Class<? extends RequestDispatcher.TransportFactory<?>> getLauncherType();

    boolean isRunningInOtherProcess();

    /** True when events must travel in the transport (RPC) whatever the configuration says. */
    boolean isRpcForced();

}
