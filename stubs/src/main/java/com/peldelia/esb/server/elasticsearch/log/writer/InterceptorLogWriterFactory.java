// Stand-in for the maker's log store library (no published source used): hands out the one
// ElasticSearchLogWriter (the Spring bean once it exists).
package com.peldelia.esb.server.elasticsearch.log.writer;

import com.peldelia.esb.server.elasticsearch.log.ElasticSearchLogWriter;

public final class InterceptorLogWriterFactory {

    private static volatile ElasticSearchLogWriter instance;

    private InterceptorLogWriterFactory() {
    }

    /** Called by every ElasticSearchLogWriter constructor; the Spring bean is made last and wins. */
    public static synchronized void register(ElasticSearchLogWriter writer) {
        instance = writer;
    }

    /**
     * The registered bean; before it exists (or outside Spring) a disabled writer, which ignores
     * every record and is replaced as soon as the bean registers.
     */
    public static ElasticSearchLogWriter getInstance() {
        ElasticSearchLogWriter writer = instance;
        if (writer == null) {
            synchronized (InterceptorLogWriterFactory.class) {
                if (instance == null) {
                    new ElasticSearchLogWriter(false, ElasticSearchLogWriter.DEFAULT_PATH); // registers itself
                }
                writer = instance;
            }
        }
        return writer;
    }
}
