/*
 * Carries an event type and its attribute map to RegistrationHelper.EventSender; send builds a new
 * sender on each call and passes both values unchanged.
 */
package jp.co.privonia.sdk.messaging;

import java.util.Map;

class TrackingEvent {

    enum EventType {
        NONE(0x00),
        LAUNCH(0x01),
        ATTRIBUTES(0x02),
        PAGEVIEW(0x03);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        /**
         * Any code outside 0 to 3 maps to NONE, so fromCode(7) returns NONE instead of throwing.
         */
        static EventType fromCode(int code) {
            switch (code) {
                case 0x00:
                    return NONE;
                case 0x01:
                    return LAUNCH;
                case 0x02:
                    return ATTRIBUTES;
                case 0x03:
                    return PAGEVIEW;
                default:
                    return NONE;
            }
        }

        int getCode() {
            return code;
        }
    }

    private EventType type;
    private final Map<String, Object> attributes;

    TrackingEvent(EventType type, Map<String, Object> attributes) {
        this.type = type;
        this.attributes = attributes;
    }

    /**
     * Attribute events take their map from the custom attribute's convertToMap, with the type
     * fixed to ATTRIBUTES.
     */
    TrackingEvent(CustomAttribute customAttribute) {
        this.type = EventType.ATTRIBUTES;
        this.attributes = customAttribute.convertToMap();
    }

    /**
     * イベント送信
     */
    public void send() {
        RegistrationHelper.EventSender sender = new RegistrationHelper.EventSender();
        sender.sendEvent(this.type, this.attributes);
    }
}
