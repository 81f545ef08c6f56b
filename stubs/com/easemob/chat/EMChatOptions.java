/* Stand-in for the Easemob chat SDK's EMChatOptions (not served by any registry): chat settings kept in memory. */
package com.easemob.chat;

public class EMChatOptions {
    private boolean useSpeaker = true;

    public boolean getUseSpeaker() {
        return useSpeaker;
    }

    public void setUseSpeaker(boolean useSpeaker) {
        this.useSpeaker = useSpeaker;
    }
}
