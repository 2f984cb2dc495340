/*
 * Carries a plugin jar as text, together with its plugin code, file name and plugin class.
 */
package com.peldelia.gateway.core.model;

/**
 * 插件jar：base64 为jar文件内容。
 */
public class PluginVersionJar {

    private String pluginCode;

    private String fileName;

    private String pluginClass;

    /**
     * Base64 turns every 3 bytes into 4 characters, so a 3 MB jar becomes about 4 MB of text held
     * in this one String.
     */
    private String base64;

    public String getPluginCode() {
        return pluginCode;
    }

    public void setPluginCode(String pluginCode) {
        this.pluginCode = pluginCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
