/*
 * Base class for events sent to the state machine. Each event carries a StateEventType tag and is
 * Parcelable. The shared marshaller maps a type name back to the matching CREATOR. defaultCreator
 * serves events without fields by returning one fixed instance instead of reading the parcel.
 */
package com.ralrario.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrario.util.Marshaller;

/** Events that come into the state machine */
public abstract class StateEvent  implements Parcelable, Marshaller.WithType {

    /**
     * An unknown type name returns null instead of throwing; "METRONOME" returns
     * Metronome.CREATOR.
     */
    public static Marshaller<StateEvent> marshaller = new Marshaller<StateEvent>() {

       @Override
       protected Creator<StateEvent> creatorForEnum(String value) {
           StateEventType tpe;
           try {
               tpe = StateEventType.valueOf(value);
           } catch (IllegalArgumentException i) {
               return null;
           }

           switch (tpe) {
               case TOKEN_REFRESHED:
                   return StateEvents.TokenRefreshed.CREATOR;

               case APP_CREATED:
                   return StateEvents.AppCreated.CREATOR;

               case METRONOME:
                   return StateEvents.Metronome.CREATOR;

               case USER_LOGIN_CHANGE:
                   return StateEvents.UserLoginChange.CREATOR;

               case PING_SERVER :
                   return StateEvents.PingServer.CREATOR;

               default:
                   return null;
           }
       }
   };


    /**
     * Each constant needs a case in the marshaller above, or events of that type cannot be
     * rebuilt.
     */
    enum StateEventType {
        TOKEN_REFRESHED,
        APP_CREATED,
        METRONOME,
        USER_LOGIN_CHANGE,
        PING_SERVER
    }

    private StateEventType tpe;

    StateEvent(StateEventType tpe) {
        this.tpe = tpe;
    }

    @Override
    public Enum<?> getType() {
        return this.tpe;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The returned creator ignores the parcel and always hands back the same shared instance, so
     * such events should carry no state.
     */
    static Creator<StateEvent> defaultCreator(final StateEvent value) {
        return new Creator<StateEvent>() {

            @Override
            public StateEvent createFromParcel(Parcel source) {
                return value;
            }

            @Override
            public StateEvent[] newArray(int size) {
                return new StateEvent[size];
            }
        };
    }
}
