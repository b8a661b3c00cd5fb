/*
 * Fragment for the policy error screen. It fills a title and a message from its arguments and,
 * when its button is pressed, posts FINISH_DIALOG_NOTIFICATION with no object. The arguments must
 * be set before the view is created, since both texts are read from them.
 */
package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;

/**
 * Shows an error (arguments "gdpr_error_dialog_title" and "gdpr_error_dialog_message"); its
 * button posts gdpr_finish_dialog.
 */
public class bfgGdprErrorDialog extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.gdpr_error_dialog, container, false);
        ((TextView) view.findViewById(R.id.gdpr_error_title)).setText((String) getArguments().getSerializable("gdpr_error_dialog_title"));
        ((TextView) view.findViewById(R.id.gdpr_error_message)).setText((String) getArguments().getSerializable("gdpr_error_dialog_message"));
        view.findViewById(R.id.gdpr_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // defaultCenter() is null until the SDK has started, so the button works only
                // after bfgManager start-up. A delay of 0 still queues the delivery behind the
                // current click on the main looper.
                NSNotificationCenter.defaultCenter().postNotification(
                        NSNotification.notificationWithName(bfgGdprDialogHost.FINISH_DIALOG_NOTIFICATION, null), 0);
            }
        });
        return view;
    }
}
