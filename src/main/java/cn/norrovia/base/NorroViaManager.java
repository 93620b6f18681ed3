package cn.norrovia.base;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;

/**
 * Holds the game activity and the SDK's message channel to the game.
 */
public class NorroViaManager {

    /**
     * Set by the game to receive every message the SDK sends it.
     */
    public interface MessageListener {
        void onMessage(String event, JsonObject data);
    }

    private static Activity gameActivity;
    private static MessageListener messageListener;

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void setGameActivity(Activity activity) {
        gameActivity = activity;
    }

    public static void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public static void dispatchMsgToMc(String event, JsonObject data) {
        if (messageListener != null) {
            messageListener.onMessage(event, data);
        }
    }
}
