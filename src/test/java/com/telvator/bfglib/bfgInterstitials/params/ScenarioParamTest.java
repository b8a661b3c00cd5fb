/*
 * Checks that Gson fills an interstitial scenario from JSON, that jsonIsValid accepts a
 * well-formed one and rejects each kind of broken field, and that the lookups and the image cache
 * on the parsed object work. It runs under Robolectric for Bitmap and does not extend SdkTestCase.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScenarioParamTest {
    /**
     * Two overlays, o1 with HDL and HDP assets and o2 with HDP only, and three transitions:
     * HARD_CLOSE, the SCENARIO_START into o1, and TRIGGER_PURCHASE with a sku and preventStart.
     */
    private static final String SCENARIO = "{\"id\":\"s1\",\"language\":\"en\",\"clientProperties\":{},"
            + "\"overlays\":[{\"id\":\"o1\",\"assets\":{\"HDL\":{\"backgroundImageURL\":\"l1.png\"},\"HDP\":{\"backgroundImageURL\":\"p1.png\"}}},"
            + "{\"id\":\"o2\",\"assets\":{\"HDP\":{\"backgroundImageURL\":\"p2.png\"}}}],"
            + "\"transitions\":[{\"id\":\"t0\",\"immutableId\":\"i0\",\"type\":\"HARD_CLOSE\"},"
            + "{\"id\":\"t1\",\"immutableId\":\"i1\",\"type\":\"SCENARIO_START\",\"toOverlayId\":\"o1\"},"
            + "{\"id\":\"t2\",\"immutableId\":\"i2\",\"type\":\"TRIGGER_PURCHASE\",\"sku\":{\"google\":\"coins\"},\"preventStart\":true}]}";

    private static bfgInterstitialScenarioParam parse(String json) {
        // Only @Expose fields are filled; any other field keeps its default.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, bfgInterstitialScenarioParam.class);
    }

    @Test
    public void aScenarioParsesValidatesAndFindsItsPieces() {
        bfgInterstitialScenarioParam scenario = parse(SCENARIO);
        assertTrue(scenario.jsonIsValid());
        // Assets follow overlay order, with HDL before HDP within an overlay, and o2's missing HDL
        // is skipped, giving l1, p1, p2.
        assertEquals(List.of("l1.png", "p1.png", "p2.png"), scenario.allAssets());
        assertEquals("t1", scenario.startTransition().id);
        assertEquals("o1", scenario.startTransition().toOverlayId);
        // transitionMap is keyed by id, one entry per transition.
        assertEquals(3, scenario.transitionMap().size());
        assertEquals("coins", scenario.transitionMap().get("t2").sku.google);
        assertTrue(scenario.transitionMap().get("t2").preventStart);
        // preventStart is false when the JSON leaves it out.
        assertFalse(scenario.transitionMap().get("t1").preventStart);
        assertEquals("p2.png", scenario.overlayMap().get("o2").assets.HDP.backgroundImageURL);

        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        scenario.cacheImage("l1.png", image);
        assertSame(image, scenario.getImage("l1.png"));
        // An image that was never cached gives null.
        assertNull(scenario.getImage("p1.png"));
    }

    @Test
    public void validationFailsOnUnknownTypesEmptyIdsAndMissingLists() {
        // Type names are matched case-sensitively.
        assertFalse(parse(SCENARIO.replace("HARD_CLOSE", "hard_close")).jsonIsValid());
        assertFalse(parse(SCENARIO.replace(",\"type\":\"SCENARIO_START\"", "")).jsonIsValid());
        assertFalse(parse(SCENARIO.replace("\"immutableId\":\"i2\"", "\"immutableId\":\"\"")).jsonIsValid());
        assertFalse(parse(SCENARIO.replace("{\"id\":\"o2\"", "{\"id\":\"\"")).jsonIsValid());
        assertFalse(parse(SCENARIO.replace("\"backgroundImageURL\":\"p2.png\"", "\"backgroundImageURL\":\"\"")).jsonIsValid());
        // Without overlays and clientProperties the scenario fails, even though its transition
        // list is present and empty.
        assertFalse(parse("{\"id\":\"s1\",\"language\":\"en\",\"transitions\":[]}").jsonIsValid());
        // Without a SCENARIO_START transition, startTransition gives null.
        assertNull(parse(SCENARIO.replace("SCENARIO_START", "REPUSH")).startTransition());
    }
}
