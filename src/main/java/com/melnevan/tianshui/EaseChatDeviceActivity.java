package com.melnevan.tianshui;

/**
 * Chat with a friend's watch: the main map's member bar and the conversation list open it for a
 * friend device (extras "chatType" 1 and "userId", the watch's chat id "hxid" + lower-cased device
 * id). The watch is a chat user like a person, so the chat screen serves it as it is; the name
 * shown is the device's name from the user cache.
 */
public class EaseChatDeviceActivity extends EaseChatActivity {
}
