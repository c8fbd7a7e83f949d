package com.lanroro.droid48reader;

import android.support.v4.content.FileProvider;

/**
 * Class implementing FileProvider.
 */
public class Droid48ReaderFileProvider extends FileProvider {
}
