package com.solsarix.bible.luther;

/**
 * How the player gets a remote track. STREAM plays it from the network while it loads.
 */
public enum PlayerType {
	STREAM
}
