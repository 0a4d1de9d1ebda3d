/*
 * Callback after a configuration fetch; the flag marks a server result.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {

    void onConfigurationFetched(boolean isFromServer);
}
