/*
 * Declares no fields or methods and serves as the typed target for key-auth configuration.
 */
package com.peldelia.gateway.core.model.policy;

public class KeyAuthConfig {
}
