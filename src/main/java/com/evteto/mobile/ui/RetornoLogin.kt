/*
 * A single shared, observable holder for one optional Uri, initially null.
 */
package com.evteto.mobile.ui

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/** guarda a uri de retorno do login */
object RetornoLogin {
    /**
     * Collectors receive only the latest value.
     */
    val uri = MutableStateFlow<Uri?>(null)
}
