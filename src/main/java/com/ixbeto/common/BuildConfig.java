package com.ixbeto.common;

public final class BuildConfig {
}
