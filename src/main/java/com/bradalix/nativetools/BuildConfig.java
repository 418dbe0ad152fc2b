package com.bradalix.nativetools;

public final class BuildConfig
{
}
