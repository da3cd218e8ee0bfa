package com.torvitec.pokerrush.game;

/**
 * Told when a card view's animation has ended, on the thread that draws it.
 */
public interface AnimationListener {

	public void onAnimationEnd();

}
