/*
 * Defines one public string constant, named for notification messages, for other code to share.
 */
package com.ralrario.service.notification;

/**
 * Constants for the NotificationService.
 */
public class NotificationConstants {
    public final static String NOTIFICATION_MESSAGE =
            "com.ralrario.service.NotificationService.NOTIFICATION_MESSAGE";
}
