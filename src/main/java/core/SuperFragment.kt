/*
 * An open, empty Fragment subclass that serves as a common base for fragments.
 */
package core

import androidx.fragment.app.Fragment

open class SuperFragment : Fragment()
