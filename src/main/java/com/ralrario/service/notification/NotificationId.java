/*
 * Identifies a notification by its Type and UUID, and converts it to and from a "TYPE|uuid" string
 * that is used for storage and comparison.
 */
package com.ralrario.service.notification;

import java.io.Serializable;
import java.util.UUID;

/**
 * This class holds all of the information that is needed to uniquely identify a notification.
 */
public class NotificationId implements Serializable {

    public enum Type {
        TASK,
        CHAT
    }
    private UUID notifId;
    private Type notifType;

    public NotificationId(Type type, UUID id){
        this.notifId = id;
        this.notifType =type;
    }

    public String toSaveString() {
        return notifType.toString() + "|" + notifId.toString();
    }

    public static NotificationId fromSaveString(String s) {
        // split takes a regex, so the pipe is escaped; for example, "CHAT|" followed by a UUID
        // splits into "CHAT" and the UUID text.
        String[] parts = s.split("\\|");
        return new NotificationId(Type.valueOf(parts[0]), UUID.fromString(parts[1]));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificationId)) return false;
        // Equality and hashCode both use the save string, so ids with the same type and UUID match
        // in sets and maps.
        return toSaveString().equals(((NotificationId) o).toSaveString());
    }

    @Override
    public int hashCode() {
        return toSaveString().hashCode();
    }

}
