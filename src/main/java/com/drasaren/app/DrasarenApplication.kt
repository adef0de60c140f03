package com.drasaren.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** Application Hilt. */
@HiltAndroidApp(Application::class)
class DrasarenApplication : Hilt_DrasarenApplication()
