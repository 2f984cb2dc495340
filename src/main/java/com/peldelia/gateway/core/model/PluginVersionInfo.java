/*
 * Records which plugin code, class name and jar file name belong together. The no-argument
 * constructor leaves all three null for filling through setters, while the other constructor sets
 * them at once.
 */
package com.peldelia.gateway.core.model;

/**
 * 已加载插件jar的信息。
 */
public class PluginVersionInfo {

    private String pluginCode;

    private String className;

    private String fileName;

    public PluginVersionInfo() {
    }

    /**
     * Arguments go in field order: plugin code, class name, file name.
     */
    public PluginVersionInfo(String pluginCode, String className, String fileName) {
        this.pluginCode = pluginCode;
        this.className = className;
        this.fileName = fileName;
    }

    public String getPluginCode() {
        return pluginCode;
    }

    public void setPluginCode(String pluginCode) {
        this.pluginCode = pluginCode;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
