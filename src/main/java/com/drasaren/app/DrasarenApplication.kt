package com.drasaren.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** The Hilt application. */
@HiltAndroidApp(Application::class)
class DrasarenApplication : Hilt_DrasarenApplication()
