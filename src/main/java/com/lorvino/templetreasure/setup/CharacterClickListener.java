package com.lorvino.templetreasure.setup;

/**
 * What an AR check setup reports back to its screen: the model's loading and a click on it.
 */
public interface CharacterClickListener {

	/**
	 * The model was clicked. isLastLocation tells whether it stands at the treasure.
	 */
	void onObjectClicked(Boolean isLastLocation);

	void onObjectLoaded();

	void showInstructions();

	void showProgressDialog();

	void hideProgressDialog();
}
