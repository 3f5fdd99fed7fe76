/*
 * Concrete state events. TokenRefreshed, AppCreated and Metronome carry no data, write nothing to
 * a parcel, and come back as one shared instance through StateEvent.defaultCreator. PingServer and
 * UserLoginChange carry ids. Each of these two has a CREATOR that reads fields back in the same
 * order its writeToParcel writes them.
 */
package com.ralrario.state;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class StateEvents {

    /** Token was refreshed */
    public static class TokenRefreshed extends StateEvent {

        /**
         * Built once when the class is initialised; every unparcel returns this same object.
         */
        public static Parcelable.Creator<StateEvent> CREATOR  = StateEvent.defaultCreator(new TokenRefreshed());

       public TokenRefreshed() {
            super(StateEventType.TOKEN_REFRESHED);
        }

        @Override
        public String toString() {
            return "TokenRefreshed{}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    /** Client initialization. */
    public static class AppCreated extends StateEvent {

        public static Parcelable.Creator<StateEvent> CREATOR  = StateEvent.defaultCreator(new AppCreated());

        public AppCreated() {
            super(StateEventType.APP_CREATED);
        }

        @Override
        public String toString() {
            return "AppCreated{}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }


    /** Pinging server with means of firebase  */
    public static class PingServer extends StateEvent {

        public static Parcelable.Creator<StateEvent> CREATOR = new Parcelable.Creator<StateEvent>() {
            @Override
            public StateEvent createFromParcel(Parcel source) {
                // Reads in write order: ccId, userId, the extra length, then the array.
                UUID ccId = UUID.fromString(source.readString());
                UUID userId = UUID.fromString(source.readString());
                // The explicit length pre-sizes the array, because readStringArray needs an array
                // whose length equals the count it reads and otherwise throws.
                int providedAppIdLength = source.readInt();
                String[] providedAppId = new String[providedAppIdLength];
                source.readStringArray(providedAppId);
                return new PingServer(ccId, userId, providedAppId);
            }

            @Override
            public StateEvent[] newArray(int size) {
                return new StateEvent[size];
            }
        };

        /**
         * The array is stored as given, not copied.
         */
        public PingServer(UUID providedCcId, UUID providedUserId, String[] providedAppId) {
            super(StateEventType.PING_SERVER);
            this.providedCcId = providedCcId;
            this.providedUserId = providedUserId;
            this.providedAppId = providedAppId;
        }

       public UUID providedCcId;
       public UUID providedUserId;
       public String[] providedAppId;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Both ids must be non-null. For appId {"a","b"} the parcel holds ccId, userId, 2,
            // then writeStringArray's own count 2, "a", "b".
            dest.writeString(providedCcId.toString());
            dest.writeString(providedUserId.toString());
            dest.writeInt(providedAppId.length);
            dest.writeStringArray(providedAppId);
        }

        @Override
        public String toString() {
            return "PingServer{}";
        }
    }

    /** Metronome tick */
    public static class Metronome extends StateEvent {

        public static Parcelable.Creator<StateEvent> CREATOR  = StateEvent.defaultCreator(new Metronome());

        public Metronome() {
            super(StateEventType.METRONOME);
        }

        @Override
        public String toString() {
            return "Metronome{}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }


    public static class UserLoginChange extends StateEvent {

        public static Parcelable.Creator<StateEvent> CREATOR = new Parcelable.Creator<StateEvent>() {

            @Override
            public StateEvent createFromParcel(Parcel source) {


                // This order (userId, ccId, then the flag byte) matches writeToParcel below;
                // PingServer puts ccId first instead.
                String userIdStr = source.readString();
                String ccIdStr = source.readString();
                byte loggedIn = source.readByte();

                // A missing id or any flag byte other than 0 or 1 yields null instead of an event.
                if (userIdStr != null && ccIdStr != null && (loggedIn == 0 || loggedIn == 1)) {
                    UUID userId = UUID.fromString(userIdStr);
                    UUID ccId = UUID.fromString(ccIdStr);
                    if (userId != null && ccId != null) {
                        return new UserLoginChange(userId, ccId, loggedIn != 0);
                    }
                }
                return null;
            }

            @Override
            public StateEvent[] newArray(int size) {
                return new StateEvent[size];
            }
        };

       private UUID userId;
       private UUID ccId;
       private boolean loggedIn;

        public UserLoginChange(UUID userId, UUID ccId, boolean loggedIn) {
            super(StateEventType.USER_LOGIN_CHANGE);
            this.userId = userId;
            this.ccId = ccId;
            this.loggedIn = loggedIn;
        }

        public UUID getUserId() {
            return userId;
        }

        public UUID getCcId() {
            return ccId;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        @Override
        public String toString() {
            return "UserLoginChange{" +
                    "loggedIn=" + loggedIn +
                    ", userId=" + userId +
                    ", ccId=" + ccId +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId.toString());
            dest.writeString(ccId.toString());
            // Writes 1 for logged in and 0 otherwise, the only two bytes CREATOR accepts.
            dest.writeByte((byte) (isLoggedIn() ? 1 : 0));
        }
    }

}
