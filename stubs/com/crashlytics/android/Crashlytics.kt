// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which no registry serves
// here. It is a kit that Fabric can be started with; no report is sent anywhere.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
