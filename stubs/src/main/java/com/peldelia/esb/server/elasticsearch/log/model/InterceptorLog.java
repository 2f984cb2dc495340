// Stand-in for the maker's log store library (no published source used): the record type that
// core.log.AccessLog implements; only the members AccessLog overrides.
package com.peldelia.esb.server.elasticsearch.log.model;

public interface InterceptorLog {

    String getCid();

    void setCid(String cid);

    String getMessageId();

    void setMessageId(String messageId);

    String getTransactionId();

    void setTransactionId(String transactionId);

    String getContentLength();

    void setContentLength(String contentLength);

    int getPosition();

    String getTimestamp();

    byte[] toBytes(int columnSeparator, int lineSeparator);
}
