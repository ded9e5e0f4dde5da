/*
 * Drives the launcher's device steps from a signed-in MainActivity and checks what each step
 * leaves behind: system intents, vibrator and torch calls, dialogs, toasts, screen texts, and
 * values on the test server or the current device node. Most tests move through the screen with
 * the static helpers: tap walks up to a clickable parent, shows polls until a text appears, and
 * views, dialog and inDialog find widgets on screen or in the latest dialog. Other tests skip the
 * screen and start a configured step with CmdHelper.ctrlAction, sometimes after adding step nodes
 * to the app config. Each of those runs reports back through the heard delegate. Posted work runs
 * only when a test idles the main looper, so a check made before that idle would miss the step's
 * effect.
 */
package com.mivenex;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.karics.library.zxing.android.CaptureActivity;
import com.kyleduo.switchbutton.SwitchButton;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device steps from the launcher: signed in, Home, Car tools, then a tap on each step's
 * button, and what the phone, the screen or the server stand-in shows for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends ServerFlow
{

    /** Signs in and opens Car tools from Home. */
    static MainActivity carTools() throws InterruptedException
    {
        MainActivity act = Flow.signIn();
        tap(act, "Home");
        Flow.click(Flow.find(act, "Car tools"));
        // Finding the Vibrate button is the check that Car tools is open before the activity is
        // returned.
        Flow.find(act, "Vibrate");
        return act;
    }

    /** Clicks the shown view with the text that takes clicks (a tab's label, not a title). */
    static void tap(android.app.Activity act, String text)
    {
        // Only shown text views count, and the text must match exactly, so a hidden view with the
        // same label is never tapped.
        for (TextView tv : Flow.shown(act.getWindow().getDecorView()))
        {
            if (!text.equals(tv.getText().toString()))
                continue;
            // A tab label often sits inside a clickable container and has no listener of its own,
            // so the walk climbs the parents until one handles clicks; a title with no clickable
            // ancestor is passed over and the next match is tried.
            for (View v = tv; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            {
                if (v.hasOnClickListeners())
                {
                    Flow.click(v);
                    return;
                }
            }
        }
        // Reached only when no matching text has a clickable ancestor; the message lists every
        // text on screen to help find the cause.
        throw new AssertionError("nothing to tap shows \"" + text + "\" in " + Flow.texts(act.getWindow().getDecorView()));
    }

    /** Waits until a shown view has the text. */
    static void shows(android.app.Activity act, String text) throws InterruptedException
    {
        shows(act.getWindow().getDecorView(), text);
    }

    static void shows(View root, String text) throws InterruptedException
    {
        // Flow.waitFor is given a fresh lambda, so each check reads the texts again while the
        // step's work finishes.
        if (!Flow.waitFor(() -> Flow.texts(root).contains(text)))
            throw new AssertionError("no view shows \"" + text + "\" in " + Flow.texts(root));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vibrateAndFlash() throws Exception
    {
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // A camera with id "0" must exist before the torch can be switched, or the flash step
        // would find no camera.
        shadowOf(cm).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        final List<Boolean> torch = new ArrayList<>();
        // Each torch change is stored in order, so the test can count the changes and read the
        // last state; the null handler sends the calls to the calling thread.
        cm.registerTorchCallback(new CameraManager.TorchCallback()
        {
            @Override
            public void onTorchModeChanged(String id, boolean on)
            {
                torch.add(on);
            }
        }, null);
        MainActivity act = carTools();

        Flow.click(Flow.find(act, "Vibrate"));
        Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern {0, 100} means no wait, then one 100 ms pulse.
        assertArrayEquals(new long[] {0, 100}, shadowOf(vib).getPattern());

        Flow.click(Flow.find(act, "Flash SOS"));
        // three bytes, each: on, ten toggles at its bit edges; the torch ends off
        assertEquals(3 * 11 + 1, torch.size());
        assertEquals(false, torch.get(torch.size() - 1));

        Flow.click(Flow.find(act, "Call service"));
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4930123456", dial.getDataString());

        Flow.click(Flow.find(act, "Email dealer"));
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dealer@example.com", mail.getDataString());

        Flow.click(Flow.find(act, "Parking reminder"));
        shows(act, "Note where you parked and lock the car.");
        // the banner is above the page: a tap on it closes it
        Flow.tap(Flow.find(act, "Note where you parked and lock the car."));
        assertFalse(Flow.texts(act.getWindow().getDecorView()).contains("Note where you parked and lock the car."));

        // the days left until the end of the car's term, which ends within the tips' window
        long days = (UtilsField.curdev().getLong("expire_date") - System.currentTimeMillis() / 1000) / 86400;
        assertTrue(days > 0 && days <= 30);
        Flow.click(Flow.find(act, "Service term"));
        // The message must show the same rounded-down day count that the test just worked out.
        shows(act, "The service of this car ends in " + days + " days; renew it in time.");
    }

    @Test
    public void localSteps() throws Exception
    {
        MainActivity act = carTools();

        // Two presses show level 2 and one minus shows level 1, so the level starts at 0 and moves
        // by one per press.
        Flow.click(Flow.find(act, "+"));
        Flow.click(Flow.find(act, "+"));
        Flow.find(act, "Seat heating 2");
        Flow.click(Flow.find(act, "-"));
        Flow.find(act, "Seat heating 1");

        Flow.click(Flow.find(act, "Start engine"));
        shows(act, "Demo car 1: engine started");
        Flow.find(act, "Engine running");
        // The engine field of car 860000000000001 on the test server is read directly, not from
        // the screen.
        assertEquals("1", _server.state("860000000000001", "eng"));

        // the car is marked parked first; the lock's reply still reaches the screen
        Flow.click(Flow.find(act, "Park and lock"));
        Flow.find(act, "Parked");
        shows(act, "Demo car 1: locked");

        Flow.click(Flow.find(act, "Favorite"));
        Flow.find(act, "Favorite car");
        Flow.click(Flow.find(act, "Favorite"));
        Flow.find(act, "Not a favorite");

        Flow.click(Flow.find(act, "Share for 24 h"));
        List<String> texts = Flow.texts(act.getWindow().getDecorView());
        // The regex asks only for a digit after "From:", so any date or time format passes.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("From:.*\\d.*")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("To:.*\\d.*")));
    }

    /** The shown views of a class under root, in view order. */
    static <T extends View> List<T> views(View root, Class<T> cls)
    {
        // Recursion goes on below a hidden root, but isShown also checks ancestors, so nothing
        // under a hidden parent is added.
        List<T> out = new ArrayList<>();
        if (root.isShown() && cls.isInstance(root))
            out.add(cls.cast(root));
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        }
        return out;
    }

    /** The latest dialog's window, where a step's dialog shows. */
    static View dialog()
    {
        // The latest dialog is returned even after it closes, which lets tests read a dialog that
        // has just been dismissed.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The shown text view of the latest dialog with the text. */
    static TextView inDialog(String text)
    {
        // Only shown views are searched, so a dialog's hidden text is never returned.
        for (TextView tv : Flow.shown(dialog()))
        {
            if (text.equals(tv.getText().toString()))
                return tv;
        }
        throw new AssertionError("no \"" + text + "\" in " + Flow.texts(dialog()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsCodeAndRentalOrder() throws Exception
    {
        MainActivity act = Flow.signIn();
        tap(act, "Home");
        Flow.click(Flow.find(act, "Car settings"));
        Flow.find(act, "Settings code:");
        List<SwitchButton> sw = views(act.getWindow().getDecorView(), SwitchButton.class);
        // The page must show exactly five switches; indexes 0 and 1 below depend on their order in
        // the view tree.
        assertEquals(5, sw.size());
        // horn on alarm and lock when driving
        sw.get(0).performClick();
        sw.get(1).performClick();
        Flow.click(Flow.find(act, "Make settings code"));
        Flow.find(act, "Settings code:35000000");
        // Back returns to Home, where Rental order is opened next.
        act.onBackPressed();

        Flow.click(Flow.find(act, "Rental order"));
        EditText code = (EditText) Flow.find(act, "Type or scan");
        code.setText("860000000000002");
        ViewTypesTest.whole(code);
        Flow.click(Flow.find(act, "Add car"));
        // After the first car the total is 500.0; shows waits because the price comes back from
        // the server.
        shows(act, "Total:500.0");
        Flow.find(act, "Cars:1");
        code.setText("860000000000001");
        Flow.click(Flow.find(act, "Add car"));
        // Adding the second car raises the total from 500.0 to 850.0, so it adds 350.0.
        shows(act, "Total:850.0");
        Flow.find(act, "Cars:2");
        Flow.find(act, "Rent:450.0");
        Flow.click(Flow.find(act, "New order"));
        // A new order clears the list, so the car count falls back to 0.
        shows(act, "Cars:0");
    }

    @Test
    public void dialogsAndChecks() throws Exception
    {
        MainActivity act = Flow.signIn();
        tap(act, "Account");

        // the agreement can be agreed to or declined
        Flow.click(Flow.find(act, "Privacy policy"));
        // Agree is enabled as soon as the dialog opens, without scrolling or ticking anything
        // first.
        assertTrue(inDialog("Agree").isEnabled());
        Flow.click(inDialog("Decline"));
        // Decline closes the dialog; the run's result is checked separately in
        // dialogStepsAnswerTheirRun.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // no phone is bound: the number is asked for and reaches the request
        Flow.click(Flow.find(act, "Call me back"));
        inDialog("Call me back");
        ((EditText) views(dialog(), EditText.class).get(0)).setText("01761234567");
        Flow.click(inDialog("OK"));
        // The counter reads 1 because this is the test's first booking.
        shows(act, "Call back 1 booked for 01761234567");

        Flow.click(Flow.find(act, "SMS alerts"));
        inDialog("SMS alerts need a phone number. Enter one now?");
        // a back key on the question asks for a second one to exit
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back key only shows the toast and leaves the question open, which is why Enter
        // number can still be clicked next.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Flow.click(inDialog("Enter number"));
        inDialog("SMS alerts");
        ((EditText) views(dialog(), EditText.class).get(0)).setText("01769876543");
        Flow.click(inDialog("OK"));
        shows(act, "SMS alerts go to 01769876543");
    }

    /** The run's result as its caller hears it: "finish code" or "fail code". */
    static IAction.Delegate heard(List<String> calls)
    {
        // beginExecute records nothing, so the list holds only how each run ended, in order.
        return new IAction.Delegate()
        {
            public void beginExecute(int code, TreeNode data) {}
            public void finishExecute(int code, TreeNode data) { calls.add("finish " + code); }
            public void exceptinExecute(int code, TreeNode data) { calls.add("fail " + code); }
            public void endExecute(int code, TreeNode data) { calls.add("end " + code); }
        };
    }

    @Test
    public void dialogStepsAnswerTheirRun() throws Exception
    {
        Flow.signIn();
        List<String> calls = new ArrayList<>();
        // A step started without the screen posts its dialog; idling the looper makes it appear
        // before inDialog looks for it.
        CmdHelper.ctrlAction(null, "actions.act.privacy", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        Flow.click(inDialog("Agree"));
        // One run that is agreed to gives exactly one finish with code 0.
        assertEquals("[finish 0]", calls.toString());

        // the back key closes the agreement or the number's dialog and ends the run
        calls.clear();
        CmdHelper.ctrlAction(null, "actions.act.privacy", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        inDialog("Agree");
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        CmdHelper.ctrlAction(null, "actions.act.smsphone", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        inDialog("SMS alerts");
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        // Each back key ends its own run once with code -1; two runs give two entries.
        assertEquals("[fail -1, fail -1]", calls.toString());
    }

    /** A key typed on the number's dialog, or another key than back on the agreement, leaves the dialog and its run open. */
    @Test
    public void onlyTheBackKeyEndsADialogStep() throws Exception
    {
        Flow.signIn();
        List<String> calls = new ArrayList<>();
        CmdHelper.ctrlAction(null, "actions.act.smsphone", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        inDialog("SMS alerts");
        // A typed digit, pressed and released, must leave the number's dialog and its run open.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back down and up then ends the run, which gives the first "fail -1" in the list.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();

        CmdHelper.ctrlAction(null, "actions.act.privacy", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        inDialog("Agree");
        // A D-pad key on the agreement is ignored, so Agree still ends the run with "finish 0".
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(getMainLooper()).idle();
        Flow.click(inDialog("Agree"));
        assertEquals("[fail -1, finish 0]", calls.toString());
    }

    /** The temperature index steps 1 to 29 in hex, from an empty field too. */
    @Test
    public void temperatureSteps() throws Exception
    {
        Flow.signIn();
        // The up and down steps are written into the app config here; down copies up and changes
        // only its mode to subtraction.
        TreeNode up = UtilsApp.gsAppCfg().node("actions.ttemp.up.steps.01");
        up.set("type", "devset");
        up.set("field", "temp");
        up.set("mode", "add");
        up.set("number", "float");
        TreeNode down = UtilsApp.gsAppCfg().node("actions.ttemp.down.steps.01");
        down.copy(up);
        down.set("mode", "sub");
        TreeNode dev = UtilsField.curdev();
        List<String> calls = new ArrayList<>();

        dev.set("temp", "");
        CmdHelper.ctrlAction(null, "actions.ttemp.up", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        // Adding one to an empty field gives "01", always two hex digits.
        assertEquals("01", dev.get("temp"));
        dev.set("temp", "");
        CmdHelper.ctrlAction(null, "actions.ttemp.down", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        // Subtracting from an empty field gives "00", not a negative value.
        assertEquals("00", dev.get("temp"));
        // from the highest index one step down
        down.set("vsdt", "0");
        // 1D is 29, the top of the range, and one step down gives 1C, which is 28.
        dev.set("temp", "1D");
        CmdHelper.ctrlAction(null, "actions.ttemp.down", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("1C", dev.get("temp"));
        // Each of the three runs ends with finish 0, so the test delegate saw no failure.
        assertEquals("[finish 0, finish 0, finish 0]", calls.toString());
    }

    /** Turning the air's auto mode on switches the air and its AC on; turning it off leaves them. */
    @Test
    public void airAutoOnSwitchesTheAirOn() throws Exception
    {
        Flow.signIn();
        TreeNode step = UtilsApp.gsAppCfg().node("actions.tauto.steps.01");
        step.set("type", "devset");
        step.set("field", "air.auto");
        // Mode "not" flips the field's value between 0 and 1 on each run.
        step.set("mode", "not");
        TreeNode dev = UtilsField.curdev();
        List<String> calls = new ArrayList<>();

        dev.set("air.auto", "0");
        dev.set("air.sw", "0");
        dev.set("air.ac", "0");
        CmdHelper.ctrlAction(null, "actions.tauto", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        // With all three fields at 0, one run sets auto, and with it the air switch and the AC, to
        // 1.
        assertEquals("1 1 1", dev.get("air.auto") + " " + dev.get("air.sw") + " " + dev.get("air.ac"));

        step.set("vsdt", "0");
        // The AC is set back to 0 so the next check can show that turning auto off does not switch
        // it on again.
        dev.set("air.ac", "0");
        CmdHelper.ctrlAction(null, "actions.tauto", heard(calls), -1, "");
        shadowOf(getMainLooper()).idle();
        // Auto flips back to 0 while the switch stays 1 and the AC stays 0, so turning auto off
        // touches neither of them.
        assertEquals("0 1 0", dev.get("air.auto") + " " + dev.get("air.sw") + " " + dev.get("air.ac"));
    }

    @Test
    public void shortPhoneIsRefused() throws Exception
    {
        MainActivity act = Flow.signIn();
        tap(act, "Account");
        Flow.click(Flow.find(act, "Call me back"));
        ((EditText) views(dialog(), EditText.class).get(0)).setText("1234");
        Flow.click(inDialog("OK"));
        shows(dialog(), "The phone number has at least 6 digits.");
        // OK here closes only the error message.
        Flow.click(inDialog("OK"));
        // nothing was booked: the next request is the first
        Flow.click(Flow.find(act, "Call me back"));
        ((EditText) views(dialog(), EditText.class).get(0)).setText("01761234567");
        Flow.click(inDialog("OK"));
        shows(act, "Call back 1 booked for 01761234567");
    }

    @Test
    public void scanVoiceAndPay() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and storage are granted before the scan button is pressed, so the scanner can
        // open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity act = Flow.signIn();
        tap(act, "Home");

        // the scanner returns the code it read; the field shows it and adds the car
        Flow.click(Flow.find(act, "Rental order"));
        EditText code = (EditText) Flow.find(act, "Type or scan");
        // The scan button must have a background set.
        assertNotNull(views((View) code.getParent(), Button.class).get(0).getBackground());
        Flow.click(views((View) code.getParent(), Button.class).get(0));
        // The scan is started for a result; its intent is then used to build the CaptureActivity
        // by hand.
        Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ((EditText) Flow.find(capture, "Code")).setText("860000000000002");
        Flow.click(Flow.find(capture, "OK"));
        // Robolectric does not pass results between activities on its own, so the capture's result
        // code and intent are handed back with receiveResult.
        shadowOf(act).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("860000000000002", code.getText().toString());
        shows(act, "Cars:1");
        act.onBackPressed();

        // the voice button asks for the microphone first; a spoken "unlock" unlocks the car
        Flow.click(Flow.find(act, "Car tools"));
        // The first ImageButton on the Car tools screen is taken as the push-to-talk button.
        ImageButton voice = views(act.getWindow().getDecorView(), ImageButton.class).get(0);
        press(voice);
        // The dialog's OK button is reached through its root view by id, since the matched text is
        // the question, not the button.
        Flow.click(inDialog("Voice commands need the microphone. Allow it?").getRootView().findViewById(com.mivenex.core.R.id.ok));
        // The request must ask for the microphone permission and nothing else.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without a registered recognition service no speech recognizer is available, so the
        // second press could not start listening.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service());
        press(voice);
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("unlock the car")));
        // Results are pushed into the latest recognizer as if the user had spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
        // The spoken command reaches the test server, which records the car's lock state as "0".
        assertTrue(Flow.waitFor(() -> _server.state("860000000000001", "lockst").equals("0")));
        // a spoken "视频" (video) hands the stored video to a player by a content: address
        press(voice);
        // The same bundle is reused; putting a new list under the same key replaces the earlier
        // words.
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("视频")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
        Intent video = shadowOf(act).getNextStartedActivity();
        assertEquals("content", video.getData().getScheme());
        // The player gets read permission on the content address through the grant flag.
        assertTrue((video.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        act.onBackPressed();

        // the fine's code goes to the pay page in the phone's browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // A browser activity with an http VIEW filter is registered so the pay link has an app to
        // open it; the step wraps the link in a chooser.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tap(act, "Account");
        Flow.click(Flow.find(act, "Traffic fines"));
        ((EditText) Flow.find(act, "From the fine notice")).setText("FN2026001");
        Flow.click(Flow.find(act, "Pay online"));
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
        // The link carries the user name and the typed fine code as query parameters.
        assertTrue(url, url.contains("user=demo&paymentCode=FN2026001&"));
    }

    /** A press and release of a push-to-talk button. */
    static void press(View v)
    {
        // Down at time 0 and up at 100 ms, both at point (1, 1), make one short press and release.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The phone's speech recognition service. */
    static ResolveInfo service()
    {
        // The ResolveInfo names only a service package and class, which is enough for the
        // recognizer lookup to find a service.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "org.example.speech";
        ri.serviceInfo.name = "org.example.speech.Recognizer";
        return ri;
    }
}
