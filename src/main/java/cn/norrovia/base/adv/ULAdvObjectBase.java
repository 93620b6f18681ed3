/*
 * Base of each ad slot: it holds the slot's fixed keys, registers itself with ULAdvManager when
 * constructed, and tracks the preload and open state that subclasses drive. Loading goes through
 * preLoadAdv, which marks the slot as loading before calling the subclass's loadAdv. After a
 * failure, reLoadAdv schedules preLoadAdv again on the main thread. Its delay grows with the fail
 * count that ULAdvManager keeps for this advKey. Show and close requests arrive from ULAdvManager,
 * and skips go back out through advSkip.
 */
package cn.norrovia.base.adv;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import cn.norrovia.base.NorroViaManager;

/**
 * The base of every ad slot: its keys, init and preload state, and its messages to the game.
 */
public abstract class ULAdvObjectBase {
    /**
     * A failed load is retried after this delay for each failed load counted, at least once.
     */
    private static final long RELOAD_DELAY_MS = 10000;

    private final String arg;
    private final String advType;
    private final String advKey;
    private String statisticsAdvertiser;
    /**
     * ULAdvManager reads this flag to decide whether a show report reaches the game.
     */
    private boolean opened;
    private JsonObject showData;

    /**
     * While this is false, preLoadAdv does nothing.
     */
    protected boolean isInit;
    protected boolean initState;
    /**
     * 0 none yet, 1 ready, 2 loading, 3 last load failed.
     */
    protected int preLoadState;
    protected String onLoadFailMsg;

    public ULAdvObjectBase(String arg, String advType, String advKey) {
        this.arg = arg;
        this.advType = advType;
        this.advKey = advKey;
        // Registration runs before any subclass constructor body, so the manager can find this key
        // from then on.
        ULAdvManager.addAdvObject(this);
    }

    public String getArg() {
        return arg;
    }

    public String getAdvType() {
        return advType;
    }

    public String getAdvKey() {
        return advKey;
    }

    public String getStatisticsAdvertiser() {
        return statisticsAdvertiser;
    }

    public void setStatisticsAdvertiser(String statisticsAdvertiser) {
        this.statisticsAdvertiser = statisticsAdvertiser;
    }

    public void setPreLoadState(int preLoadState) {
        this.preLoadState = preLoadState;
    }

    public void preLoadAdv() {
        // Only a slot that is not yet initialised or is still loading is blocked; a slot in state
        // 1 or 3 loads again.
        if (!isInit || preLoadState == 2) {
            return;
        }
        // The state is set before loadAdv, so any further call made during the load sees 2 and
        // returns.
        preLoadState = 2;
        loadAdv();
    }

    public void reLoadAdv() {
        // Worked example: fail counts 0 and 1 both give 10000 ms, 2 gives 20000 ms and 3 gives
        // 30000 ms.
        long delay = RELOAD_DELAY_MS * Math.max(1, ULAdvManager.getAdvFailCount(advKey));
        // The task is posted to the main looper, so preLoadAdv runs on the UI thread whichever
        // thread called. Each call posts a task of its own.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                preLoadAdv();
            }
        }, delay);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public JsonObject getShowData() {
        return showData;
    }

    public void setShowData(JsonObject showData) {
        this.showData = showData;
    }

    public void dispatchFailMsgToMc(String event, String msg) {
        // The message carries only advKey and msg, without the advType, advertiser or showData
        // that advSkip adds.
        NorroViaManager.dispatchMsgToMc(event, new JsonObject().add("advKey", advKey).add("msg", msg));
    }

    /**
     * Tells the game that this show request is skipped, and why.
     */
    public void advSkip(JsonObject showData, String msg) {
        // Going through the manager adds the slot's type and advertiser to the message.
        ULAdvManager.advSkip(advKey, showData, msg);
    }

    protected abstract void initAdv();

    /**
     * In this class it is called only from preLoadAdv, after preLoadState has been set to 2.
     */
    protected abstract void loadAdv();

    /**
     * ULAdvManager calls this for a request whose advKey matches this slot.
     */
    public abstract void showAdv(JsonObject showData);

    public abstract void closeAdv(JsonValue data);

    public abstract void receiveInitState(boolean init);

    protected abstract void receiveSetVersion();

    protected abstract void receiveMainActivityCreate();

    public abstract String getMainClassName();

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract JsonObject onResultChannelInfo(JsonObject channelObject);

    public abstract String onJsonRpcCall(String arg);

    public abstract String onJsonAPI(String json);
}
