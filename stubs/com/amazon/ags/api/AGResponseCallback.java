// Stand-in for Amazon GameCircle's AGResponseCallback, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
	void onComplete(T result);
}
