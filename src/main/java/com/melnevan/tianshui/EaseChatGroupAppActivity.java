package com.melnevan.tianshui;

/**
 * Chat in a group (extras "chatType" 2 and "groupId", the chat group id) or with an app user
 * (extras "chatType" 1 and "userId", "hxid" + lower-cased user id): opened from the main map, the
 * conversation list, a friend's profile and an accepted help request. The chat screen serves both.
 */
public class EaseChatGroupAppActivity extends EaseChatActivity {
}
