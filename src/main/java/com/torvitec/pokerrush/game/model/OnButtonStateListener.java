/*
 * Callback interface signalling that a button's state has changed.
 */
package com.torvitec.pokerrush.game.model;

public interface OnButtonStateListener {
	
	public void onButtonStateChange();

}
