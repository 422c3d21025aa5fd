/*
 * Returns the two fixed server URLs; ConfigFetcher queries the one from getConfigsUrl.
 */
package jp.co.privonia.sdk.dmp;

class Endpoints {
    public static String getStoreUrl() {
        return "https://dmp.sdk-vendor.example/api/v1/store";
    }

    public static String getConfigsUrl() {
        return "https://dmp.sdk-vendor.example/api/v1/configs";
    }
}
