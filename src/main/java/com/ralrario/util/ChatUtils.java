/*
 * Defines shared Intent extra keys for chat notifications and three helpers that write them: a
 * direct message, a group message that adds the room name and id, and a group invitation that
 * carries the room and sender but no content. The keys are public so that receivers read the
 * extras under the same names.
 */
package com.ralrario.util;

import android.content.Intent;

import java.util.UUID;

public class ChatUtils {

    public static final String ROOM_ID = "com.ralrario.service.ChatUtils.ROOM_ID";

    public static final String ROOM_NAME = "com.ralrario.service.ChatUtils.ROOM_NAME";

    public static final String FROM_ID = "com.ralrario.service.ChatUtils.FROM_ID";

    public static final String CONTENT = "com.ralrario.service.ChatUtils.CONTENT";

    public static final String USER_NAME = "com.ralrario.service.ChatUtils.USER_NAME";

    public static Intent setChatExtras(Intent intent, UUID fromId, String content, String userName) {
        return intent.putExtra(FROM_ID, fromId)
            .putExtra(CONTENT, content)
            .putExtra(USER_NAME, userName)
            ;
    }

    /**
     * UUIDs go in through the Serializable overload of putExtra, so readers must fetch them with
     * getSerializableExtra and cast.
     */
    public static Intent setGroupChatExtras(Intent intent, UUID fromId, String content, String userName, String roomName, UUID roomId) {
        return intent.putExtra(FROM_ID, fromId)
            .putExtra(CONTENT, content)
            .putExtra(USER_NAME, userName)
            .putExtra(ROOM_NAME, roomName)
            .putExtra(ROOM_ID, roomId)
        ;
    }

    public static Intent setGroupInvitationExtras(Intent intent, UUID roomId, String roomName, UUID fromId, String userName) {
        return intent.putExtra(ROOM_ID, roomId)
            .putExtra(ROOM_NAME, roomName)
            .putExtra(FROM_ID, fromId)
            .putExtra(USER_NAME, userName)
            ;
    }

}
