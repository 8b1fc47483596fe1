package melnovio.tenacity.tas.content.explore

import androidx.lifecycle.MutableLiveData

/**
 * This is top-level, so a single instance is shared by every observer in the process.
 */
val loadingSayHello = MutableLiveData<Int>()
