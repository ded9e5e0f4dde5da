package com.mivenex.speech;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Push-to-talk voice commands: begin() starts listening when the voice button is pressed,
 * finish() stops and recognises on release, cancel() drops the input and destory() frees the
 * engine. The recognised text goes to SendAction.onVoiceFinsh, and when that starts nothing, to
 * SendAction.onVoice, whose answer is run as an action.
 * <p>
 * The engine is the first one that the app registers by name in MyApplication.initSpeech (for
 * example a recogniser service of a speech vendor); with none registered the phone's own speech
 * recogniser is used, when it has one.
 */
public class SpeechRecognizer
{
    /**
     * Makes the recogniser of one engine, e.g.
     * android.speech.SpeechRecognizer.createSpeechRecognizer(ctx, serviceComponent).
     */
    public interface speechCreator
    {
        android.speech.SpeechRecognizer newObject(Context ctx);
    }

    /**
     * Keyed by engine name. As a TreeMap, firstEntry is the name that sorts lowest, not the one
     * put in first. Filled once by initSpeech on first use and kept even when empty, so initSpeech
     * is never asked again.
     */
    private static TreeMap<String, speechCreator> _creators;
    /**
     * One engine for the process. It is made on the first begin() that gets past the permission
     * check and kept until destory(); finish() and cancel() do nothing before that.
     */
    private static android.speech.SpeechRecognizer _engine;

    public static void begin()
    {
        // Without the microphone grant the user is asked first, as for the camera and Bluetooth.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
        {
            // The request is made only once the user confirms, and it goes to the top activity,
            // which receives the grant result.
            UtilsDialog.showConfirm("lang.common.auth.audio_confirm", new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, 1000);
                }
            }, null);
            // This press starts no listening, even after a grant; the next press does.
            return;
        }
        android.speech.SpeechRecognizer engine = engine();
        // No registered engine and no system recogniser: the press does nothing.
        if (engine == null)
            return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, MyApplication.getInstance().getPackageName());
        engine.startListening(intent);
    }

    /**
     * Ends capture; the recognised text still comes later through onResults.
     */
    public static void finish()
    {
        if (_engine != null)
            _engine.stopListening();
    }

    /**
     * Drops the input: no onResults follows, so onText is not called.
     */
    public static void cancel()
    {
        if (_engine != null)
            _engine.cancel();
    }

    /**
     * After this the next begin() makes a new engine; _creators stays as it is.
     */
    public static void destory()
    {
        if (_engine != null)
        {
            _engine.destroy();
            _engine = null;
        }
    }

    /**
     * Lazily makes and caches the engine and attaches _listener. Returns null when no engine can
     * be made.
     */
    private static android.speech.SpeechRecognizer engine()
    {
        if (_engine != null)
            return _engine;
        Context ctx = MyApplication.getInstance();
        if (_creators == null)
        {
            _creators = new TreeMap<>();
            MyApplication.getInstance().initSpeech(_creators);
        }
        // A registered engine always wins over the phone's own recogniser.
        if (!_creators.isEmpty())
            _engine = _creators.firstEntry().getValue().newObject(ctx);
        else if (android.speech.SpeechRecognizer.isRecognitionAvailable(ctx))
            _engine = android.speech.SpeechRecognizer.createSpeechRecognizer(ctx);
        // A creator may return null; _engine then stays null and the next begin() tries again.
        if (_engine != null)
            _engine.setRecognitionListener(_listener);
        return _engine;
    }

    private static void onText(String text)
    {
        // A non-empty answer means onVoiceFinsh already acted on the text, so onVoice is not
        // asked.
        if (!SendAction.onVoiceFinsh(text).isEmpty())
            return;
        String action = SendAction.onVoice(text);
        if (!action.isEmpty())
            CmdHelper.callAction(action, -1, "");
    }

    private static final RecognitionListener _listener = new RecognitionListener()
    {
        @Override
        public void onResults(Bundle results)
        {
            // Only the first hypothesis, the engine's best match, is acted on. A missing or empty
            // list is ignored.
            ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty())
                onText(texts.get(0));
        }

        @Override
        public void onReadyForSpeech(Bundle params)
        {
        }

        @Override
        public void onBeginningOfSpeech()
        {
        }

        @Override
        public void onRmsChanged(float rmsdB)
        {
        }

        @Override
        public void onBufferReceived(byte[] buffer)
        {
        }

        @Override
        public void onEndOfSpeech()
        {
        }

        // Errors are dropped without a message; the engine is kept for the next press.
        @Override
        public void onError(int error)
        {
        }

        @Override
        public void onPartialResults(Bundle partialResults)
        {
        }

        @Override
        public void onEvent(int eventType, Bundle params)
        {
        }
    };
}
