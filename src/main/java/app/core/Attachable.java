/*
 * Lets a dependent act when an owner binds its document to it or releases it.
 */
package app.core;

/**
 * Told when its document is attached to or detached from its owner.
 */
public interface Attachable {
	void onAttach();
	void onDetach();
}
