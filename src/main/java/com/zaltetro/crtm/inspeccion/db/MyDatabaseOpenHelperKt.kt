/*
 * Exposes a single shared database helper on any Context, built from its application context.
 */
package com.zaltetro.crtm.inspeccion.db

import android.content.Context

val Context.database: MyDatabaseOpenHelper
    get() = MyDatabaseOpenHelper.getInstance(applicationContext)
