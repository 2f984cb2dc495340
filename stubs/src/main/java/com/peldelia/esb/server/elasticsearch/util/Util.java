// Stand-in for the maker's log store library (no published source used): time formatting helper.
package com.peldelia.esb.server.elasticsearch.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Util {

    private Util() {
    }

    /** The current time formatted with the given SimpleDateFormat pattern (a new formatter per call). */
    public static String getCurrentDatetime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
