/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.eldevex.envy.providers;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
