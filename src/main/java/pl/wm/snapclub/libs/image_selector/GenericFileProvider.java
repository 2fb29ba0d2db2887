package pl.wm.snapclub.libs.image_selector;

import android.support.v4.content.FileProvider;

/**
 * Subclassed only to give this provider its own class name for registration.
 */
public class GenericFileProvider extends FileProvider {
	// Blank implementation of the generic FileProvider.
}
