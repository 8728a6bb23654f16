// Stand-in for the Google Play in-app billing helper's result type, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

/**
 * Response code of a billing operation; 0 means success.
 */
public class BillingResult {

	private final int response;

	BillingResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}
}
