/*
 * Application subclass holding shared image loader, marker repository and settings fields, all
 * starting as null.
 */
package com.mideto.android;

import android.app.Application;

import app.fenlenix.MarkerManager;

import app.images.ImageFetcher;

import app.auth.SettingsStore;

public class GlobalState extends Application {
    public ImageFetcher imageLoader = null;
    public MarkerManager repository = null;
    public SettingsStore session = null;

}
