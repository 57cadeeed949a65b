/*
 * Splits a dial string, parsed with Uri.parse, into called party (user info), server (host),
 * dialing options and scheme, and records whether the required parts are present.
 */
package com.mellera.android.utils;

import android.net.Uri;

public class DialStringURI 
{
	protected String calledParty_;
	protected String calledServer_;
	protected String dialingOptions_;
	protected String scheme_;
	protected boolean isValid_;
	
	/**
	 * A null or empty dialString leaves every part empty and the result invalid. A valid result
	 * needs a non-empty party, and also a non-empty server when isServerRequired is true; the
	 * scheme never affects validity.
	 */
	public DialStringURI(String dialString, boolean isServerRequired)
	{
		calledParty_ = "";
		calledServer_ = "";
		dialingOptions_ = "";
		scheme_ = "";
		isValid_ = false;
		
		if ( dialString == null )
			dialString = "";
	
		if ( !dialString.isEmpty() )
		{
			Uri uri = Uri.parse(dialString);
			if ( uri != null )
			{
				calledParty_ = uri.getUserInfo();
				if ( calledParty_ == null )
					calledParty_ = "";
				calledParty_ = calledParty_.trim();

				calledServer_ = uri.getHost();
				if ( calledServer_ == null )
					calledServer_ = "";
				calledServer_ = calledServer_.trim();
				// anything after ';' in the host part is taken as dialing options
				if ( calledServer_.contains(";") )
				{
					// Example: for host text server;opts the server becomes server and the options
					// become opts, each trimmed.
					int breakPos = calledServer_.indexOf(";"); 
					if ( calledServer_.length() > breakPos )
						dialingOptions_ = calledServer_.substring(breakPos+1).trim();
					calledServer_ = calledServer_.substring(0, breakPos).trim();
				}

				scheme_ = uri.getScheme();
				if ( scheme_ == null )
					scheme_ = "";
			}
		}
		
		if ( !calledParty_.isEmpty() && (!isServerRequired || !calledServer_.isEmpty()) )
			isValid_ = true;
	}
	
	public String getCalledParty()
	{
		return calledParty_;
	}
	
	public String getCalledServer()
	{
		return calledServer_;
	}
	
	public String getDialingOptions()
	{
		return dialingOptions_;
	}
	
	public String getScheme()
	{
		return scheme_;
	}
	
	public boolean isValid()
	{
		return isValid_; 
	}
}
