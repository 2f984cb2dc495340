/*
 * Maps full version strings to their release line and finds a constant by its exact version text.
 */
package com.peldelia.gateway.config;

import java.util.Arrays;
import java.util.Optional;

public enum VersionEnum {

    /**
     *  6.0版本
     */
    VERSION_60("6.0.0.0","6.0"),
    /**
     *  8.0版本
     */
    VERSION_80("8.0.0.0","8.0"),
    /**
     *  8.5LA版本
     */
    VERSION_85LA("8.5.0.0-LA","8.5"),
    /**
     *  8.5GA版本
     */
    VERSION_85GA("8.5.0.0-GA","8.5"),
    /**
     *  8.6版本
     */
    VERSION_86LA("8.6.0.0-GA","8.6"),
    /**
     *  8.7版本
     */
    VERSION_87LA("8.7.0.0-LA","8.7"),

    /**
     *  9.0LA版本
     */
    VERSION_90LA("9.0.0.0-LA","9.0"),
    /**
     *  9.0GA版本
     */
    VERSION_90GA("9.0.0.0-GA","9.0"),

    /**
     * VERSION_85 shares release 8.5 with the LA and GA entries, so a release value alone doesn't
     * identify a constant.
     */
    VERSION_85("8.5.0.0","8.5");


    private String version;

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    private String release;

    VersionEnum(String version, String release) {
        this.version = version;
        this.release = release;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The setters change the shared enum constant for the whole JVM, so a changed version also
     * changes what fromVersion matches.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public static VersionEnum fromVersion(String version){
        Optional<VersionEnum> one = Arrays.stream(VersionEnum.values()).filter(v -> version.equals(v.getVersion()))
                .findFirst();
        return one.orElse(null);
    }
}
