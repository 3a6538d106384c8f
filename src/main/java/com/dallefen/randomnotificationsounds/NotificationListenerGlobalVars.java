/*
 * Holds one process-wide mutable list of strings shared through static access.
 */
package com.dallefen.randomnotificationsounds;

import java.util.LinkedList;
import java.util.List;

class NotificationListenerGlobalVars {
    public static List<String> recentCreatedSounds = new LinkedList<>();

}
