/*
 * An immutable line slice: a start index into the story text and a character count.
 */
package com.nortevex.homelib.manager;

public class StoryLineRange {

	public final int location;
	public final int length;
	
	public StoryLineRange(int location, int length) {
		this.location = location;
		this.length = length;
	}
	
}
