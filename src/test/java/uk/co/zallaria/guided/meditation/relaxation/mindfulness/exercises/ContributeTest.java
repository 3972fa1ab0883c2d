/*
 * Drives the contribution screen under Robolectric and checks its toasts, button labels, stored
 * preferences and the billing calls recorded in play. A test reaches the screen in one of two
 * ways: it finishes a lesson and answers Yes twice, or it opens the screen directly with an
 * intent. The helpers open and click call idle(500) after acting, before the caller asserts on
 * dialogs or toasts. The tests use the shared base for launch, tap, answer, dialog, await and
 * play. They also rely on the static tier readers of ContributeActivity, which read the
 * preferences that earlier steps saved.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.PreferenceHelper;

public class ContributeTest extends AppTestBase {

    /**
     * Builds the activity through setup with the given intent, so onCreate sees that intent's
     * data, such as FromSettings, then idles before returning it.
     */
    static ContributeActivity open(Intent intent) {
        ContributeActivity contribute = Robolectric.buildActivity(ContributeActivity.class, intent).setup().get();
        idle(500);
        return contribute;
    }

    /**
     * Calls the view's click handler directly, with no touch events, then idles so that any dialog
     * or toast it raises can be checked next.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    @Test
    public void contributeQuestionOpensTheScreenWhichARefusedPurchaseCloses() {
        // The finished lesson and two Yes answers make Sublime start ContributeActivity for a
        // result. Its intent is reused to build the screen, and Sublime is paused while the screen
        // is open.
        ActivityController<Sublime> controller = launch();
        Sublime sublime = controller.get();
        tap(sublime.mandala);
        PlayTest.playToEnd(sublime);
        answer(YES);
        answer(YES);
        ShadowActivity.IntentForResult started = shadowOf(sublime).getNextStartedActivityForResult();
        assertEquals(ContributeActivity.class.getName(), started.intent.getComponent().getClassName());
        controller.pause();
        ContributeActivity contribute = open(started.intent);

        // Back with no choice made must only toast and leave the screen open.
        contribute.onBackPressed();
        assertEquals("You must select a Contribution to continue.", ShadowToast.getTextOfLatestToast());
        assertFalse(contribute.isFinishing());

        // The med choice labels the button Subscribe at 3.99 a month. Each click on switch_compat
        // flips the label between Subscribe and Contribute, so two clicks bring it back.
        click(contribute, R.id.med);
        Button button = (Button) contribute.findViewById(R.id.contribute_btn);
        assertEquals("Subscribe", button.getText().toString());
        assertEquals("3.99 a month", ((TextView) contribute.findViewById(R.id.medLabel)).getText().toString());
        click(contribute, R.id.switch_compat);
        assertEquals("Contribute", button.getText().toString());
        click(contribute, R.id.switch_compat);
        assertEquals("Subscribe", button.getText().toString());

        // With play.subscriber left false, billing refuses the purchase, which toasts and finishes
        // the screen. The result code and intent are then handed to Sublime with receiveResult,
        // since the two built activities are not linked.
        button.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not complete purchase"));
        assertTrue("the refused purchase closes the screen", contribute.isFinishing());
        shadowOf(sublime).receiveResult(started.intent, shadowOf(contribute).getResultCode(), shadowOf(contribute).getResultIntent());
        // On resume, Sublime shows the next lesson, Immerse Breath, with the info view visible.
        controller.resume();
        idle(500);
        assertEquals("Next up:\nImmerse Breath", PlayTest.info(sublime));
        assertEquals(View.VISIBLE, sublime.findViewById(R.id.info).getVisibility());
    }

    @Test
    public void purchaseResultsAreRecorded() throws Exception {
        // Makes billing report support and one active 3.99_monthly subscription.
        play.subscriber = true;
        Sublime sublime = launch().get();
        // A hand-built result for request code 5001: the productId is stored as lastContribution
        // and the purchaseToken is consumed. The consume call is awaited rather than checked at
        // once, and is recorded as consume token1.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"9.99_oneoff\",\"purchaseToken\":\"token1\"}");
        sublime.onActivityResult(5001, Activity.RESULT_OK, bought);
        assertEquals("Thank you for your contribution!", ShadowToast.getTextOfLatestToast());
        assertEquals("9.99_oneoff", PreferenceHelper.getPreference(sublime, "lastContribution"));
        await(() -> !play.calls.isEmpty());
        assertEquals("[consume token1]", play.calls.toString());

        // A monthly SKU under request code 5002 thanks the user for subscribing. isSubscribed
        // reaches 3 once the subscription check has run again, the tier expected for 3.99_monthly.
        sublime.onActivityResult(5002, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"3.99_monthly\",\"purchaseToken\":\"token2\"}"));
        assertEquals("Thank you for subscribing!", ShadowToast.getTextOfLatestToast());
        await(() -> ContributeActivity.isSubscribed() > 0);
        assertEquals("the subscription is checked again", 3, ContributeActivity.isSubscribed());

        // A cancelled result with RESPONSE_CODE 1 only toasts; lastContribution keeps the earlier
        // 9.99_oneoff.
        sublime.onActivityResult(5001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("Possible problem with purchase: Cancelled by user. Check your subscription settings in Google Play.", ShadowToast.getTextOfLatestToast());
        assertEquals("9.99_oneoff", PreferenceHelper.getPreference(sublime, "lastContribution"));
    }

    @Test
    public void tiersAreReadFromTheirSkusAndASubscriptionComesFirst() {
        // With nothing stored, both readers give -1.
        Sublime sublime = launch().get();
        assertEquals(-1, ContributeActivity.isSubscribed());
        assertEquals(-1, ContributeActivity.getLastContribution());
        // Tiers are read from the stored SKU: 0.99_oneoff gives 1 and 19.99_monthly gives 5. While
        // a known subscription is stored, getLastContribution returns its tier rather than the
        // one-off tier.
        PreferenceHelper.setPreference(sublime, "lastContribution", "0.99_oneoff");
        assertEquals(1, ContributeActivity.getLastContribution());
        PreferenceHelper.setPreference(sublime, "hasSubscription", "19.99_monthly");
        assertEquals(5, ContributeActivity.isSubscribed());
        assertEquals(5, ContributeActivity.getLastContribution());
        // 5.00_monthly matches no tier, so isSubscribed gives -1 and getLastContribution goes back
        // to the one-off tier, 1.
        PreferenceHelper.setPreference(sublime, "hasSubscription", "5.00_monthly");
        assertEquals("an unknown tier", -1, ContributeActivity.isSubscribed());
        assertEquals(1, ContributeActivity.getLastContribution());
    }

    @Test
    public void cannotAffordAsksTwiceThenLeavesAReviewOrCloses() {
        launch();
        // A bare intent with no data, unlike the FromSettings case below.
        ContributeActivity contribute = open(new Intent());
        // The poor choice asks for confirmation. No unchecks the poor button so the user can
        // choose again.
        click(contribute, R.id.poor);
        assertEquals("Are you sure?", shadowOf(dialog()).getTitle().toString());
        answer(NO);
        assertFalse("thinking about it clears the choice", ((RadioButton) contribute.findViewById(R.id.poor)).isChecked());

        // Yes leads to a second dialog whose negative button, Ask me later, closes the screen.
        click(contribute, R.id.poor);
        answer(YES);
        assertEquals("No worries!", shadowOf(dialog()).getTitle().toString());
        assertEquals("Ask me later", dialog().getButton(NO).getText().toString());
        answer(NO);
        assertTrue(contribute.isFinishing());

        // On a fresh screen, Yes twice stores leftReview as true and starts a market link for this
        // package with reviewId=0 before finishing.
        contribute = open(new Intent());
        click(contribute, R.id.poor);
        answer(YES);
        answer(YES);
        assertEquals("true", PreferenceHelper.getPreference(contribute, "leftReview"));
        Intent review = shadowOf(contribute).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + Sublime.packageName + "&reviewId=0"), review.getData());
        assertTrue(contribute.isFinishing());
    }

    @Test
    public void subscriberChangingTierIsAskedThenReplaces() throws Exception {
        play.subscriber = true;
        launch();
        // Waits until the subscription has been read, so that the screen opened from settings
        // preselects med for the active 3.99_monthly.
        await(() -> ContributeActivity.isSubscribed() > 0);
        ContributeActivity contribute = open(new Intent().setData(Uri.parse("FromSettings")));
        assertTrue(((RadioButton) contribute.findViewById(R.id.med)).isChecked());
        // Changing to high asks first. Yes asks billing to replace the old SKU list [3.99_monthly]
        // with 9.99_monthly.
        click(contribute, R.id.high);
        assertEquals("Are you sure?", shadowOf(dialog()).getTitle().toString());
        answer(YES);
        assertEquals("[replace [3.99_monthly] with 9.99_monthly]", play.calls.toString());
    }
}
