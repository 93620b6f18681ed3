/*
 * Drives the two Xiaomi slots that NorroViaActivity creates under Robolectric, and checks what the
 * game would see. Requests go in through ULAdvManager, just as the game sends them. Results are
 * read from two places: the ad views rendered into the slot containers, found by their "Ad <slot
 * id>" text, and the messages the activity's listener logs under NorroViaActivity.TAG.
 * MMAdTemplate answers loads through the main looper, so tests call idle before anything that
 * needs a finished load, or idleFor to move the clock forward.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.module.sdk.ULAdvXiaomiTemplateBanner;
import cn.norrovia.module.sdk.ULAdvXiaomiTemplateInter;

/**
 * Runs the ad slots as the start joins them, asking as the game asks and reading the messages
 * the start's listener logs.
 */
@RunWith(RobolectricTestRunner.class)
public class NorroViaActivityTest {
    /**
     * These are the advKeys as the game's requests name them: the slot class's simple name, an
     * underscore and the slot id.
     */
    private static final String BANNER_KEY = "ULAdvXiaomiTemplateBanner_" + NorroViaActivity.BANNER_SLOT_ID;
    private static final String INTER_KEY = "ULAdvXiaomiTemplateInter_" + NorroViaActivity.INTER_SLOT_ID;

    private ActivityController<NorroViaActivity> controller;
    private NorroViaActivity activity;

    @Before
    public void start() throws Exception {
        // The overlays are static and outlive one test's activity.
        for (Class<?> slot : new Class<?>[]{ULAdvXiaomiTemplateBanner.class, ULAdvXiaomiTemplateInter.class}) {
            Field root = slot.getDeclaredField("templateRoot");
            root.setAccessible(true);
            root.set(null, null);
        }
        // setup runs the activity from create through to visible, so onCreate has already made
        // both slots and given them their init state.
        controller = Robolectric.buildActivity(NorroViaActivity.class).setup();
        activity = controller.get();
        // Runs the loads those slots posted, so that both slots hold an ad before any test starts.
        idle();
    }

    @Test
    public void startShowsBannerAndInterstitialUntilDestroyed() {
        View bannerOverlay = overlay(show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID));
        View interOverlay = overlay(show(INTER_KEY, NorroViaActivity.INTER_SLOT_ID));
        assertEquals(2, messages("eventAdvShow").size());
        assertEquals(View.VISIBLE, bannerOverlay.getVisibility());
        assertEquals(View.VISIBLE, interOverlay.getVisibility());

