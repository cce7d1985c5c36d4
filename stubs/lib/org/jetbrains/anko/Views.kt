// Stand-in for Anko commons' View.find (Anko is served by no registry here): the view with that id, cast to T.
package org.jetbrains.anko

import android.view.View

inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id)!!
