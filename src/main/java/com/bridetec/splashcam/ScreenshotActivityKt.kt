package com.bridetec.splashcam

/**
 * Top-level val; Java callers reach it as ScreenshotActivityKtKt.getAPP_PREFIX().
 */
val APP_PREFIX = "Splash Camera"
