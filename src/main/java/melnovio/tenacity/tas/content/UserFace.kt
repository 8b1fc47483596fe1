/*
 * Shares the last captured face bitmap with a LiveData that announces each new capture.
 */
package melnovio.tenacity.tas.content

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData

/**
 * Last captured face; assigned before userFaceStickyEvent gets a new value.
 */
var userFace: Bitmap? = null

val userFaceStickyEvent = MutableLiveData<Any>()
