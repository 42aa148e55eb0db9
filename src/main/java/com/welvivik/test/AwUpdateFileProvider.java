/*
 * Subclasses FileProvider with no changes of its own.
 */
package com.welvivik.test;

import androidx.core.content.FileProvider;

public final class AwUpdateFileProvider extends FileProvider {
}
