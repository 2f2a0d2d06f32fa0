package com.calvodor.sdkbase.util;

import com.calvodor.sdkbase.impl.RKCloudImpl;

/**
 * The signed-in account's settings (profile, limits, message serials), cleared by an uninit.
 */
public class BaseConfig extends CommonConfig {

    private static BaseConfig instance;

    private BaseConfig() {
        super(RKCloudImpl.context, "rkcloud_base");
    }

    public static synchronized BaseConfig getInstance() {
        if (instance == null) {
            instance = new BaseConfig();
        }
        return instance;
    }
}
