// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated from
// layout/fragment_inspection.xml (the plugin doesn't run in this build): each looks its view up by id.
package kotlinx.android.synthetic.main.fragment_inspection.view

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.crtm.inspeccion.R

val View.viewPager: ViewPager get() = findViewById<ViewPager>(R.id.viewPager)!!

val View.warningSession: View get() = findViewById<View>(R.id.warningSession)!!

val View.openSessionInspection: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.openSessionInspection)!!

val View.closeSessionInspection: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.closeSessionInspection)!!

val View.ttpInspection: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.ttpInspection)!!
