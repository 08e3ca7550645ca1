/*
 * Shows a cancelable progress dialog with a transparent background and an optional message, and
 * reports dismissal or cancellation to the hosting activity. A factory method stores either a
 * string resource id or a literal message in the fragment arguments, onCreate reads them back, and
 * onCreateView decides which one to show. The host receives callbacks only if it implements the
 * nested listener interface, which onAttach checks by casting.
 */
package com.lorvino.templetreasure.misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvino.templetreasure.R;

public class CustomProgressDialog extends DialogFragment {

    private final String ERROR_TAG = "com.lorvino.templetreasure.misc.CustomProgressDialog";
    private static final String MESSAGEID_EXTRA = "messageId";
    private static final String MESSAGE_EXTRA = "message";
    private CustomProgressDialogListener mListener;
    /**
     * -1 marks that no resource id was given. newInstance(String) never stores an id, so the field
     * stays -1 in that case.
     */
    private int mMessageId = -1;
    private String mMessage;

    /**
     * Values go into the arguments Bundle rather than fields, so they survive the framework
     * recreating the fragment.
     */
    public static CustomProgressDialog newInstance(int messageId) {
        CustomProgressDialog cpd = new CustomProgressDialog();
        Bundle args = new Bundle();
        args.putInt(MESSAGEID_EXTRA, messageId);
        cpd.setArguments(args);
        cpd.setCancelable(true);
        return cpd;
    }

    public static CustomProgressDialog newInstance(String message) {
        CustomProgressDialog cpd = new CustomProgressDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_EXTRA, message);
        cpd.setArguments(args);
        cpd.setCancelable(true);
        return cpd;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the listener, the cast fails and the error is
            // only logged. mListener then stays null, so the dismiss and cancel callbacks are
            // silently skipped.
            mListener = (CustomProgressDialogListener) activity;
        } catch (ClassCastException ex) {
            Log.e(ERROR_TAG + "onAttach", "Calling activity must implement CustomProgressDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mMessageId = bundle.getInt(MESSAGEID_EXTRA, -1);
            mMessage = bundle.getString(MESSAGE_EXTRA);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.custom_progress_dialog, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String message = null;
        // A non-blank literal message wins over the resource id. For example, newInstance("  ")
        // trims to an empty string and leaves mMessageId at -1, so neither source applies and the
        // text view is hidden.
        if (mMessage != null && mMessage.trim().length() > 0) {
            message = mMessage;
        }
        if (message == null && mMessageId != -1) {
            message = getString(mMessageId);
        }
        TextView dialogMessage = (TextView) rootView.findViewById(R.id.dialogMessage);
        if (message != null) {
            dialogMessage.setText(message);
        } else {
            dialogMessage.setVisibility(View.GONE);
        }
        //prevent the dialog from dismissing when touched outside
        if (getDialog() != null) {
            // setCancelable(true) from the factory still applies, so the back key cancels the
            // dialog, but a touch outside it does nothing.
            getDialog().setCanceledOnTouchOutside(false);
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onDialogCancelled();
        }
    }

    public interface CustomProgressDialogListener {

        public void onDialogDismissed();

        public void onDialogCancelled();
    }
}
