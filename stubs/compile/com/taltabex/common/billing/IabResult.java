// Stand-in for the Play in-app billing helper and its store (com.taltabex.common.billing): a plain
// replacement with no store behind it. Setup and the inventory query succeed, nothing is owned and
// every purchase flow ends unpaid; only a test's own call changes what the store answers.
package com.taltabex.common.billing;

public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		// Appends the response number, where the real class appends its description.
		this.message = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return response;
	}

	public String getMessage()
	{
		return message;
	}

	public boolean isSuccess()
	{
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
