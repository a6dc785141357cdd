package com.soltefen.mobile.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    public static final Logger logger = LogFactory.getLogger(AssetReader.class);
    public AssetManager assetManager;

    public AssetReader(Context context) {
        if(context != null) {
            assetManager = context.getAssets();
        }
    }

    public String readAsset(String cacheFileName) {
        if (TextUtils.isEmpty(cacheFileName)) {
            logger.log('s', "Ask to read from assets empty file name");
            return null;
        }
        if (assetManager==null){
            logger.log('s',"assetManager is null");
            return null;
        }
        try {
            try (InputStream open = assetManager.open(cacheFileName)) {
                int size = open.available();
                byte[] buffer = new byte[size];
                open.read(buffer);
                return new String(buffer);
            }
        } catch (IOException e) {
            logger.log('s', "failed to read file %s ", cacheFileName, e);
            return null;
        }
    }
}
