/*
 * Concrete notification events: a cancel event with no fields, and a timed event that carries a
 * title, a body and a delay in seconds. Both expose a static CREATOR that rebuilds the event from
 * a Parcel.
 */
package com.ralrario.service.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationEvents {

    public static class AuxTimeOutCancel extends NotificationEvent {
        public static Creator<NotificationEvent> CREATOR;

        static {
            // Every unparcelled cancel event is this one shared instance, which works because
            // writeToParcel writes nothing.
            CREATOR = defaultCreator(new AuxTimeOutCancel());
        }

        public AuxTimeOutCancel() {super(EventType.AUX_TIME_OUT_CANCEL);}

        @Override
        public void writeToParcel(final Parcel parcel, final int i) {
            // do nothing
        }
    }

    public static class AuxTimeOut extends NotificationEvent {
        public static Creator<NotificationEvent> CREATOR;

        static {
            CREATOR = new Creator<NotificationEvent>() {
                @Override
                public NotificationEvent createFromParcel(final Parcel in) {
                    // Reads title, body and delay in the same order that writeToParcel writes
                    // them; changing either order breaks decoding.
                    String title = in.readString();
                    String body = in.readString();
                    Integer displayDelaySeconds = in.readInt();
                    // A missing string or a negative delay yields null instead of an event, so
                    // callers of CREATOR must handle null.
                    if (title == null || body == null || displayDelaySeconds < 0)
                        return null;
                    return new AuxTimeOut(displayDelaySeconds, title, body);
                }

                @Override
                public NotificationEvent[] newArray(final int size) {
                    return new NotificationEvent[size];
                }
            };
        }

        // Display delay in seconds; 0 means none
        private Integer displayInSeconds;
        public String title;
        public String body;


        public AuxTimeOut(final Integer delaySeconds, final String title, final String body) {
            super(EventType.AUX_TIME_OUT);
            this.displayInSeconds = delaySeconds;
            this.title = title;
            this.body = body;
        }

        /**
         * Returns a copy with delay 0 and leaves this event unchanged.
         */
        public AuxTimeOut clearDisplayDelay() {
            return new AuxTimeOut(0, this.title, this.body);
        }

        public long getDisplayDelay() {
            // Widening to long before multiplying keeps large delays from overflowing int; for
            // example, 90 seconds gives 90000 ms.
            return ((long) this.displayInSeconds) * 1000;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int i) {
            parcel.writeString(title);
            parcel.writeString(body);
            parcel.writeInt(displayInSeconds);
        }
    }
}
