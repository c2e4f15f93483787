/*
 * Stand-in for the consent dialog library (not served here), with the members that ProviderManager
 * and MainActivity call. The user's answer is kept in SharedPreferences across launches. No
 * location service can be reached here, so the location is UNDEFINED unless a stored state says
 * otherwise. The dialog is a plain AlertDialog, also where a bottom sheet is asked for.
 */
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

public class GDPR {

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    private static GDPR s_instance;
    private Context m_context;

    public static GDPR getInstance() {
        if (s_instance == null) {
            s_instance = new GDPR();
        }
        return s_instance;
    }

    public void init(Context context) {
        m_context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return m_context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
    }

    /**
     * The stored answer, or null while the user has given none.
     */
    public GDPRConsentState getConsentState() {
        String consent = prefs().getString("consent", null);
        if (consent == null) {
            return null;
        }
        return new GDPRConsentState(GDPRConsent.valueOf(consent),
                GDPRLocation.valueOf(prefs().getString("location", GDPRLocation.UNDEFINED.name())));
    }

    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(T activity, GDPRSetup setup) {
        GDPRConsentState state = getConsentState();
        if (state != null) {
            activity.onConsentInfoUpdate(state, false);
        } else {
            activity.onConsentNeedsToBeRequested(new GDPRPreperationData(GDPRLocation.UNDEFINED));
        }
    }

    /**
     * Names the networks and the privacy policy and offers three answers; with force selection
     * the dialog cannot be dismissed without one. The answer is stored, then reported. The dialog
     * is shown on the activity's UI thread, whichever thread asks.
     */
    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(final T activity, final GDPRSetup setup, final GDPRLocation location) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildDialog(activity, setup, location).show();
            }
        });
    }

    private <T extends AppCompatActivity & IGDPRCallback> AlertDialog.Builder buildDialog(T activity, GDPRSetup setup, GDPRLocation location) {
        StringBuilder message = new StringBuilder("We and our partners use data to show you ads:");
        for (GDPRNetwork network : setup.getNetworks()) {
            message.append("\n- ").append(network.getName());
        }
        message.append("\n\nPrivacy policy: ").append(setup.getPrivacyPolicy());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Your data");
        builder.setMessage(message.toString());
        builder.setPositiveButton("Personalized ads", answer(activity, GDPRConsent.PERSONAL_CONSENT, location));
        builder.setNeutralButton("Non-personalized ads only", answer(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, location));
        builder.setNegativeButton("No consent", answer(activity, GDPRConsent.NO_CONSENT, location));
        builder.setCancelable(!setup.isForceSelection());
        return builder;
    }

    private <T extends AppCompatActivity & IGDPRCallback> DialogInterface.OnClickListener answer(final T activity, final GDPRConsent consent, final GDPRLocation location) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs().edit().putString("consent", consent.name()).putString("location", location.name()).commit();
                activity.onConsentInfoUpdate(new GDPRConsentState(consent, location), true);
            }
        };
    }
}
