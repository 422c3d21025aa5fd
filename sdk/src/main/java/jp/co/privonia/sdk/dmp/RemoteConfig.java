/*
 * Server-side settings as filled in by ConfigFetcher. The nested objects always exist, but each
 * leaf value stays null when the server leaves it out, and callers check for null before using it.
 */
package jp.co.privonia.sdk.dmp;

class RemoteConfig {
    ConversionConfig conversionTracking = new ConversionConfig();
    AppCheckConfig appCheck = new AppCheckConfig();

    static class AppCheckConfig {
        Boolean available;
        Long interval;
    }

    static class ConversionConfig {
        CookieConfig cookie = new CookieConfig();

        static class CookieConfig {
            Boolean available;
            String counter;
        }
    }
}
