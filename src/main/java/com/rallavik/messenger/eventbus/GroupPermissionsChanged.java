/*
 * Event carrying a chat and the integer permission level tied to it, read back through getQchat
 * and getPermissionLvl.
 */
package com.rallavik.messenger.eventbus;

import com.rallavik.messenger.chat.model.RallavikChat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GroupPermissionsChanged {
    /**
     * The levels rank BANNED (-1) below OCCUPANT (0), ADMIN (1) and OWNER (2). The constructor
     * stores any int without checking it against these.
     */
    public static final int ADMIN = 1;
    public static final int BANNED = -1;
    public static final int OCCUPANT = 0;
    public static final int OWNER = 2;
    private final int permissionLvl;
    private final RallavikChat rallavikChat;

    /**
     * Source retention drops this annotation at compile time, so it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionLvl {
    }

    public GroupPermissionsChanged(RallavikChat rallavikChat, int permissionLvl) {
        this.rallavikChat = rallavikChat;
        this.permissionLvl = permissionLvl;
    }

    public RallavikChat getQchat() {
        return this.rallavikChat;
    }

    public int getPermissionLvl() {
        return this.permissionLvl;
    }
}
