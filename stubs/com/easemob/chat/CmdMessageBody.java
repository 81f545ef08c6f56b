/* Stand-in for the Easemob chat SDK's CmdMessageBody (not served by any registry): a pass-through (command) message's action. */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "cmd:\"" + action + "\"";
    }
}
