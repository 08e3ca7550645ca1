/*
 * Shows a modal yes/no dialog in a custom layout and reports which button was pressed to the
 * hosting activity. Either factory packs the message and two button labels into the argument
 * bundle, as resource ids or as plain strings. onCreate unpacks them, and onCreateView prefers a
 * non-blank string over an id and hides any view left without text. The host activity must
 * implement AlertManagerListener, which onAttach checks. Each callback carries the caller id, so
 * one activity can tell several dialogs apart.
 */
package com.lorvino.templetreasure.misc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvino.templetreasure.R;

public class AlertManager extends DialogFragment
{
	/**
	 * Prefix for log tags; the name of the logging method is appended to it.
	 */
	private final String ERROR_TAG = "com.lorvino.templetreasure.misc.AlertManager: ";
	private static final String CALLERID_EXTRA = "callerId";
	private static final String MESSAGEID_EXTRA = "messageId";
	private static final String POSITIVEBUTTONID_EXTRA = "positiveButtonId";
	private static final String NEGATIVEBUTTONID_EXTRA = "negativeButtonId";
	private static final String MESSAGE_EXTRA = "message";
	private static final String POSITIVEBUTTON_EXTRA = "positiveButton";
	private static final String NEGATIVEBUTTON_EXTRA = "negativeButton";
	private int mCallerId;
	/**
	 * -1 means "no resource id". onCreate also uses -1 as the default when an id is absent from
	 * the arguments, so the string-based factory leaves all three ids at -1.
	 */
	private int mMessageId = -1;
	private int mPositiveButtonLabelId = -1;
	private int mNegativeButtonLabelId = -1;
	
	private String mMessage;
	private String mPositiveButtonLabel;
	private String mNegativeButtonLabel;
	
	public interface AlertManagerListener
	{
        public void onDialogYesButtonClick(DialogFragment dialog, int callerId);
        public void onDialogNoButtonClick(DialogFragment dialog, int callerId);
    }
	
	/**
	 * Set in onAttach from the host activity; both button handlers call through it.
	 */
	AlertManagerListener mListener;

	/**
	 * Resource-id variant. The string extras stay absent, so onCreate reads them as null and the
	 * ids decide the text. setCancelable(false) keeps the back key from dismissing the dialog.
	 */
	public static AlertManager newInstance(int messageId, int positiveButtonLabelId, int negativeButtonLabelId, int callerId) 
	{
		AlertManager f = new AlertManager();
		
        Bundle args = new Bundle();
        args.putInt(CALLERID_EXTRA, callerId);
        args.putInt(MESSAGEID_EXTRA, messageId);
        args.putInt(POSITIVEBUTTONID_EXTRA, positiveButtonLabelId);
        args.putInt(NEGATIVEBUTTONID_EXTRA, negativeButtonLabelId);

        f.setArguments(args);

        f.setCancelable(false);
        
        return f;
    }
	
	/**
	 * String variant; pass null or a blank label to hide that button. For example,
	 * newInstance("Quit?", "Yes", "", 3) shows only the yes button, because the blank negative
	 * label is skipped and its id stays at -1.
	 */
	public static AlertManager newInstance(String message, String positiveButtonLabel, String negativeButtonLabel, int callerId) 
	{
		AlertManager f = new AlertManager();
		
        Bundle args = new Bundle();
        args.putInt(CALLERID_EXTRA, callerId);
        args.putString(MESSAGE_EXTRA, message);
        args.putString(POSITIVEBUTTON_EXTRA, positiveButtonLabel);
        args.putString(NEGATIVEBUTTON_EXTRA, negativeButtonLabel);

        f.setArguments(args);

        f.setCancelable(false);
        
        return f;
    }
	
	 @Override
    public void onAttach(Activity activity) 
	 {
        super.onAttach(activity);
        
        // Casting here fails at attach time when the host does not implement the listener, rather
        // than later on the first button click.
        try 
        {
            // Instantiate the AlertManagerListener so we can send events to the host
            mListener = (AlertManagerListener) activity;
        } 
        catch (ClassCastException e) 
        {
            // The activity doesn't implement the interface, throw exception
        	Log.e(ERROR_TAG + "onAttach", e.toString());
            throw new ClassCastException(activity.toString() + " must implement AlertManagerListener");    
        }
    }
	 
