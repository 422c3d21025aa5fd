/*
 * Holds one analytics event, its type and attribute map, and passes both to a new event sender
 * when send is called.
 */
package jp.co.privonia.sdk.messaging;

import java.util.Map;

class TrackingEvent {
    enum EventType {
        NONE(0),
        LAUNCH(1),
        ATTRIBUTES(2),
        PAGEVIEW(3);

        private final int value;

        EventType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Unknown numbers map to NONE rather than throwing: fromValue(7) gives NONE, while
         * fromValue(3) gives PAGEVIEW.
         */
        static EventType fromValue(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return LAUNCH;
                case 2:
                    return ATTRIBUTES;
                case 3:
                    return PAGEVIEW;
            }

            return NONE;
        }
    }

    private EventType type = EventType.NONE;
    private final Map<String, Object> attributes;

    TrackingEvent(EventType eventType, Map<String, Object> attributes) {
        this.type = eventType;
        this.attributes = attributes;
    }

    /**
     * Custom attributes always produce an ATTRIBUTES event.
     */
    TrackingEvent(CustomAttribute customAttribute) {
        type = EventType.ATTRIBUTES;
        attributes = customAttribute.convertToMap();
    }

    public void send() {
        // A new sender is created for each call, and the stored map is handed over as is.
        new RegistrationUtil.EventSender().send(type, attributes);
    }
}
