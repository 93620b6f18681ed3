// Stand-in for the Xiaomi ad SDK, which is not served: only the members this module calls.
package com.xiaomi.ad.mediation.template;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

/**
 * Loads template ads for one slot id. Answers later on the main thread, as the SDK calls back.
 */
public class MMAdTemplate {
    public static final int ERROR_SLOT_ID = -100;

    private final Activity activity;
    private final String tagId;
    private Handler handler;

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }

    public MMAdTemplate(Activity activity, String tagId) {
        this.activity = activity;
        this.tagId = tagId;
    }

    public void onCreate() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void load(final MMAdConfig config, final TemplateAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tagId.trim().isEmpty()) {
                    listener.onTemplateAdLoadError(new MMAdError(ERROR_SLOT_ID, "empty slot id"));
                } else {
                    listener.onTemplateAdLoaded(Collections.singletonList(
                            new MMTemplateAd(activity, tagId, config.getTemplateContainer())));
                }
            }
        });
    }
}
