/*
 * Application subclass that overrides nothing and adds no startup behavior.
 */
package com.dralevio

import android.app.Application

class ProxyPoolApp : Application() {
}
