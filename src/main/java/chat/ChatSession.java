/*
 * The activity's end of the chat: every event that the service broadcasts, and every note about
 * the service itself, goes to the UI page as a pushed message.
 */
package chat;

import com.projectmomus.android.HauptActivity;

public final class ChatSession {
    public final HauptActivity activity;

    public ChatSession(HauptActivity activity) {
        this.activity = activity;
    }

    public void onEvent(String name, String json) {
        activity.sendToWeb(name, json);
    }
}
