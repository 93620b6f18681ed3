/*
 * Routes the game's show and close requests to the ad objects registered under each advKey, and
 * turns the objects' reports into messages sent through NorroViaManager.dispatchMsgToMc. Each
 * ULAdvObjectBase registers itself from its constructor, so its key can be looked up from then on.
 * A request for a key with no object is answered at once with an eventAdvSkip whose msg is
 * "unknown advKey". Every message body is built by advMsg from the key and the request's showData.
 * Per-key failure counts are also kept here, and ULAdvObjectBase reads them to space out its
 * reloads.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

import cn.norrovia.base.NorroViaManager;

/**
 * Keeps every ad object by its advKey, takes the game's show and close requests and turns the
 * objects' lifecycle reports into messages to the game.
 */
public class ULAdvManager {

    public enum typeExp {
        banner, inter
    }

    private static final Map<String, ULAdvObjectBase> advObjects = new HashMap<>();
    /**
     * Only addAdvFailCount writes to this map, so a key's count only grows for the life of the
     * process.
     */
    private static final Map<String, Integer> advFailCounts = new HashMap<>();

    static void addAdvObject(ULAdvObjectBase advObject) {
        // HashMap.put replaces any earlier object with the same advKey, so requests for that key
        // go only to the newest object.
        advObjects.put(advObject.getAdvKey(), advObject);
    }

    public static void showAdv(JsonObject data) {
        String advKey = data.getString("advKey", "");
        ULAdvObjectBase advObject = advObjects.get(advKey);
        if (advObject == null) {
            advSkip(advKey, data, "unknown advKey");
        } else {
            // The whole request is passed on as showData, so any fields besides advKey travel with
            // it.
            advObject.showAdv(data);
        }
    }

    public static void closeAdv(JsonValue data) {
        // The value must hold a JSON object, because minimal-json's asObject throws for any other
        // kind of value.
        JsonObject request = data.asObject();
        String advKey = request.getString("advKey", "");
        ULAdvObjectBase advObject = advObjects.get(advKey);
        if (advObject == null) {
            advSkip(advKey, request, "unknown advKey");
        } else {
            // The object gets the original JsonValue, which responseCloseAdvResult can then return
            // to the game unchanged.
            advObject.closeAdv(data);
        }
    }

    /**
     * Reported only while the object is opened: a show whose ad failed to render has already been
     * told to the game as a skip.
     */
    public static void onAdvObjectLifeCycleShow(String advKey, String msg, JsonObject info, JsonObject showData) {
        ULAdvObjectBase advObject = advObjects.get(advKey);
        // Nothing is sent for an unregistered key or for an object that is not opened.
        if (advObject != null && advObject.isOpened()) {
            NorroViaManager.dispatchMsgToMc("eventAdvShow", advMsg(advKey, showData).add("msg", msg));
        }
    }

    public static void onAdvObjectLifeCycleClick(String advKey, String msg, JsonObject info, JsonObject showData) {
        // Unlike the show report, a click is sent without checking whether the object is opened.
        NorroViaManager.dispatchMsgToMc("eventAdvClick", advMsg(advKey, showData).add("msg", msg));
    }

    /**
     * Also the game's cue to resume the sound that pauseSound paused.
     */
    public static void onAdvObjectLifeCycleClose(String advKey, JsonObject showData) {
        NorroViaManager.dispatchMsgToMc("eventAdvClose", advMsg(advKey, showData));
    }

    public static void responseCloseAdvResult(JsonValue data, int code, String msg) {
        // The request data is returned as it came, so the game can match this result to its own
        // close request.
        NorroViaManager.dispatchMsgToMc("eventCloseAdvResult",
                new JsonObject().add("code", code).add("msg", msg).add("data", data));
    }

    public static void pauseSound() {
        NorroViaManager.dispatchMsgToMc("eventPauseSound", new JsonObject());
    }

    static void advSkip(String advKey, JsonObject showData, String msg) {
        NorroViaManager.dispatchMsgToMc("eventAdvSkip", advMsg(advKey, showData).add("msg", msg));
    }

    public static void addAdvFailCount(String advKey) {
        // An unseen key counts from 0, so its first failure stores 1.
        advFailCounts.put(advKey, getAdvFailCount(advKey) + 1);
    }

    public static int getAdvFailCount(String advKey) {
        Integer count = advFailCounts.get(advKey);
        return count == null ? 0 : count;
    }

    private static JsonObject advMsg(String advKey, JsonObject showData) {
        JsonObject advMsg = new JsonObject().add("advKey", advKey);
        ULAdvObjectBase advObject = advObjects.get(advKey);
        // Keys with no registered object get only advKey, plus showData if there is any.
        if (advObject != null) {
            advMsg.add("advType", advObject.getAdvType()).add("advertiser", advObject.getStatisticsAdvertiser());
        }
        if (showData != null) {
            advMsg.add("showData", showData);
        }
        return advMsg;
    }
}