        // Destroying the activity runs onDestroy, which disposes both slots.
        controller.pause().stop().destroy();
        assertEquals(View.GONE, bannerOverlay.getVisibility());
        assertEquals(View.GONE, interOverlay.getVisibility());
    }

    @Test
    public void bannerShowsAtTheBottomAndIsRefilledAfterClose() {
        ViewGroup adView = show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID);
        ViewGroup container = (ViewGroup) adView.getParent();
        RelativeLayout overlay = overlay(adView);
        assertEquals(activity.findViewById(android.R.id.content), overlay.getParent());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A transparent overlay that is not clickable lets touches outside the ad reach the views
        // beneath it.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) overlay.getBackground()).getColor());
        assertFalse(overlay.isClickable());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) container.getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(BANNER_KEY, messages("eventAdvShow").get(0).getString("advKey", null));

        // Child 1 is the Close button, which MMTemplateAd adds after the block and reports as a
        // dismissal.
        adView.getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(BANNER_KEY, messages("eventAdvClose").get(0).getString("advKey", null));

        // Lets the load posted after the close finish before the next show is asked for.
        idle();
        assertNotNull(show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(2, messages("eventAdvShow").size());
    }

    @Test
    public void bannerClickIsToldOncePerShownAdAndClosesIt() {
        for (int shown = 1; shown <= 2; shown++) {
            ViewGroup adView = show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID);
            RelativeLayout overlay = overlay(adView);
            // Child 0 is the ad block; it is clicked twice, but the click count must rise by only
            // one for each ad.
            adView.getChildAt(0).performClick();
            adView.getChildAt(0).performClick();
            assertEquals(shown, messages("eventAdvClick").size());
            assertEquals(View.GONE, overlay.getVisibility());
            assertFalse(messages("eventAdvClose").isEmpty());
            // Finishes the refill load so the next round has an ad to show.
            idle();
        }
    }

    @Test
    public void bannerClosedByTheGameAnswersTheRequest() {
        RelativeLayout overlay = overlay(show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID));
        // The extra scene field checks that the request comes back whole as the result's data.
        JsonObject request = request(BANNER_KEY).add("scene", "level end");
        ULAdvManager.closeAdv(request);
        assertEquals(View.GONE, overlay.getVisibility());
        JsonObject result = messages("eventCloseAdvResult").get(0);
        assertEquals(1, result.getInt("code", 0));
        assertEquals(request, result.get("data"));
        assertEquals(1, messages("eventAdvClose").size());

        // Closes of a banner that is already gone must not overfill its queue of four ads.
        for (int close = 0; close < 4; close++) {
            idle();
            ULAdvManager.closeAdv(request);
        }
        idle();
    }

    @Test
    public void interstitialShowsCentredOnADimmedOverlayAndPausesTheSound() {
        ViewGroup adView = show(INTER_KEY, NorroViaActivity.INTER_SLOT_ID);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((View) adView.getParent()).getLayoutParams();
        RelativeLayout overlay = overlay(adView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // An alpha of 0x66 is 102 out of 255, which is about 40 percent black.
        assertEquals(0x66000000, ((ColorDrawable) overlay.getBackground()).getColor());
        // A clickable overlay consumes touches, so the views behind the interstitial get none
        // while it is up.
        assertTrue(overlay.isClickable());
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        // getRule returns 0 for a rule that is not set.
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(1, messages("eventPauseSound").size());

        adView.getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(INTER_KEY, messages("eventAdvClose").get(0).getString("advKey", null));
    }

    @Test
    public void showsThatCannotBeServedAreSkippedWithTheirReason() {
        // Registers a new slot but never gives it an init state.
        new ULAdvXiaomiTemplateBanner("late");
        ULAdvManager.showAdv(request("ULAdvXiaomiTemplateBanner_late"));
        // Shows and then closes the interstitial, so the next request arrives before idle has run
        // any posted load.
        show(INTER_KEY, NorroViaActivity.INTER_SLOT_ID).getChildAt(1).performClick();
        ULAdvManager.showAdv(request(INTER_KEY));
        ViewGroup banner = show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID);
        ULAdvManager.showAdv(request(BANNER_KEY));
        // Closed while the load that the empty queue asked for is under way: no second load.
        banner.getChildAt(1).performClick();
        idle();
        show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID);
        ULAdvManager.showAdv(request(BANNER_KEY));
        ULAdvManager.showAdv(request("ULAdvXiaomiTemplateBanner_unknown"));

        // The reasons are listed in request order: the slot with no init state, the interstitial
        // asked again right after its close, the banner asked again while its ad is up, the banner
        // asked again after its refill, and the unknown key.
        assertEquals(List.of("adv not init", "adv is loading", "adv not ready", "adv not ready", "unknown advKey"),
                skipReasons());
        assertEquals(4, messages("eventShowXiaomiAdvCallBack").size());
        // There are three successful shows: the interstitial and the banner twice.
        assertEquals(3, messages("eventAdvShow").size());
    }

    @Test
    public void failedLoadIsCountedToldOnTheNextShowAndReloadedAfterTheDelay() {
        // A blank id is rejected by MMAdTemplate after trimming, so every load for this slot
        // fails.
        ULAdvXiaomiTemplateBanner blank = new ULAdvXiaomiTemplateBanner(" ");
        blank.receiveInitState(true);
        idle();
        assertEquals(1, ULAdvManager.getAdvFailCount(blank.getAdvKey()));

        // The reload delay is 10000 × max(1, 1) = 10 s, so nothing happens at 9 s and the second
        // failure comes at 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertEquals(1, ULAdvManager.getAdvFailCount(blank.getAdvKey()));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(2, ULAdvManager.getAdvFailCount(blank.getAdvKey()));
        // Two failures wait twice as long.
        shadowOf(Looper.getMainLooper()).idleFor(19, TimeUnit.SECONDS);
        // The second reload is due at 10 + 20 = 30 s, and only 29 s have passed so far.
        assertEquals(2, ULAdvManager.getAdvFailCount(blank.getAdvKey()));

        ULAdvManager.showAdv(request(blank.getAdvKey()));
        // The skip carries the last load's error as MMAdError's "code:message" text.
        assertEquals(List.of(MMAdTemplate.ERROR_SLOT_ID + ":empty slot id"), skipReasons());
        idle();
        // idle runs only tasks already due, and the timed reload is still a second away, so the
        // third failure comes from a load that the skipped show posted.
        assertEquals(3, ULAdvManager.getAdvFailCount(blank.getAdvKey()));
    }

    @Test
    public void failedRenderIsSkippedAndHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View bannerOverlay = content.getChildAt(0);
        // Removing the overlay takes the slot container off the window, and MMTemplateAd reports
        // that as onAdRenderFailed.
        content.removeAllViews();
        assertNull(show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID));
        assertEquals(List.of("onAdRenderFailed"), skipReasons());
        assertEquals(View.GONE, bannerOverlay.getVisibility());
        // As ULAdvManager requires, a failed render is never reported as a show.
        assertTrue(messages("eventAdvShow").isEmpty());
    }

    @Test
    public void expiredAdsAreSkippedAndHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // 31 minutes is past MMTemplateAd.EXPIRY_MS of 30 minutes since the ads loaded, so showAd
        // reports an error instead of rendering.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.MINUTES);
        assertNull(show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID));
        assertNull(show(INTER_KEY, NorroViaActivity.INTER_SLOT_ID));
        assertEquals(2, skipReasons().size());
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());
        assertTrue(messages("eventAdvShow").isEmpty());
    }

    @Test
    public void failedLoadWhileAdsAreQueuedLeavesTheSlotReady() throws Exception {
        ULAdvXiaomiTemplateBanner banner = new ULAdvXiaomiTemplateBanner("queued");
        banner.receiveInitState(true);
        idle();
        // Reaches the private listener so a load error can be fired by hand while the ad loaded at
        // setup is still queued.
        Field adListener = ULAdvXiaomiTemplateBanner.class.getDeclaredField("adListener");
        adListener.setAccessible(true);
        ((MMAdTemplate.TemplateAdListener) adListener.get(banner)).onTemplateAdLoadError(new MMAdError(-1, "no fill"));
        show(banner.getAdvKey(), "queued");
        assertEquals(1, messages("eventAdvShow").size());
    }

    @Test
    @Config(qualifiers = "land")
    public void slotsInLandscapeAreAsWideAsTheScreenIsHigh() {
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        for (ViewGroup adView : List.of(show(BANNER_KEY, NorroViaActivity.BANNER_SLOT_ID),
                show(INTER_KEY, NorroViaActivity.INTER_SLOT_ID))) {
            // In landscape, each container's width must equal the display height in pixels.
            assertEquals(screenHeight, ((View) adView.getParent()).getLayoutParams().width);
        }
    }

    private static void idle() {
        // Runs only tasks that are already due; delayed tasks need idleFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject request(String advKey) {
        return new JsonObject().add("advKey", advKey);
    }

    /** Asks for a show and returns the placeholder ad it put into the slot's container. */
    private ViewGroup show(String advKey, String slotId) {
        ULAdvManager.showAdv(request(advKey));
        // The search covers the whole decor view depth first, and the first match wins; null means
        // no ad was rendered.
        View block = find(activity.getWindow().getDecorView(), "Ad " + slotId);
        // The text's parent is the vertical LinearLayout that holds the block (child 0) and the
        // Close button (child 1).
        return block == null ? null : (ViewGroup) block.getParent();
    }

    private static RelativeLayout overlay(ViewGroup adView) {
        // Goes two levels up, from the ad view to the slot container and then to the overlay.
        return (RelativeLayout) adView.getParent().getParent();
    }

    private static View find(View view, String text) {
        // contentEquals is used because getText returns a CharSequence, which need not be a
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The data of each message of this event that the start's listener logged. */
    private static List<JsonObject> messages(String event) {
        List<JsonObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NorroViaActivity.TAG)) {
            // The trailing space keeps an event from matching a longer event name that starts with
            // it. The rest of the line is the JSON data that the listener appended.
            if (item.msg.startsWith(event + " ")) {
                found.add(Json.parse(item.msg.substring(event.length() + 1)).asObject());
            }
        }
        return found;
    }

    private static List<String> skipReasons() {
        List<String> reasons = new ArrayList<>();
        for (JsonObject skip : messages("eventAdvSkip")) {
            // Reasons come in log order, and a skip without msg adds null.
            reasons.add(skip.getString("msg", null));
        }
        return reasons;
    }
}