	 @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);

	        Bundle args = getArguments();

	        // Without arguments the fields keep their initial values: ids -1, strings null, caller
	        // id 0.
	        if (args != null) 
	        {
	        	mCallerId = args.getInt(CALLERID_EXTRA, -1);	        	
	        	mMessageId = args.getInt(MESSAGEID_EXTRA, -1);
	        	mPositiveButtonLabelId = args.getInt(POSITIVEBUTTONID_EXTRA, -1);
	        	mNegativeButtonLabelId = args.getInt(NEGATIVEBUTTONID_EXTRA, -1);
	        	mMessage = args.getString(MESSAGE_EXTRA);
	        	mPositiveButtonLabel = args.getString(POSITIVEBUTTON_EXTRA);
	        	mNegativeButtonLabel = args.getString(NEGATIVEBUTTON_EXTRA);
	        }       

	        // No title bar; the inflated layout supplies all the visible content.
	        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
	    }
	 
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	    {
	        View v = inflater.inflate(R.layout.custom_alert_dialog, container, false);

	        // Clears the window background so only the layout's own drawables show around the
	        // content.
	        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 

	        Typeface tf = Typefaces.get(this.getActivity().getApplicationContext(),
	                "fonts/papyrus.ttf");	       

	        Button yesButton = (Button) v.findViewById(R.id.dialogYesButton);
	        yesButton.setTypeface(tf, Typeface.BOLD);
	        Button noButton = (Button) v.findViewById(R.id.dialogNoButton);
	        noButton.setTypeface(tf, Typeface.BOLD);
	        
	        yesButton.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// Send the positive button event back to the host activity
		            mListener.onDialogYesButtonClick(AlertManager.this, mCallerId);
				}
			});
	        
	        noButton.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// Send the negative button event back to the host activity
		            mListener.onDialogNoButtonClick(AlertManager.this, mCallerId);
				}
			});
	        
	        // Label resolution: a non-blank string wins; otherwise a resource id other than -1 is
	        // looked up; otherwise the label stays null and the button is hidden below.
	        String negativeButtonLabel = null;
	        if(mNegativeButtonLabel != null && mNegativeButtonLabel.trim().length() > 0)
	        	negativeButtonLabel = mNegativeButtonLabel;
	        if(negativeButtonLabel == null && mNegativeButtonLabelId != -1)
	        	negativeButtonLabel = getString(mNegativeButtonLabelId);
	        
	        String positiveButtonLabel = null;
	        if(mPositiveButtonLabel != null && mPositiveButtonLabel.trim().length() > 0)
	        	positiveButtonLabel = mPositiveButtonLabel;
	        if(positiveButtonLabel == null && mPositiveButtonLabelId != -1)
	        	positiveButtonLabel = getString(mPositiveButtonLabelId);
	                
	        
	        // GONE rather than INVISIBLE, so a hidden button takes no space. A label resolved from
	        // a resource that turns out blank also hides the button.
	        if (negativeButtonLabel != null && negativeButtonLabel.trim().length() != 0) 
	        {
	            noButton.setText(negativeButtonLabel);
	        }
	        else 
	        	noButton.setVisibility(View.GONE);
	        
	        if (positiveButtonLabel != null && positiveButtonLabel.trim().length() != 0) 
	        {
	        	yesButton.setText(positiveButtonLabel);
	        } 
	        else 
	        	yesButton.setVisibility(View.GONE);
	        
	        String message = null;
	        if(mMessage != null && mMessage.trim().length() > 0)
	        	message = mMessage;
	        if(message == null && mMessageId != -1)
	        	message = getString(mMessageId);
	                
			TextView dialogMessage = (TextView) v.findViewById(R.id.dialogMessage);
			
			// Unlike the button labels, a message resolved from a resource is shown even if it is
			// blank; only null hides the message view.
			if (message != null) 
			{
			        dialogMessage.setText(message);
			} 
			else
				dialogMessage.setVisibility(View.GONE);

			
			// Touches outside the dialog are ignored as well, matching the non-cancelable setting
			// made by both factories.
			if(getDialog() != null)
			{
				getDialog().setCanceledOnTouchOutside(false);
			}
	        return v;
	    }
	 
	 @Override
	    public void show(FragmentManager mgr, String tag) 
	 {
	        // An IllegalStateException from the fragment transaction is swallowed, so in that case
	        // the dialog is simply not shown and the caller receives no error.
	        try 
	        {
	            super.show(mgr, tag);
	        } 
	        catch (IllegalStateException e) 
	        {
	        	//Do nothing
	        }
	     
	    }
}
