/*
 * Hosts either a meeting or a contact details fragment, chosen by the "type" intent extra. The
 * intent action selects edit mode, with a Done/Cancel custom action bar view, or view mode, with
 * the title and up navigation. onCreate builds the custom view and registers with the application;
 * onStart reads the intent and swaps the fragment into the container on every start. Done and
 * Cancel forward to whichever fragment is visible, and Done closes the screen only when that
 * fragment's onDone returns true.
 */
package com.mellera.miroid.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.miroid.ui.fragments.ContactDetails;
import com.mellera.miroid.ui.fragments.MeetingDetails;

public class DetailsActivity extends Activity
{
	private static String TAG = "Miroid.DetailsActivity";
	private MiroidApplication app_;
    private boolean isForeground_ = false;
    private FragmentManager fragmentManager_;
    
    private MeetingDetails meetingDetailsFragment_;
    private ContactDetails contactDetailsFragment_;
    private View customActionBarView_;
    
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		app_ = MiroidApplication.getInstance();
		// This registration is cleared in onDestroy.
		app_.setDetailsActivity(this);
		fragmentManager_ = getFragmentManager();
		
        // Inflates through the action bar's themed context so the custom view picks up the action
        // bar's styling.
        LayoutInflater inflater = (LayoutInflater)getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its layout params are supplied when it is set as the custom
        // view below.
        customActionBarView_ = inflater.inflate(R.layout.actionbar_custom_view_done, null);
       
        customActionBarView_.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity stays open whenever onDone returns false.
                if (onDone())
                {
                	finish();
                }
            }
        });

        customActionBarView_.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel always finishes, after notifying the visible fragment.
                onCancel();
            	finish();
            }
        });
        

        final ActionBar actionBar = getActionBar();
        
 
        // This only attaches the view; whether it is shown depends on setDisplayShowCustomEnabled
        // in showDoneCancel.
        actionBar.setCustomView(customActionBarView_, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
		setContentView(R.layout.details);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isForeground_ = true;
		
		Intent intent = getIntent();

		String action = intent.getAction();
		// An action other than EDIT or VIEW leaves the action bar display settings unchanged.
		if(action.equals(Intent.ACTION_EDIT))
			showDoneCancel(true);
		else if(action.equals(Intent.ACTION_VIEW))
			showDoneCancel(false);
		
		// A missing or unrecognized type leaves the fragment container unchanged.
		String type = intent.getStringExtra("type");
		FragmentTransaction fragmentTransaction;
		if (type != null)
		{
			if (type.equals("meeting"))
			{
				// The fragment instance is created once and reused, but the replace transaction is
				// committed again on each onStart.
				if(meetingDetailsFragment_ == null)
					meetingDetailsFragment_ = new MeetingDetails();
                fragmentTransaction = fragmentManager_.beginTransaction();
                fragmentTransaction.replace(R.id.detais_fragment_container, meetingDetailsFragment_);
                fragmentTransaction.commit();
			}
			else if (type.equals("contact"))
			{
				if (contactDetailsFragment_ == null)
					contactDetailsFragment_ = new ContactDetails();
                fragmentTransaction = fragmentManager_.beginTransaction();
                fragmentTransaction.replace(R.id.detais_fragment_container, contactDetailsFragment_);
                fragmentTransaction.commit();
			}
		}
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		isForeground_ = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isForeground_ = true;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		isForeground_ = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		app_.setDetailsActivity(null);
	}
	
	public boolean isForeground()
	{
		return isForeground_;
	}
	
    /**
     * When true, the custom Done/Cancel view replaces the title and up arrow; when false, the
     * title and up arrow are shown instead.
     */
    private void showDoneCancel(boolean bShow)
    {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);

        if (bShow)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        else
        {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

    }
    
    /**
     * Defaults to true, so Done closes the screen when neither fragment is visible. Because
     * replace leaves only one fragment in the container, normally only one of the checks applies.
     */
    protected boolean onDone()
    {
        boolean bFinished = true;
        
        if ((meetingDetailsFragment_ != null) && meetingDetailsFragment_.isVisible())
            bFinished = meetingDetailsFragment_.onDone();
        
        if ((contactDetailsFragment_ != null) && contactDetailsFragment_.isVisible())
        	bFinished = contactDetailsFragment_.onDone();
        
        return bFinished;
    }
    
    private void onCancel()
    {
        // Fragments are added by transaction, so check visibility as onDone does
        if ((meetingDetailsFragment_ != null) && meetingDetailsFragment_.isVisible())
        	meetingDetailsFragment_.onCancel();
        
        if ((contactDetailsFragment_ != null) && contactDetailsFragment_.isVisible())
        	contactDetailsFragment_.onCancel();
    }

}
