/*
 * Builds the server URLs the app talks to from config/baseConfig.properties and keeps them in a
 * process-wide singleton, together with registered module paths and the login response. The
 * constructor reads the properties once. initConfig picks the host, port and web app name for the
 * "rel" or "dev" mode, and the create methods turn them into the base, domain and message-server
 * URLs. networkTask can later replace the base host with its resolved IP address, and addModule
 * fills the key-to-path map that getModuleByKey reads.
 */
package com.jalvivik.aframework.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.network.login.LoginResponse;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BaseSettings {

    /**
     * Created when the class is first loaded, which runs initConfig, so BaseApplication must
     * already have its context at that point.
     */
    private static BaseSettings ourInstance = new BaseSettings();

    public static BaseSettings getInstance() {
        return ourInstance;
    }

    /**
     * Base URL
     */
    private volatile String baseUrl = "";

    /**
     * Domain URL
     */
    private volatile String domainUrl = "";

    /**
     * Message Server URL
     */
    private volatile String msgServerUrl = "";


    private LoginResponse loginResponse = null;

    private String baseUrlFormat = "http://%s/%s";
    private String domainUrlFormat = "http://%s";


    private String baseUrlFormatWithPort = "http://%s:%s/%s";
    private String domainUrlFormatWithPort = "http://%s:%s";

    private String msgServerUrlFormat = "ws://%s:%s/websocket";


    private String baseDomain = null;
    /**
     * When this is blank, the port-free formats are used for both the base URL and the domain URL.
     */
    private String basePort = "";
    private String baseWebAppName = null;

    private String msgDomain = null;
    private String msgPort = null;


    /**
     * Filled by addModule; a later entry with the same key replaces the earlier one.
     */
    private Map<String, String> moduleMap = new HashMap<>();

    public BaseSettings() {
        initConfig();
    }

    /**
     * If the file cannot be loaded, nothing changes and null is returned. In "rel" mode the keys
     * get a suffix from the second segment of the package name, so package x.y.z reads
     * baseDomain_y. A package with fewer than three segments, or any mode other than "rel" or
     * "dev", leaves the fields as they were, yet the three URLs are still rebuilt from whatever
     * the fields hold.
     */
    public Properties initConfig() {
        Properties prop = ConfigUtils.loadConfig(BaseApplication.getAppContext(), "config/baseConfig.properties");
        if (prop != null) {
            String developMode = prop.getProperty("developMode");
            if (developMode.equals("rel")) {
                String[] id = BaseApplication.instance().getPackageName().split("\\.");
                if (id.length > 2) {
                    baseDomain = prop.getProperty("baseDomain_" + id[1]);
                    basePort = prop.getProperty("basePort_" + id[1]);
                    baseWebAppName = prop.getProperty("baseWebAppName_" + id[1]);
                    msgDomain = prop.getProperty("msgDomain_" + id[1]);
                    msgPort = prop.getProperty("msgPort_" + id[1]);
                }
            }
            if (developMode.equals("dev")) {
                baseDomain = prop.getProperty("baseDomain");
                basePort = prop.getProperty("basePort");
                baseWebAppName = prop.getProperty("baseWebAppName");
                msgDomain = prop.getProperty("msgDomain");
                msgPort = prop.getProperty("msgPort");
            }
            msgServerUrl = createMsgServerUrl(msgDomain);
            baseUrl = createBaseUrl(baseDomain);
            domainUrl = createDomainUrl(baseDomain);
        }
        return prop;
    }

    /**
     * Resolves baseDomain to an IP address with a blocking DNS lookup, so it has to run off the
     * main thread. If the lookup fails, ip stays empty and no URL changes. Otherwise baseUrl
     * switches to the IP, while domainUrl keeps the domain name.
     */
    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            String ip = "";
            try {
                ip = InetAddress.getByName(baseDomain).getHostAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!StringUtil.isBlank(ip)) {
                baseUrl = createBaseUrl(ip);
                if (baseDomain.equals(msgDomain)) {//如果两者的域名一致，那么也可以顺便取到msgServerUrl;
                    msgServerUrl = createMsgServerUrl(ip);
                }
            }
        }
    };

    /**
     * Expects a JSON object whose values are strings, such as {"res":"r"}, which maps key res to
     * r. A non-string value makes the cast throw, and blank input is ignored.
     */
    public void addModule(String modules) {
        if (!StringUtil.isBlank(modules)) {
            JSONObject json = JSON.parseObject(modules);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                moduleMap.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Returns "" instead of null for a missing or blank entry, so callers can concatenate the
     * result directly.
     */
    public String getModuleByKey(String key) {
        String result = moduleMap.get(key);
        if (StringUtil.isBlank(result)) {
            result = "";
        }
        return result;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMsgServerUrl() {
        return msgServerUrl;
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    /**
     * Also assigns the field on the shared instance, so getInstance().getLoginResponse() returns
     * it even when this method runs on a separately constructed object.
     */
    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
        BaseSettings.getInstance().loginResponse = loginResponse;
    }

    private String createBaseUrl(String ipOrDomain) {
        String url;
        if (StringUtil.isBlank(basePort)) {
            url = String.format(baseUrlFormat, ipOrDomain, baseWebAppName);
        } else {
            url = String.format(baseUrlFormatWithPort, ipOrDomain, basePort, baseWebAppName);
        }
        return url;
    }

    private String createDomainUrl(String ipOrDomain) {
        String url;
        if (StringUtil.isBlank(basePort)) {
            url = String.format(domainUrlFormat, ipOrDomain);
        } else {
            url = String.format(domainUrlFormatWithPort, ipOrDomain, basePort);
        }
        return url;
    }

    private String createMsgServerUrl(String ipOrDomain) {
        return String.format(msgServerUrlFormat, ipOrDomain, msgPort);
    }
}
