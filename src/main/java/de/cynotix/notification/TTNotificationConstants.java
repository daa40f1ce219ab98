/*
 * Ids, user-visible names and descriptions of two notification channels: a background channel and
 * CHANNEL_ID, which TTNotificationManager posts to.
 */
package de.cynotix.notification;

/**
 * Constants for the local notification channels.
 */
public class TTNotificationConstants
{
	public static final String CHANNEL_BACK_ID = "tabtool";
	public static final String CHANNEL_BACK_NAME = "FieldKit Background Notification";
	public static final String CHANNEL_BACK_DESCRIPTION = "www.fieldkit.example";

	public static final String CHANNEL_ID = "tabtool.eon";
	public static final String CHANNEL_NAME = "FieldKit Northgrid Notification";
	public static final String CHANNEL_DESCRIPTION = "www.fieldkit.example";
}
