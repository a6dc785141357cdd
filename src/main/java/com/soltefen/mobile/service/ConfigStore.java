package com.soltefen.mobile.service;

public interface ConfigStore {

    void execute();

}
