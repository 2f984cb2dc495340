// Stand-in for the maker's licence manager (no published source used). It always refuses: there is
// no licence, the type is always "NONE" (never "PERM") and no licence property has a value.
// Nothing (setting, date, file, system property) changes that.
package com.peldelia.ext.common.l7e;

public final class ImprimaturMgr {

    private static final Imprimatur NO_LICENCE = new Imprimatur();

    private ImprimaturMgr() {
    }

    /** Always the "no licence" imprimatur, whose type is "NONE". */
    public static Imprimatur getImprimatur() {
        return NO_LICENCE;
    }

    /** There is no licence, so no property has a value: always null. */
    public static String getImprimaturPropertyValue(String name) {
        return null;
    }

    /** The licence as callers see it: only its type. */
    public static final class Imprimatur {

        private Imprimatur() {
        }

        public String getType() {
            return "NONE";
        }
    }
}
