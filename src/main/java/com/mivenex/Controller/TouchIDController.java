package com.mivenex.Controller;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Fingerprint unlock screen of the login layer (key "TouchID", API 23 and above), shown instead of
 * the password or pattern when config "touchid" is "1". It loads its own page from
 * widget.model.touchid and listens for a fingerprint while it is shown: a match sets the login
 * state and shows the main screen; a device that cannot check fingerprints, or a hard error such
 * as too many attempts, goes to the password login instead.
 */
public class TouchIDController extends ConfigController
{
    private CancellationSignal _cancel;

    public TouchIDController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad()
    {
        // The page config comes from the app config, and _vcfg is the same node as _cfg.
        _cfg = UtilsApp.gsAppCfg().node("widget.model.touchid");
        _vcfg = _cfg;
        findView();
        loadView(0);
        setBackground("login");
        setClickable(true);
        _layout.setClickable(true);
    }

    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();
        FingerprintManager fm = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // A device with no sensor or no enrolled finger goes straight to the password login.
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints())
        {
            // Posted: the login layer attaches this page after viewDidAppear, and would put it in
            // place of the password login.
            post(new Runnable()
            {
                public void run()
                {
                    ControllerHelper.showLogin("LoginController");
                }
            });
            return;
        }
        // A listen still running from an earlier appearance is cancelled before a new one starts.
        if (_cancel != null)
        {
            _cancel.cancel();
        }
        final CancellationSignal signal = new CancellationSignal();
        _cancel = signal;
        // No crypto object is passed, so the match alone unlocks. A null handler delivers the
        // callbacks on the main thread.
        fm.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                // _cancel is cleared so viewDidDisappear does not cancel a listen that has
                // finished.
                _cancel = null;
                UtilsField.setLogin(1);
                UtilsField.save();
                ConfigActivity.topActivity().showMain();
            }

            @Override
            public void onAuthenticationFailed()
            {
                // A finger that does not match only shows a tip, and listening continues.
                ToastUtil.makeText(_context, Lang.get("lang.usr.touchid.retry"), Toast.LENGTH_SHORT, -1);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString)
            {
                // Help messages are shown and listening continues.
                ToastUtil.makeText(_context, helpString.toString(), Toast.LENGTH_SHORT, -1);
            }

            /**
             * A cancel comes from leaving the screen; any other error ends fingerprint login.
             */
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                // Only this listen's own signal is cleared; a newer listen started on reappearance
                // keeps its signal.
                if (_cancel == signal)
                {
                    _cancel = null;
                }
                // Cancels come from leaving the screen or from starting a new listen, so they must
                // not switch to the password login.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
                {
                    return;
                }
                ToastUtil.makeText(_context, errString.toString(), Toast.LENGTH_SHORT, -1);
                ControllerHelper.showLogin("LoginController");
            }
        }, null);
    }

    @Override
    public void viewDidDisappear()
    {
        super.viewDidDisappear();
        // This cancel ends in onAuthenticationError with FINGERPRINT_ERROR_CANCELED, which returns
        // without leaving the screen.
        if (_cancel != null)
        {
            _cancel.cancel();
            _cancel = null;
        }
    }
}
