/*
 * Fragment that shows one policy from the bfgGdprPolicyConfig in its arguments. It shows the
 * title, an optional counter, the policy text with clickable links, the instruction, one text view
 * per opt-in line, and an age line only when the policy's config asks for age verification. Accept
 * always shows; decline shows only for optional policies. Each button disables itself and posts
 * its answer with the policy id.
 */
package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;

/**
 * Shows one policy (argument "config") with its counter (argument "dialog_num", when given) and
 * posts gdpr_policy_accepted or gdpr_policy_declined with the policy's id.
 */
public class bfgGdprPolicyDialog extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdpr_policy_dialog, container, false);
        // Both arguments are read with getSerializable, so the caller must put them as
        // Serializable values. A missing config fails at its first field read below.
        final bfgGdprConfig.bfgGdprPolicyConfig config = (bfgGdprConfig.bfgGdprPolicyConfig) getArguments().getSerializable("config");
        String dialogNum = (String) getArguments().getSerializable("dialog_num");

        ((TextView) view.findViewById(R.id.gdpr_policy_title)).setText(config.title);
        setTextOrHide((TextView) view.findViewById(R.id.gdpr_policy_number), dialogNum);
        TextView policyText = (TextView) view.findViewById(R.id.gdpr_policy_text);
        policyText.setText(config.spannedPolicyText);
        // LinkMovementMethod makes the links in the spanned policy text respond to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) view.findViewById(R.id.gdpr_policy_instruction)).setText(config.instructionText);
        LinearLayout optIns = (LinearLayout) view.findViewById(R.id.gdpr_policy_opt_in);
        // Opt-in lines are added in list order, after any views already in the layout.
        for (String optIn : config.optInText) {
            TextView optInView = new TextView(getActivity());
            optInView.setText(optIn);
            optIns.addView(optInView);
        }
        // A null text hides the age line when the policy's config does not ask for age
        // verification.
        setTextOrHide((TextView) view.findViewById(R.id.gdpr_policy_age),
                config.config.ageVerification ? config.minimalAgeVerificationText : null);

        TextView accept = (TextView) view.findViewById(R.id.gdpr_policy_accept);
        accept.setText(config.acceptButtonText);
        accept.setOnClickListener(answer("gdpr_policy_accepted", config.id));
        TextView decline = (TextView) view.findViewById(R.id.gdpr_policy_decline);
        // A policy that is not optional gets no decline button, so the player can only accept it.
        setTextOrHide(decline, config.config.optional ? config.declineButtonText : null);
        decline.setOnClickListener(answer("gdpr_policy_declined", config.id));
        return view;
    }

    /**
     * A null text hides the view with GONE, so it also takes no space; any other text makes it
     * visible.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private static View.OnClickListener answer(final String notificationName, final String policyId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the pressed button stops repeated taps from posting the answer again;
                // the other button stays enabled.
                v.setEnabled(false);
                // A delay of 0 still defers delivery to a later main-loop turn, where
                // bfgGdprManager stores the answer under this id.
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, policyId), 0);
            }
        };
    }
}
