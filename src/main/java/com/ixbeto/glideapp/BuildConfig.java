package com.ixbeto.glideapp;

public final class BuildConfig {
}
