/*
 * Holds log-recording settings parsed from a policy's JSON configuration: a storage type code,
 * flags for recording the trace, the request and the response, a body size limit and a body path
 * list string. The nested Type enum maps each storage mode to a string code. isNotStorage checks
 * the stored code against the code of NOT_STORAGE.
 */
package com.peldelia.gateway.core.model.policy;

public class LogStorageConfig {

    /*
    * 存储类型
    */
    private String storageType;

    /*
    * 记录调用链
    */
    private boolean recordTrace;

    /*
    * 记录请求
    */
    private boolean recordRequest;

    /*
    * 记录响应
    */
    private boolean recordResponse;

    /*
    * 记录body限定大小
    */
    private int bodySize;

    /*
    * 记录body路径列表
    */
    private String bodyRecordPath;

    /**
     * Compares string codes rather than enum constants: a storageType of "0" gives true, while
     * "1", "2" or null give false.
     */
    public boolean isNotStorage() {
        return Type.NOT_STORAGE.value.equals(storageType);
    }

    public enum Type {
        /**
         * 不存储
         */
        NOT_STORAGE("0"),
        /**
         * 部分存储
         */
        SOME_STORAGE("1"),
        /**
         * 全部存储
         */
        ALL_STORAGE("2");
        /**
         * String code matched against storageType; value() exposes it to callers outside the enum.
         */
        private String value;

        Type(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public boolean isRecordTrace() {
        return recordTrace;
    }

    public void setRecordTrace(boolean recordTrace) {
        this.recordTrace = recordTrace;
    }

    public boolean isRecordRequest() {
        return recordRequest;
    }

    public void setRecordRequest(boolean recordRequest) {
        this.recordRequest = recordRequest;
    }

    public boolean isRecordResponse() {
        return recordResponse;
    }

    public void setRecordResponse(boolean recordResponse) {
        this.recordResponse = recordResponse;
    }

    public int getBodySize() {
        return bodySize;
    }

    public void setBodySize(int bodySize) {
        this.bodySize = bodySize;
    }

    public String getBodyRecordPath() {
        return bodyRecordPath;
    }

    public void setBodyRecordPath(String bodyRecordPath) {
        this.bodyRecordPath = bodyRecordPath;
    }
}
