/*
 * Turns a file into a content URI under this app's provider authority, so another app can read a
 * file it could not open by path.
 */
package com.talvenix.androidtools;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands files to other apps as content URIs. Declared in AndroidManifest.xml with the authority
 * made of the app's package name and ".apkfileprovider", and the folders of
 * res/xml/apk_file_paths.xml.
 */
public class ApkFileProvider extends FileProvider {
    public static Uri getUriForFile(Context context, File file) {
        // The authority must match the manifest declaration exactly, or FileProvider finds no
        // provider and the call fails.
        return getUriForFile(context, context.getPackageName() + ".apkfileprovider", file);
    }
}
