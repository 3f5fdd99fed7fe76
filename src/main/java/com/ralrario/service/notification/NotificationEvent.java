/*
 * Base type for notification events sent through Android Parcels, where each event is tagged with
 * an EventType. The shared marshaller turns a type name back into the matching subclass's CREATOR,
 * so each enum constant needs a case there before it can be rebuilt. defaultCreator serves events
 * that carry no data.
 */
package com.ralrario.service.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrario.util.Marshaller;

public abstract class NotificationEvent implements Parcelable, Marshaller.WithType{


    protected static enum EventType {
        AUX_TIME_OUT,
        AUX_TIME_OUT_CANCEL
    }

    public static Marshaller<NotificationEvent> marshaller = new Marshaller<NotificationEvent>(){

        // An unknown name makes valueOf throw IllegalArgumentException, so that case and an
        // unmatched constant both return null rather than throwing.
        @Override
        protected Creator<NotificationEvent> creatorForEnum(String typeName) {
            try {
                EventType type = EventType.valueOf(typeName);
                switch (type){
                    case AUX_TIME_OUT:
                        return NotificationEvents.AuxTimeOut.CREATOR;
                    case AUX_TIME_OUT_CANCEL:
                        return NotificationEvents.AuxTimeOutCancel.CREATOR;
                    default:
                        return null;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    };

    private EventType tpe;
    NotificationEvent(EventType t) {this.tpe = t;}

    @Override
    public Enum<?> getType() {
        return tpe;
    }

    /**
     * The returned Creator ignores the Parcel and returns the same instance e every time, so it
     * only suits events with no per-instance data.
     */
    static Creator<NotificationEvent> defaultCreator(final NotificationEvent e){
        return new Creator<NotificationEvent>() {
            @Override
            public NotificationEvent createFromParcel(final Parcel in) {
                return e;
            }

            @Override
            public NotificationEvent[] newArray(final int size) {
                return new NotificationEvent[size];
            }
        };
    }
    @Override
    public int describeContents() {
        return 0;
    }
}
