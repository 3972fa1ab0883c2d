/*
 * Shows a contribution chooser and moves it through three display states: INIT before any choice,
 * then SCHEDULE (monthly) or ONE_OFF. Checking a level radio records its index in lastSelection
 * and may advance contribState; updateDisplay then rewrites texts, visibility and checks from
 * contribState and lastSelection. The action button starts a subscription or a single purchase
 * through inherited billing calls. Stored preferences give the current subscription level.
 * Confirmation dialogs report back through alertClick, keyed by the action string kept in
 * lastAction, and static fields let statUpdateDisplay redraw the live instance from outside.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.ItemView;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.PreferenceHelper;

public class ContributeActivity extends BillingActivity implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    ImageButton backButton;
    TextView contribute1;
    TextView contribute1a;
    TextView contribute2;
    TextView contributeEnd;
    LinearLayout mainLayout;
    /**
     * Action string of the dialog now showing; alertClick uses it when called with a null thing,
     * which marks a cancel, and then clears it.
     */
    String lastAction = null;
    /**
     * When false, onBackPressed shows a toast instead of leaving, onBackClick does nothing and
     * updateDisplay hides the back button; static, so it keeps its value across instances.
     */
    public static boolean hasBack = true;
    /**
     * Current display state, one of INIT, SCHEDULE or ONE_OFF; static, and set again in onCreate
     * on every launch.
     */
    static int contribState = 1;
    /**
     * True only when the launching intent's data string is "FromSettings"; it changes how
     * setState, the switch and leaving INIT behave.
     */
    public static boolean fromSettings = false;
    /**
     * Set to the newest activity in onCreate so statUpdateDisplay can reach it.
     */
    public static ContributeActivity instance;
    Button contributeButton;
    FrameLayout master;
    Handler mHandler = new Handler();
    /**
     * Delay in milliseconds before onBackClick finishes the activity.
     */
    long closeWait = 300L;

    /**
     * Index into radios of the checked level, or UNSET; because radios holds poor, vlow, low, med,
     * high, vhigh in that order, the index equals the matching level constant.
     */
    static int lastSelection = -1;

    /**
     * Level constants; POOR through VHIGH double as positions in radios, so the add order in grab
     * must stay aligned with them.
     */
    static final int UNSET = -1;
    static final int POOR = 0;
    static final int VLOW = 1;
    static final int LOW = 2;
    static final int MED = 3;
    static final int HIGH = 4;
    static final int VHIGH = 5;

    /**
     * States read by the switch in updateDisplay, onButtonClick and onSwitchClick.
     */
    public static final int INIT = 1;
    public static final int SCHEDULE = 2;
    public static final int ONE_OFF = 3;


    /**
     * Maps a stored product string to a level by its price prefix, e.g. "3.99…" gives MED (3) and
     * an unmatched string gives UNSET; sub must be non-null since startsWith is called on it
     * directly.
     */
    private static int getIntFromSku(String sub) {
        return sub.startsWith("19.99") ? VHIGH : sub.startsWith("9.99") ? HIGH : sub.startsWith("3.99") ? MED : sub.startsWith("1.99") ? LOW : sub.startsWith("0.99") ? VLOW : UNSET;
    }


    /**
     * Reads the hasSubscription preference and returns its level, or UNSET when it is null or
     * "DEFAULT_VALUE"; callers treat any result above 0 as subscribed at that level.
     */
    public static int isSubscribed() {
        String sub = PreferenceHelper.getPreference(Sublime.instance, "hasSubscription");
        return sub != null && !"DEFAULT_VALUE".equals(sub) ? getIntFromSku(sub) : UNSET;
    }

    public static boolean contributedRecently() {
        return isSubscribed() > 0;
    }

    /**
     * Prefers the subscription level, and only when that is UNSET or POOR falls back to the level
     * of the stored lastContribution string.
     */
    public static int getLastContribution() {
        int i = isSubscribed();
        if (i <= 0) {
            String last = PreferenceHelper.getPreference(Sublime.instance, "lastContribution");
            i = getIntFromSku(last);
        }
        return i;
    }

    public static int getLastSelection() {
        return lastSelection;
    }





    /**
     * Toggles the locked flag of an ItemView's item; other views are ignored, and returning true
     * consumes the long click either way.
     */
    public boolean onLongClick(View v) {
        MLog.info("Long click on " + v);
        if (v instanceof ItemView) {
            ItemView iv = (ItemView) v;
            Item item = iv.getItem();
            MLog.info("Locked: " + item.isLocked());
            item.setLocked(!item.isLocked());
        }
        return true;
    }

    /**
     * Filled in grab with poor first, so each button's index is its level constant.
     */
    ArrayList<RadioButton> radios = new ArrayList<RadioButton>();
    /**
     * Per-level monthly texts, made visible only in SCHEDULE.
     */
    ArrayList<TextView> monthlies = new ArrayList<TextView>();
    ArrayList<TextView> labels = new ArrayList<TextView>();
    RadioButton vlow;
    RadioButton low;
    RadioButton med;
    RadioButton high;
    RadioButton vhigh;
    RadioButton poor;
    ScrollView sv;
    LinearLayout handLayout;

    View swLayout;
    TextView highMonthly;
    TextView vlowMonthly;
    TextView lowMonthly;
    TextView medMonthly;
    TextView vhighMonthly;

    TextView vlowLabel;
    TextView lowLabel;
    TextView medLabel;
    TextView highLabel;
    TextView vhighLabel;
    TextView poorLabel;
    View poorLayout;
    TextView swMonthlyLabel;
    TextView swOneOffLabel;

    SwitchCompat sw;

    /**
     * Layout shared by SCHEDULE and ONE_OFF: every level radio except poor plus the
     * monthly/one-off switch, with the intro texts and the poor option hidden.
     */
    private void finishStage2() {
        for (RadioButton button : radios) {
            if (button == poor) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        swLayout.setVisibility(View.VISIBLE);
        poorLabel.setVisibility(View.GONE);
        contribute1.setVisibility(View.GONE);
        contribute1a.setVisibility(View.GONE);
        handLayout.setVisibility(View.GONE);
        contribute2.setVisibility(View.GONE);
        poorLayout.setVisibility(View.GONE);
    }

    public void onBackPressed() {
        MLog.info("Back pressed " + hasBack);
        if (hasBack) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "You must select a Contribution to continue.", Toast.LENGTH_LONG).show();
            MLog.info("ENd back pressed");
        }
    }

    public void updateDisplay() {
        updateDisplay(false);
    }

    /**
     * Reloads contribState and lastSelection from preferences only when launched from settings and
     * setState is true, as statUpdateDisplay asks; then syncs the back button, checks just the
     * radio at lastSelection and applies the texts of the current state.
     */
    public void updateDisplay(boolean setState) {
        if (fromSettings && setState) {
            setState();
        }
        if (!hasBack) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        // With lastSelection UNSET (-1) no index matches and every radio is unchecked; a
        // setChecked that changes a button re-enters onCheckedChanged, which records that same
        // index again.
        for (int i = 0; i < radios.size(); i++) {
            RadioButton button = radios.get(i);
            if (i == getLastSelection()) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }


        switch (contribState) {
            // First stage: all six radios including poor, intro texts, plain labels, no monthly
            // prices, no action button and no switch; picking a level leaves this state in
            // onCheckedChanged.
            case INIT:
                for (RadioButton button : radios) {
                    button.setVisibility(View.VISIBLE);
                }
                contribute1.setText(getResources().getText(R.string.contribute1));
                contribute1a.setText(getResources().getText(R.string.contribute1a));
                contribute2.setText(getResources().getText(R.string.contribute2));
                contribute1.setVisibility(View.VISIBLE);
                contribute1a.setVisibility(View.VISIBLE);
                handLayout.setVisibility(View.VISIBLE);
                contribute2.setVisibility(View.VISIBLE);
                contributeEnd.setText(getResources().getText(R.string.contribute_end));
                for (TextView monthly :
                        monthlies) {
                    monthly.setVisibility(View.GONE);
                }
                vlowLabel.setText(getResources().getText(R.string.vlow));
                lowLabel.setText(getResources().getText(R.string.low));
                medLabel.setText(getResources().getText(R.string.med));
                highLabel.setText(getResources().getText(R.string.high));
                vhighLabel.setText(getResources().getText(R.string.vhigh));
                poorLabel.setVisibility(View.VISIBLE);
                poorLayout.setVisibility(View.VISIBLE);
                contributeButton.setVisibility(View.GONE);
                swLayout.setVisibility(View.GONE);

                break;


            case SCHEDULE:
                //contribute = monthly
                contributeEnd.setText(getResources().getText(R.string.sched_month));
                for (TextView monthly : monthlies) {
                    monthly.setVisibility(View.VISIBLE);
                }
                vlowLabel.setText(getResources().getText(R.string.vlow_monthly));
                lowLabel.setText(getResources().getText(R.string.low_monthly));
                medLabel.setText(getResources().getText(R.string.med_monthly));
                highLabel.setText(getResources().getText(R.string.high_monthly));
                vhighLabel.setText(getResources().getText(R.string.vhigh_monthly));

                // Offers Subscribe only to a non-subscriber; an existing subscriber gets the
                // subscribed text and no button.
                if (isSubscribed() <= 0) {
                    contributeButton.setText("Subscribe");
                    contributeButton.setVisibility(View.VISIBLE);
                    contributeEnd.setText(getResources().getText(R.string.sched_month));
                } else {
                    contributeButton.setVisibility(View.GONE);
                    contributeEnd.setText(getResources().getText(R.string.sched_subscribed));
                }
                // If this changes the switch, its listener runs onSwitchClick, which with the
                // switch on sets SCHEDULE and redraws once more; the second pass leaves the switch
                // as it is, so the chain stops.
                sw.setChecked(true);
                // The bold label marks the active side of the switch, and the other side is reset
                // to normal.
                swMonthlyLabel.setTypeface(Typeface.create(swMonthlyLabel.getTypeface(), Typeface.BOLD));
                swOneOffLabel.setTypeface(Typeface.create(swOneOffLabel.getTypeface(), Typeface.NORMAL));
                swMonthlyLabel.invalidate();
                swOneOffLabel.invalidate();
                finishStage2();
                break;


            // One-off stage: plain labels without monthly prices and a Contribute button that
            // leads to a one-off purchase in onButtonClick.
            case ONE_OFF:
                //contribute = one-off
                contributeEnd.setText(getResources().getText(R.string.sched_oneoff));
                vlowLabel.setText(getResources().getText(R.string.vlow));
                lowLabel.setText(getResources().getText(R.string.low));
                medLabel.setText(getResources().getText(R.string.med));
                highLabel.setText(getResources().getText(R.string.high));
                vhighLabel.setText(getResources().getText(R.string.vhigh));

                for (TextView monthly : monthlies) {
                    monthly.setVisibility(View.GONE);
                }

                contributeButton.setText("Contribute");
                contributeButton.setVisibility(View.VISIBLE);
                swMonthlyLabel.setTypeface(Typeface.create(swMonthlyLabel.getTypeface(), Typeface.NORMAL));
                swOneOffLabel.setTypeface(Typeface.create(swOneOffLabel.getTypeface(), Typeface.BOLD));
                swMonthlyLabel.invalidate();
                swOneOffLabel.invalidate();
                sw.setChecked(false);
                finishStage2();
                break;
        }
    }

    public void onResume() {
        super.onResume();
        checkSubs();
    }

    /**
     * Static entry for code holding no activity reference; posting to sw's queue runs the redraw
     * on the UI thread, and passing true lets a settings launch reload its state; nothing happens
     * until grab has set sw.
     */
    public static void statUpdateDisplay() {
        MLog.info("Instance is " + instance);
        if (instance != null && instance.sw != null) {
            instance.sw.post(new Runnable() {
                @Override
                public void run() {
                    instance.updateDisplay(true);
                }
            });
        }
    }

    /**
     * In SCHEDULE the button subscribes; in any other state it buys once; both use the current
     * selection and then redraw.
     */
    public void onButtonClick(View view) {
        switch (contribState) {
            case SCHEDULE:
                //subscribe
                subscribe();
                updateDisplay();
                break;
            default:
                contribute();
                updateDisplay();
                break;
        }
    }

    /**
     * No known contribution means INIT with nothing selected; any known one means SCHEDULE, and a
     * subscriber's level then becomes the selection, e.g. hasSubscription "9.99…" selects HIGH
     * (4); back is always re-enabled.
     */
    private void setState() {
        hasBack = true;
        if (getLastContribution() == UNSET) {
            lastSelection = UNSET;
            contribState = INIT;
        } else {
            contribState = SCHEDULE;
        }
        if (isSubscribed() > 0) {
            lastSelection = isSubscribed();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent intent = getIntent();
        MLog.info("Contribute intent " + intent + " " + intent.getData() + " " + intent.getDataString());
        // Any launch whose data string is not "FromSettings" starts fresh at INIT with nothing
        // selected; hasBack is turned on here only for subscribers and otherwise keeps its static
        // value.
        if (intent == null || intent.getDataString() == null || !"FromSettings".equals(intent.getDataString())) {
            contribState = INIT;
            lastSelection = UNSET;
            fromSettings = false;
            if (isSubscribed() > 0) {
                hasBack = true;
            }
        } else {
            MLog.info("Contribute launched from settings " + isSubscribed() + " " + getLastContribution() + " " + getLastSelection());
            fromSettings = true;
            setState();
        }
        // The layout must be set before grab looks up views, and grab ends with updateDisplay, so
        // the state above has to be settled first.
        setContentView(R.layout.activity_contribute);
        grab();
    }

    /**
     * Looks up every view, fills the radios, labels and monthlies lists, attaches this activity as
     * listener, then draws the initial state.
     */
    public void grab() {
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        findViewById(R.id.contribute).setOnClickListener(this);

        vlow = (RadioButton) findViewById(R.id.vlow);
        low = (RadioButton) findViewById(R.id.low);
        med = (RadioButton) findViewById(R.id.med);
        high = (RadioButton) findViewById(R.id.high);
        vhigh = (RadioButton) findViewById(R.id.vhigh);
        poor = (RadioButton) findViewById(R.id.poor);
        // This order sets each button's index, poor 0 through vhigh 5, matching the level
        // constants.
        radios.add(poor);
        radios.add(vlow);
        radios.add(low);
        radios.add(med);
        radios.add(high);
        radios.add(vhigh);
        sv = (ScrollView) findViewById(R.id.scrl);

        vlowLabel = (TextView) findViewById(R.id.vlowLabel);
        lowLabel = (TextView) findViewById(R.id.lowLabel);
        medLabel = (TextView) findViewById(R.id.medLabel);
        highLabel = (TextView) findViewById(R.id.highLabel);
        vhighLabel = (TextView) findViewById(R.id.vhighLabel);
        poorLabel = (TextView) findViewById(R.id.poorLabel);
        labels.add(vlowLabel);
        labels.add(lowLabel);
        labels.add(medLabel);
        labels.add(highLabel);
        labels.add(vhighLabel);
        labels.add(poorLabel);


        vlowMonthly = (TextView) findViewById(R.id.vlow_monthly);
        lowMonthly = (TextView) findViewById(R.id.low_monthly);
        medMonthly = (TextView) findViewById(R.id.med_monthly);
        highMonthly = (TextView) findViewById(R.id.high_monthly);
        vhighMonthly = (TextView) findViewById(R.id.vhigh_monthly);
        monthlies.add(vlowMonthly);
        monthlies.add(lowMonthly);
        monthlies.add(medMonthly);
        monthlies.add(highMonthly);
        monthlies.add(vhighMonthly);

        // Both the radios and the switch below share onCheckedChanged, which tells them apart by
        // comparing with sw.
        vlow.setOnCheckedChangeListener(this);
        low.setOnCheckedChangeListener(this);
        med.setOnCheckedChangeListener(this);
        high.setOnCheckedChangeListener(this);
        vhigh.setOnCheckedChangeListener(this);
        poor.setOnCheckedChangeListener(this);


        contribute1 = (TextView) findViewById(R.id.contribute1);
        contribute1a = (TextView) findViewById(R.id.contribute1a);
        handLayout = (LinearLayout) findViewById(R.id.handLayout);
        contribute2 = (TextView) findViewById(R.id.contribute2);
        contributeEnd = (TextView) findViewById(R.id.contribute_end);

        poorLayout = findViewById(R.id.poorLayout);

        contributeButton = (Button) findViewById(R.id.contribute_btn);
        contributeButton.setOnClickListener(this);

        sw = (SwitchCompat) findViewById(R.id.switch_compat);
        sw.setOnCheckedChangeListener(this);

        swLayout = findViewById(R.id.swLayout);
        swMonthlyLabel = (TextView) findViewById(R.id.swMonthlyLabel);
        swOneOffLabel = (TextView) findViewById(R.id.swOneOffLabel);
        master = (FrameLayout) findViewById(R.id.contributeMaster);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        if (Build.VERSION.SDK_INT >= 16) {
            LayoutTransition lt = new LayoutTransition();
            lt.enableTransitionType(LayoutTransition.CHANGING);
            lt.enableTransitionType(LayoutTransition.APPEARING);
            lt.enableTransitionType(LayoutTransition.DISAPPEARING);
            lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            mainLayout.setLayoutTransition(new LayoutTransition());
        }
        // Applies the state chosen in onCreate to the views just found.
        updateDisplay();

    }

    /**
     * The back button and the contribute view both close the screen; only contribute_btn starts a
     * purchase.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
            case R.id.contribute:
                onBackClick(v);
                break;
            case R.id.contribute_btn:
                onButtonClick(v);
                break;
            default:
                MLog.error("On click called for unknown view " + v.getId() + " " + v);
        }
    }

    /**
     * Finishes the activity closeWait (300 ms) after the click, and only while hasBack is true.
     */
    public void onBackClick(View v) {
        MLog.info("Back clicked.");
        if (hasBack) {
            Runnable hider = new Runnable() {
                @Override
                public void run() {
                    finish();

                }
            };
            mHandler.postDelayed(hider, closeWait);
        }
    }

    public void onPause() {
        // Stores the pause time in Sublime.transTimeout before the superclass pause runs.
        Sublime.transTimeout = System.currentTimeMillis();
        super.onPause();
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        MLog.info("Button " + compoundButton + " isChecked " + isChecked);
        // The switch goes to onSwitchClick; for radios only a check acts, since unchecks arrive
        // with isChecked false.
        if (compoundButton == sw) {
            onSwitchClick(sw);
        } else if (isChecked) {
            int i = 0;
            // Only one radio stays checked. i counts every button, so the clicked one records its
            // own index, and every other one is unchecked. Each uncheck re-enters this handler
            // with isChecked false, which does nothing for radios.
            for (RadioButton button : radios) {
                if (button == compoundButton) {
                    lastSelection = i++;
                } else {
                    button.setChecked(false);
                    i++;
                }
            }
            // Asks before changing a subscription, only for a subscriber in SCHEDULE whose new
            // pick differs from both the subscribed level and the last contribution; the answer
            // comes back in alertClick as ChangeSubscription.
            if (isSubscribed() > 0 && getLastSelection() != getLastContribution() && contribState == SCHEDULE && getLastSelection() != isSubscribed()) {
                doAlert("Are you sure?", "Are you sure you want to change your monthly subscription contribution amount?", "Yes", "No", "ChangeSubscription");
            }

            // Picking poor shows a confirmation instead of advancing the state; the answer is
            // handled as POOR1 in alertClick.
            if (compoundButton == poor) {
                doAlert("Are you sure?", "If more than 10% of people select this option then we won't be able to continue providing Sublime.  Are you really sure you can't afford to Contribute even just a little?", "I really can't", "Think about it", "POOR1");
            } else {
                // Leaving INIT: a subscriber not launched from settings goes to ONE_OFF, everyone
                // else to SCHEDULE.
                if (isChecked && contribState == INIT) {
                    if (isSubscribed() > 0 && !fromSettings) {
                        contribState = ONE_OFF;
                    } else {
                        contribState = SCHEDULE;
                    }
                    updateDisplay();
                }

                // Scrolls to the top 100 ms later, so the scroll applies to the layout after the
                // state change.
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                    }
                }, 100L);
            }
        }
    }

    /**
     * Routes dialog results: a non-null thing is the confirmed action and null is a cancel whose
     * action comes from lastAction; lastAction is cleared each time, so a second null call matches
     * no branch.
     */
    public void alertClick(DialogInterface dialog, String thing) {
        MLog.info("Dialog " + dialog + " thing " + thing);
        boolean cancelled = false;
        String action = thing;
        if (thing == null) {
            cancelled = true;
            action = lastAction;
        }

        lastAction = null;
        MLog.info("Dialog " + dialog + " thing " + thing + " action " + action);

        // Cancelling POOR1 unchecks every radio; confirming shows the POOR2 message, which offers
        // a review button only to users who have not reviewed.
        if ("POOR1".equals(action)) {
            if (cancelled) {
                for (RadioButton button : radios) {
                    button.setChecked(false);
                }
            } else {
                String title = "No worries!";
                String message = "It's our honour to be helping you.\n\nIf you do decide you are able to Contribute later, you can do this at any time by opening the Library and selecting the Settings button at the top right.\n\n";
                if (!reviewed()) {
                    message += "You can also help Sublime grow by leaving a positive review and rating - but please be aware that anything less than five stars will reduce our overall rating and harm Sublime.\n\nFinally, if";
                } else {
                    message += "If";
                }
                message += " you tell your friends and family about Sublime, then their Contributions will also help us grow and support the people who cannot afford to Contribute when invited to do so, so please do that as much as you can!";
                if (!reviewed()) {
                    doAlert(title, message, "Leave Review", "Ask me later", "POOR2");
                } else {
                    doAlert(title, message, null, "Got it!", "POOR2");
                }
            }
        } else if ("POOR2".equals(action)) {
            if (cancelled) {
                finish();
            } else {
                PreferenceHelper.setPreference(this, "leftReview", "true");
                String url = "market://details?id=" + Sublime.packageName + "&reviewId=0";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                finish();
            }
        } else if ("Unsubscribe".equals(action)) {
            MLog.info("Unsubscribe " + cancelled);
            if (cancelled) {
                contribState = SCHEDULE;
                updateDisplay();
            } else {
                unsubscribe();
                updateDisplay();
            }
        } else if ("Unsubscribe2".equals(action)) {
            // Only a confirm opens the store listing; a cancel leaves the screen as it is.
            if (!cancelled) {
                String url = "market://details?id=" + Sublime.packageName;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        } else if ("ChangeSubscription".equals(action)) {
            MLog.info("Change Subscription from " + getLastContribution() + " to " + getLastSelection());
            if (cancelled) {
                lastSelection = isSubscribed();
            } else {
                updateSubscription(lastSelection);
            }
            updateDisplay();
        }
    }

    /**
     * Remembers the action before showing the dialog, so a cancel reported with a null thing can
     * still be routed in alertClick.
     */
    public void doAlert(String title, String message, String actionName, String cancelName, String action) {
        lastAction = action;
        super.doAlert(title, message, actionName, cancelName, action);
    }

    /**
     * Ignored in INIT. A subscriber from settings who turns monthly off is asked to confirm
     * Unsubscribe and the state stays; otherwise the switch picks SCHEDULE or ONE_OFF, and a
     * subscriber outside settings who turns monthly on gets the subscribed level selected.
     */
    public void onSwitchClick(View view) {
        MLog.info("Switch Clicked " + sw.isChecked() + " " + isSubscribed() + " " + fromSettings);
        switch (contribState) {
            case INIT:
                break;
            default:
                if (isSubscribed() > 0 && !sw.isChecked() && fromSettings) {
                    doAlert("Are you sure?", "Are you sure you want to disable monthly Contributions moving forwards? Monthly Contributions really are the best way to ensure that the app does not ask you for Contributions, and that your meditation practice continues to bring benefit to the world.", "Unsubscribe", "Cancel", "Unsubscribe");
                } else {
                    if (isSubscribed() > 0 && sw.isChecked() && !fromSettings) {
                        lastSelection = isSubscribed();
                    }
                    if (sw.isChecked()) {
                        contribState = SCHEDULE;
                    } else {
                        contribState = ONE_OFF;
                    }
                    updateDisplay();
                }
                break;
        }
    }

    public void unsubscribe() {
        doAlert("How to Unsubscribe", "Unfortunately Google Play does not provide a mechanism for the Sublime app to unsubscribe you automatically.  Sorry about that!\n\nTo Unsubscribe, open the Play Store App, go to Menu (using the icon with the three horizontal lines, normally in the top left of Google Play), then Account, and then Subscriptions.\n\nOn some versions of Android, you can also Unsubscribe from the Sublime app listing page on Google Play.", "Go to Play Store", "Back", "Unsubscribe2");
    }

    /**
     * Passes true to buy for a subscription, where contribute passes false for a one-off; both use
     * lastSelection as the level.
     */
    public void subscribe() {
        MLog.info("Subscribing now.");
        buy(true, lastSelection);
    }

    /**
     * Hands replace the current subscribed level and the new one, e.g. MED (3) to HIGH (4).
     */
    public void updateSubscription(int newSubscription) {
        MLog.info("Updating subscription " + newSubscription);
        replace(isSubscribed(), newSubscription);
    }

    public void contribute() {
        MLog.info("Contributing now " + getLastSelection());
        buy(false, getLastSelection());
    }

    /**
     * True once leftReview holds anything but "DEFAULT_VALUE", as the confirm branch of POOR2 sets
     * it.
     */
    public static boolean reviewed() {
        return !"DEFAULT_VALUE".equals(PreferenceHelper.getPreference(Sublime.instance, "leftReview"));
    }

    /**
     * Billing callbacks: a finished purchase, subscription or error each close the screen.
     */
    public void onConsume() {
        MLog.info("Finishing on consume.");
        finish();
    }

    public void onSubscribe() {
        MLog.info("Finishing on subscribe.");
        finish();
    }

    public void onError() {
        MLog.info("Finishing on error.");
        finish();
    }

}
