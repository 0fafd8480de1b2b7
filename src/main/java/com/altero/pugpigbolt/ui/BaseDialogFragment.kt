package com.altero.pugpigbolt.ui

import androidx.fragment.app.DialogFragment

/** The app's dialogs. */
open class BaseDialogFragment : DialogFragment()
