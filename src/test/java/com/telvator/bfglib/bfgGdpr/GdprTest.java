/*
 * Drives the policy consent flow from game start to the message sent to the game. Policies are
 * preset into settings in the form bfgconfig.json would give them, the game start asks for a
 * bfgGdprDialogHost activity, and the test builds that host from the recorded intent and clicks
 * its buttons. Other tests take the host through pause, recreation and destruction, and cover the
 * error dialog for policies that cannot be used, the finish flag, the age gate report and the
 * return codes of bfgGdprConfig for each policy rule. Answers land in the gdpr_policy_answers
 * setting, and completion reaches the game as onPoliciesCompleted.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestCase;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;
import com.telvator.bfgunityandroid.bfgAgeGateUnityWrapper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class GdprTest extends SdkTestCase {

    /**
     * Optional policies get a decline text and a checkbox control, and required ones get neither:
     * put with a null value removes the key, so declineButtonText is absent, and controls is an
     * empty array. Tests change single fields to break one rule at a time.
     */
    private static JSONObject policy(String id, boolean optional) throws Exception {
        return new JSONObject().put("id", id).put("title", "Title " + id).put("policyText", "Read <a href=\"https://example.com\">this</a>")
                .put("instructionText", "Choose").put("optInText", new JSONArray().put("Opt in"))
                .put("acceptButtonText", "Accept").put("declineButtonText", optional ? "Decline" : null)
                .put("controls", optional ? new JSONArray().put("checkbox") : new JSONArray())
                .put("config", new JSONObject().put("optional", optional).put("ageVerification", false));
    }

    /** Policies in settings before the game starts, as bfgconfig.json would hold them. */
    private static void presetPolicies(JSONObject... policies) throws Exception {
        // Settings are initialised first, so the list is in place before startGame reads it.
        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());
        Vector<Object> vector = new Vector<>();
        // Only one level is converted: an object value becomes a Hashtable and an array becomes a
        // Vector, while anything nested deeper stays a JSON type. Hashtable rejects null values,
        // and policy() leaves none.
        for (JSONObject p : policies) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (java.util.Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = p.get(key);
                if (value instanceof JSONObject) {
                    Hashtable<String, Object> inner = new Hashtable<>();
                    for (java.util.Iterator<String> k = ((JSONObject) value).keys(); k.hasNext(); ) {
                        String innerKey = k.next();
                        inner.put(innerKey, ((JSONObject) value).get(innerKey));
                    }
                    value = inner;
                } else if (value instanceof JSONArray) {
                    Vector<Object> list = new Vector<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).get(i));
                    value = list;
                }
                table.put(key, value);
            }
            vector.add(table);
        }
        bfgSettings.set("gdpr_policies", vector);
    }

    /** Starts the game, then the host activity that the manager asked for. */
    private static ActivityController<bfgGdprDialogHost> startGameAndHost() {
        startGame();
        // getNextStartedActivity takes the intent off the recorded list, so a second call returns
        // the next one or null.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(bfgGdprDialogHost.class.getName(), started.getComponent().getClassName());
        // Building the host from that intent gives it whatever extras the manager put there.
        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class, started).setup();
        idle();
        return host;
    }

    private static TextView view(ActivityController<bfgGdprDialogHost> host, int id) {
        return (TextView) host.get().findViewById(id);
    }

    @Test
    public void theManagerShowsUnansweredPoliciesOneByOneAndTellsTheListenerWhenDone() throws Exception {
        presetPolicies(policy("terms", false), policy("ads", true));
        ActivityController<bfgGdprDialogHost> host = startGameAndHost();
        assertEquals("Policy 1 of 2", view(host, R.id.gdpr_policy_number).getText().toString());
        assertEquals("Title terms", view(host, R.id.gdpr_policy_title).getText().toString());
        // The first policy is required, so its decline button is hidden.
        assertEquals(View.GONE, view(host, R.id.gdpr_policy_decline).getVisibility());

        view(host, R.id.gdpr_policy_accept).performClick();
        idle();
        assertEquals("Policy 2 of 2", view(host, R.id.gdpr_policy_number).getText().toString());
        assertEquals(View.VISIBLE, view(host, R.id.gdpr_policy_decline).getVisibility());
        // Nothing goes to the game while a policy is still unanswered.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        view(host, R.id.gdpr_policy_decline).performClick();
        idle();
        idle();
        // Declining the last policy finishes the host and sends one completion message; the accept
        // is stored as true and the decline as false.
        assertTrue(host.get().isFinishing());
        assertEquals(List.of("BFGUnityObject.onPoliciesCompleted()"), UnityPlayer.sentMessages);
        Hashtable<?, ?> answers = (Hashtable<?, ?>) bfgSettings.get("gdpr_policy_answers");
        assertEquals(true, answers.get("terms"));
        assertEquals(false, answers.get("ads"));

        // Answered policies are not offered again at the next start.
        bfgSettings.write();
        // resetProcess clears the statics, UnityPlayer.sentMessages included, while the written
        // settings file stays, as across a process restart; the single completion message then
        // comes without a host being started.
        resetProcess();
        startGame();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of("BFGUnityObject.onPoliciesCompleted()"), UnityPlayer.sentMessages);
    }

    @Test
    public void aGameStoppedUnderTheHostHearsOfTheCompletionWhenItStartsAgain() throws Exception {
        presetPolicies(policy("terms", false));
        ActivityController<BFGUnityPlayerNativeActivity> game = startGame();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class, started).create().start().resume();
        // With the game stopped while the host is up, answering the only policy sends nothing yet.
        game.pause().stop();
        idle();
        view(host, R.id.gdpr_policy_accept).performClick();
        idle();
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        host.pause();
        // The completion is sent when the game resumes, and a later restart of the game does not
        // send it again.
        game.restart().resume();
        idle();
        assertEquals(List.of("BFGUnityObject.onPoliciesCompleted()"), UnityPlayer.sentMessages);
        game.pause().stop().restart();
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void aRecreatedHostKeepsItsPolicyIndexAndIgnoresTheBackKey() throws Exception {
        presetPolicies(policy("terms", false), policy("ads", true));
        ActivityController<bfgGdprDialogHost> host = startGameAndHost();
        view(host, R.id.gdpr_policy_accept).performClick();
        idle();
        // recreate destroys and rebuilds the host, and the new instance still shows policy 2.
        host.recreate();
        idle();
        assertEquals("Policy 2 of 2", view(host, R.id.gdpr_policy_number).getText().toString());
        // The back key leaves the host open; answering the last policy is what finishes it.
        host.get().onBackPressed();
        assertFalse(host.get().isFinishing());
        view(host, R.id.gdpr_policy_accept).performClick();
        idle();
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void aDialogAddedWhilePausedShowsInTheHostRecreatedBeforeItResumes() throws Exception {
        presetPolicies(policy("terms", false));
        ActivityController<BFGUnityPlayerNativeActivity> game = startGame();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        game.pause();
        Bundle state = new Bundle();
        // A first host instance saves its state and is destroyed without ever resuming, while the
        // game is paused; a second instance created from that bundle still shows the policy.
        Robolectric.buildActivity(bfgGdprDialogHost.class, started).create().start().saveInstanceState(state).stop().destroy();
        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class, started).create(state).start().resume();
        idle();
        assertEquals("Title terms", view(host, R.id.gdpr_policy_title).getText().toString());
    }

    @Test
    public void aFlowCutShortIsOfferedAgainAtTheNextResumeButNotAfterAConfigurationChange() throws Exception {
        presetPolicies(policy("terms", false));
        ActivityController<bfgGdprDialogHost> host = startGameAndHost();
        // Reporting the host destroyed with true, while it still exists, means the next resume
        // starts no new host.
        bfgGdprManager.onDialogHostDestroyed(true);
        com.telvator.bfglib.NSNotificationCenter.defaultCenter().postNotification(
                com.telvator.bfglib.NSNotification.notificationWithName("bfg_app_resume", null), 0);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once the host really goes through destroy, the next resume starts a host again, and
        // SHOW_POLICIES_FLAG still lists the one unanswered policy.
        host.pause().stop().destroy();
        com.telvator.bfglib.NSNotificationCenter.defaultCenter().postNotification(
                com.telvator.bfglib.NSNotification.notificationWithName("bfg_app_resume", null), 0);
        idle();
        assertEquals(bfgGdprDialogHost.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ((Vector<?>) bfgSettings.get(bfgGdprDialogHost.SHOW_POLICIES_FLAG)).size());
    }

    @Test
    public void aDuplicatePolicyGivesTheErrorDialogWhoseButtonFinishesTheHost() throws Exception {
        // Two policies share the id terms; the error dialog names that id and its button finishes
        // the host.
        presetPolicies(policy("terms", false), policy("terms", false));
        ActivityController<bfgGdprDialogHost> host = startGameAndHost();
        assertTrue(view(host, R.id.gdpr_error_message).getText().toString().contains("terms"));
        host.get().findViewById(R.id.gdpr_error_button).performClick();
        idle();
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void aPolicyWithoutConfigOptionalGivesTheErrorDialog() throws Exception {
        JSONObject withoutOptional = policy("ads", false);
        // Without config.optional the policy cannot be read, so the host shows the error and never
        // inflates the policy view, which is why there is no accept button.
        withoutOptional.getJSONObject("config").remove("optional");
        presetPolicies(policy("terms", false), withoutOptional);
        ActivityController<bfgGdprDialogHost> host = startGameAndHost();
        assertTrue(view(host, R.id.gdpr_error_message).getText().toString().contains("could not be read"));
        assertNull(host.get().findViewById(R.id.gdpr_policy_accept));
    }

    @Test
    public void theFinishFlagClosesANewHostAtOnce() {
        startGame();
        // Set after start, so the next host to be created sees it.
        bfgSettings.set(bfgGdprDialogHost.FINISH_DIALOG_FLAG, true);
        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class).create();
        assertTrue(host.get().isFinishing());
        // getBoolean's default is true, so false here proves that the host stored false for the
        // flag.
        assertFalse(bfgSettings.getBoolean(bfgGdprDialogHost.FINISH_DIALOG_FLAG, true));
    }

    @Test
    public void theAgeGateKeepsTheAnswerAndReportsIt() throws Exception {
        startGame();
        // false is stored as given; the age gate event reaches the eventQueue setting with the
        // answer written as 0, and waitFor polls until it appears.
        bfgAgeGateUnityWrapper.ageRequirementHasBeenMet(false);
        assertEquals(false, bfgSettings.get("ageRequirementMet"));
        waitFor(() -> bfgSettings.getString("eventQueue", "").contains("\"eventName\":\"ageGate\",\"eventData\":{\"ageRequirementMet\":0}"));
    }

    @Test
    public void configCodesFollowThePolicyRules() throws Exception {
        // The same config object is reused; each setValuesFromJson call returns the code for the
        // array it is given.
        bfgGdprConfig config = new bfgGdprConfig();
        assertEquals(bfgGdprConfig.OK, config.setValuesFromJson(new JSONArray().put(policy("a", true)).put(policy("b", false))));
        assertTrue(config.isValid());
        assertEquals(2, config.getPolicyConfigs().size());
        // The anchor in the policy HTML becomes a URLSpan holding its address.
        assertEquals("https://example.com", ((android.text.style.URLSpan[]) config.getPolicyConfigs().get(0).spannedPolicyText
                .getSpans(0, 100, android.text.style.URLSpan.class))[0].getURL());

        // Text that is not valid JSON gives a config that is not valid.
        assertFalse(new bfgGdprConfig("[{").isValid());
        // An array element that is not an object gives INVALID, while objects that break a policy
        // rule give UNCONFORMING.
        assertEquals(bfgGdprConfig.INVALID, config.setValuesFromJson(new JSONArray().put("not an object")));
        // An optional policy needs controls, and a required one must not have a decline text.
        assertEquals(bfgGdprConfig.UNCONFORMING, config.setValuesFromJson(new JSONArray().put(policy("a", true).put("controls", new JSONArray()))));
        assertEquals(bfgGdprConfig.UNCONFORMING, config.setValuesFromJson(new JSONArray().put(policy("a", false).put("declineButtonText", "No"))));
        JSONObject ageWithoutText = policy("a", false);
        // Age verification with a minimal age also needs minimalAgeVerificationText; put changes
        // the same object, so the next check passes once the text is added.
        ageWithoutText.getJSONObject("config").put("ageVerification", true).put("minimalAge", 16);
        assertEquals(bfgGdprConfig.UNCONFORMING, config.setValuesFromJson(new JSONArray().put(ageWithoutText)));
        assertEquals(bfgGdprConfig.OK, config.setValuesFromJson(new JSONArray().put(ageWithoutText.put("minimalAgeVerificationText", "16+"))));

        // Duplicate ids are UNCONFORMING and leave the config not valid;
        // getDuplicatePolicyId(true) returns the repeated id, while false returns null.
        assertEquals(bfgGdprConfig.UNCONFORMING, config.setValuesFromJson(new JSONArray().put(policy("a", true)).put(policy("a", true))));
        assertFalse(config.isValid());
        assertEquals("a", config.getDuplicatePolicyId(true));
        assertNull(config.getDuplicatePolicyId(false));
    }
}
